package com.belbelio.libs.util;

/**
 * A MIME type pattern such as <code>text/*</code>, <code>*&#47;*</code> or <code>text/html</code>.
 */
public class MimeTypePattern {

	private final String _type;

	private final String _subtype;

	/**
	 * Creates the pattern <code>type/subtype</code>, where either part may be <code>*</code>.
	 */
	public MimeTypePattern(String pattern) {
		int slash = pattern.indexOf('/');
		_type = pattern.substring(0, slash).trim();
		_subtype = pattern.substring(slash + 1).trim();
	}

	/**
	 * Tells whether a MIME type matches, ignoring case and parameters such as
	 * <code>;charset=...</code>. Null matches nothing.
	 */
	public boolean matches(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		int semicolon = mimeType.indexOf(';');
		if (semicolon >= 0) {
			mimeType = mimeType.substring(0, semicolon);
		}
		int slash = mimeType.indexOf('/');
		if (slash < 0) {
			return false;
		}
		return matches(_type, mimeType.substring(0, slash).trim())
				&& matches(_subtype, mimeType.substring(slash + 1).trim());
	}

	private static boolean matches(String pattern, String part) {
		return pattern.equals("*") || pattern.equalsIgnoreCase(part);
	}
}
