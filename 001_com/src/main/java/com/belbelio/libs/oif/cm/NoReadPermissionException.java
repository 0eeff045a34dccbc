package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * Thrown when the CM refuses to let the session user read an object.
 */
public class NoReadPermissionException extends OifException {

	private final String _objectId;

	/**
	 * Creates the exception with a plain text message and the id of the object.
	 */
	public NoReadPermissionException(String message, String objectId) {
		super(message);
		_objectId = objectId;
	}

	/**
	 * Returns the id of the object that may not be read.
	 */
	public String getObjectId() {
		return _objectId;
	}
}
