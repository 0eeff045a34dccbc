package com.belbelio.libs.util;

/**
 * Thrown when a configuration value is missing or malformed.
 */
public class ConfigException extends LocalizableException {

	private static final long serialVersionUID = 5170231771460239613L;

	/**
	 * Creates the exception with a key, localized under <code>com.belbelio.libs.util.</code>,
	 * and its arguments.
	 */
	public ConfigException(String key, Object[] arguments) {
		super(key, arguments);
	}
}
