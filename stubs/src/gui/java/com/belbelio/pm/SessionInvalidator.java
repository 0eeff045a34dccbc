// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

import javax.servlet.http.HttpSession;

/**
 * Ends the portal's part of a session on logout, in place of {@link HttpSession#invalidate()}.
 */
public interface SessionInvalidator {

	/**
	 * Clears the session of what belongs to the portal.
	 *
	 * @param session the session of the user who logs out
	 */
	void invalidateSession(HttpSession session);
}
