package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when an object does not exist (any more).
 */
public class ObjectDoesNotExistException extends DoesNotExistException {

	private final String _objectId;

	/**
	 * Creates the exception with a plain text message and the object id that was not found.
	 */
	public ObjectDoesNotExistException(String message, String objectId) {
		super(message);
		_objectId = objectId;
	}

	/**
	 * Returns the object id that was not found.
	 */
	public String getObjectId() {
		return _objectId;
	}
}
