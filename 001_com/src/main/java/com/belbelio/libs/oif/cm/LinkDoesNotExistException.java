package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a link does not exist (any more).
 */
public class LinkDoesNotExistException extends DoesNotExistException {

	private final String _linkId;

	/**
	 * Creates the exception with a plain text message and the link id that was not found.
	 */
	public LinkDoesNotExistException(String message, String linkId) {
		super(message);
		_linkId = linkId;
	}

	/**
	 * Returns the link id that was not found.
	 */
	public String getLinkId() {
		return _linkId;
	}
}
