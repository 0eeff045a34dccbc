package com.belbelio.libs.ticket;

/**
 * What a ticket stands for: the login of a user, with either the user's password or a login token
 * (see {@link com.belbelio.libs.auth.TokenManager}), and optionally the path of the CM object to
 * open after the login.
 */
public class Credential {

	private final String _login;

	private final String _password;

	private final String _token;

	private final String _path;

	/**
	 * Creates a credential.
	 *
	 * @param login the user's login
	 * @param password the user's password, or null to log in by token
	 * @param token the login token, used when there is no password
	 * @param path the path of the CM object to open, or null for the start page
	 */
	public Credential(String login, String password, String token, String path) {
		_login = login;
		_password = password;
		_token = token;
		_path = path;
	}

	/**
	 * Returns the user's login.
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Returns the user's password, or null if the user logs in by token.
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Returns the login token, used when there is no password.
	 */
	public String getToken() {
		return _token;
	}

	/**
	 * Returns the path of the CM object to open after the login, or null for the start page.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Returns the login and the path; never the password or the token, since this is logged.
	 */
	public String toString() {
		return "Credential(" + _login + ", " + _path + ")";
	}
}
