package com.belbelio.libs.xmlapi;

import java.io.Serializable;

/**
 * Names a stream stored on the server. Streams travel outside the XML; values refer to them by
 * ticket id.
 */
public class StreamingTicket implements Serializable {

	private static final long serialVersionUID = -3275519052542906093L;

	private final String _id;

	/**
	 * Creates the ticket for the given id.
	 */
	public StreamingTicket(String id) {
		_id = id;
	}

	/**
	 * Returns the ticket id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns e.g. <code>ticket 4711</code>.
	 */
	public String toString() {
		return "ticket " + _id;
	}
}
