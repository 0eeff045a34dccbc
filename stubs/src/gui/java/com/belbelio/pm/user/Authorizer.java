// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm.user;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a request may see a document.
 */
public interface Authorizer {

	/**
	 * Tells whether the request has the permissions that the requested document asks for.
	 *
	 * @param request the request
	 * @param permissions the permissions the document asks for
	 * @return true if the request may see the document
	 */
	boolean isAuthorized(HttpServletRequest request, Set<String> permissions);
}
