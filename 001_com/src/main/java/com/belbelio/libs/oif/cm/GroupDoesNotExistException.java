package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a group does not exist (any more).
 */
public class GroupDoesNotExistException extends DoesNotExistException {

	private final String _groupName;

	/**
	 * Creates the exception with a plain text message and the group name that was not found.
	 */
	public GroupDoesNotExistException(String message, String groupName) {
		super(message);
		_groupName = groupName;
	}

	/**
	 * Returns the group name that was not found.
	 */
	public String getGroupName() {
		return _groupName;
	}
}
