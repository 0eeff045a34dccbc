// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

/**
 * A failure of the portal while it handles a request.
 */
public class PortalException extends Exception {

	/**
	 * Creates the exception.
	 *
	 * @param message what failed
	 * @param cause the cause, or null
	 */
	public PortalException(String message, Throwable cause) {
		super(message, cause);
	}
}
