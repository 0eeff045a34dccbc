package com.belbelio.libs.oif;

import java.util.regex.Pattern;

/**
 * A link destination as the user enters it or as a link stores it: either an external URL (it
 * starts with a scheme such as <code>http:</code> or <code>mailto:</code>) or an internal
 * destination in the CM, i.e. an object path or id, e.g. <code>/news/today?page=2#top</code>.
 * The query starts at the first '?' before the fragment, the fragment at the first '#'.
 */
public class PseudoUri {

	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:");

	private final String _value;
	private final String _valueWithoutFragment;
	private final String _fragment;
	private final String _query;
	private final String _internalPath;

	/**
	 * Parses the given destination.
	 */
	public PseudoUri(String value) {
		_value = value;
		int hash = value.indexOf('#');
		_valueWithoutFragment = hash < 0 ? value : value.substring(0, hash);
		_fragment = hash < 0 ? null : value.substring(hash + 1);
		int question = _valueWithoutFragment.indexOf('?');
		_query = question < 0 ? null : _valueWithoutFragment.substring(question + 1);
		if (SCHEME.matcher(value).find()) {
			_internalPath = null;
		} else {
			_internalPath = question < 0 ? _valueWithoutFragment : _valueWithoutFragment.substring(0, question);
		}
	}

	/**
	 * Returns the destination as it was given.
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Returns the destination without the '#' and the fragment.
	 */
	public String getValueWithoutFragment() {
		return _valueWithoutFragment;
	}

	/**
	 * Tells whether the destination is in the CM and not an external URL.
	 */
	public boolean isInternal() {
		return _internalPath != null;
	}

	/**
	 * Returns the path or id of an internal destination without query and fragment, or null for
	 * an external URL.
	 */
	public String getInternalPath() {
		return _internalPath;
	}

	/**
	 * Returns the query without the '?', or null if there is none.
	 */
	public String getQuery() {
		return _query;
	}

	/**
	 * Returns the fragment without the '#', or null if there is none.
	 */
	public String getFragment() {
		return _fragment;
	}

	/**
	 * Returns the destination as it was given.
	 */
	public String toString() {
		return _value;
	}
}
