package com.belbelio.libs.http;

import java.io.IOException;

/**
 * Thrown when no connection to the HTTP server can be made: the host is unknown, refuses the
 * connection, or does not answer in time.
 */
public class NoConnectionException extends IOException {

	private static final long serialVersionUID = -6805962591416364427L;

	/**
	 * Creates the exception with a message and the exception that made the connection fail.
	 */
	public NoConnectionException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
