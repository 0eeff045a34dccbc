package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Thrown when a user does not exist (any more).
 */
public class UserDoesNotExistException extends DoesNotExistException {

	private final String _userLogin;

	/**
	 * Creates the exception with a plain text message and the user login that was not found.
	 */
	public UserDoesNotExistException(String message, String userLogin) {
		super(message);
		_userLogin = userLogin;
	}

	/**
	 * Returns the user login that was not found.
	 */
	public String getUserLogin() {
		return _userLogin;
	}
}
