package com.belbelio.libs.oif.cm;

/**
 * A value whose data may be streamed to and from the GUI, e.g. the body of a content.
 */
public interface Streamable {

	/**
	 * Returns the id of the streaming ticket under which the value was last uploaded, or null.
	 */
	String getTicketId();
}
