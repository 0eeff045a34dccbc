package com.belbelio.libs.webdav.server;

/**
 * A WebDAV request failed; the exception carries the HTTP status that answers the request.
 */
public class WebDavException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int _statusCode;

	/**
	 * @param statusCode the HTTP status of the answer
	 * @param message the message sent with the status
	 */
	public WebDavException(int statusCode, String message) {
		super(message);
		_statusCode = statusCode;
	}

	/**
	 * @param statusCode the HTTP status of the answer
	 * @param cause the failure; its message is sent with the status
	 */
	public WebDavException(int statusCode, Throwable cause) {
		super(cause.getMessage(), cause);
		_statusCode = statusCode;
	}

	/**
	 * Returns the HTTP status that answers the request.
	 */
	public int getStatusCode() {
		return _statusCode;
	}
}
