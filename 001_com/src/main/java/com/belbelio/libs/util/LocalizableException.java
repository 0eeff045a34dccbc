package com.belbelio.libs.util;

import java.util.Arrays;

/**
 * An exception whose message is a key, localized relative to the package of the exception's
 * class with the optional format arguments.
 */
public class LocalizableException extends Exception {

	private static final long serialVersionUID = -2816478385071930413L;

	private final Object[] _arguments;

	/**
	 * Creates the exception with a key and no arguments.
	 */
	public LocalizableException(String key) {
		this(key, (Object[]) null);
	}

	/**
	 * Creates the exception with a key and format arguments. No cause is set, so that a
	 * subclass may call {@link #initCause(Throwable)}.
	 */
	public LocalizableException(String key, Object[] arguments) {
		super(key);
		_arguments = arguments;
	}

	/**
	 * Creates the exception with a key, format arguments and a cause.
	 */
	public LocalizableException(String key, Object[] arguments, Throwable cause) {
		super(key, cause);
		_arguments = arguments;
	}

	/**
	 * Returns the format arguments, or null.
	 */
	public Object[] getArguments() {
		return _arguments;
	}

	/**
	 * Returns the number of format arguments.
	 */
	public int getArgumentCount() {
		return _arguments == null ? 0 : _arguments.length;
	}

	/**
	 * Returns the format argument at the given index.
	 */
	public Object getArgumentAtIndex(int i) {
		return _arguments[i];
	}

	/**
	 * Returns the key with the arguments, e.g. <code>error_x [a, b]</code>.
	 */
	public String getUnlocalizedMessage() {
		if (getArgumentCount() == 0) {
			return getMessage();
		}
		return getMessage() + " " + Arrays.asList(_arguments);
	}

	/**
	 * Returns the message localized by the given localizer.
	 */
	public String getLocalizedMessage(Localizer localizer) {
		return localizer.getLocalizedString(getMessage(), getArguments(), this);
	}

	/**
	 * Returns the message localized for the default locale.
	 */
	public String getLocalizedMessage() {
		return getLocalizedMessage(Localizer.getLocalizer());
	}
}
