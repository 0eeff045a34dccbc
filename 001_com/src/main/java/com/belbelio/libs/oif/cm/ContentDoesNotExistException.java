package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a content does not exist (any more).
 */
public class ContentDoesNotExistException extends DoesNotExistException {

	private final String _contentId;

	/**
	 * Creates the exception with a plain text message and the content id that was not found.
	 */
	public ContentDoesNotExistException(String message, String contentId) {
		super(message);
		_contentId = contentId;
	}

	/**
	 * Returns the content id that was not found.
	 */
	public String getContentId() {
		return _contentId;
	}
}
