/*
 * An Authentication that carries only a login name, returned as both principal and name. It counts
 * as authenticated from construction, while authorities, credentials and details are all null.
 */
package com.belbelio.cm.htmlgui.auth;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;

public class RemoteUserAuthentication implements Authentication {
	private static final long serialVersionUID = -2675070644950211227L;
	/**
	 * Starts true, so a new token counts as authenticated until setAuthenticated(false) is called.
	 */
	private boolean _authenticated = true;
	private String _login;

	public RemoteUserAuthentication(String login) {
		_login = login;
	}

	public GrantedAuthority[] getAuthorities() {
		return null;
	}

	public Object getCredentials() {
		return null;
	}

	public Object getDetails() {
		return null;
	}

	public Object getPrincipal() {
		return _login;
	}

	public boolean isAuthenticated() {
		return _authenticated;
	}

	public void setAuthenticated(boolean isAuthenticated)
			throws IllegalArgumentException {
		_authenticated = isAuthenticated;
	}

	public String getName() {
		return _login;
	}
}
