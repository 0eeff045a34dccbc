package com.belbelio.libs.webdav.server;

import java.util.EventListener;

/**
 * Handles the requests of one HTTP method for a {@link WebDavServlet}.
 */
public interface WebDavMethodListener extends EventListener {

	/**
	 * Handles one request and writes its answer to the event's response.
	 *
	 * @param event the request, its response and the requested resource path
	 * @throws WebDavException to answer with the exception's status and message
	 */
	void requestReceived(WebDavMethodEvent event) throws WebDavException;
}
