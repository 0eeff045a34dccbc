// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * An authorizer that grants a request every permission of its {@link #getPermissions} set.
 */
public abstract class AbstractAuthorizer implements Authorizer {

	/**
	 * Tells whether the request is granted all the permissions asked for.
	 *
	 * @param request the request
	 * @param permissions the permissions the document asks for
	 * @return true if {@link #getPermissions} holds them all
	 */
	public boolean isAuthorized(HttpServletRequest request, Set<String> permissions) {
		return getPermissions(request).containsAll(permissions);
	}

	/**
	 * @param request the request
	 * @return the permissions granted to the request
	 */
	protected abstract Set getPermissions(HttpServletRequest request);
}
