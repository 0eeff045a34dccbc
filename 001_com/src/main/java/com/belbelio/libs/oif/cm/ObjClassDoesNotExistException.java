package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when an object class does not exist (any more).
 */
public class ObjClassDoesNotExistException extends DoesNotExistException {

	private final String _objClassName;

	/**
	 * Creates the exception with a plain text message and the object class name that was not found.
	 */
	public ObjClassDoesNotExistException(String message, String objClassName) {
		super(message);
		_objClassName = objClassName;
	}

	/**
	 * Returns the object class name that was not found.
	 */
	public String getObjClassName() {
		return _objClassName;
	}
}
