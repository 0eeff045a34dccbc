package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.StreamingTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a binary content (an image, a PDF, ...). Its bytes stay on the CM and are streamed
 * through tickets; the native value is the ticket (or null for an empty body), and it has no
 * display value.
 */
public class CMStreamableBinaryValue extends CMAttributeValue implements StreamableBinary {

	private StreamingTicket _uploaded;

	/**
	 * Creates the body value of a content.
	 *
	 * @param ticket the ticket under which the CM offers the bytes, or null
	 */
	CMStreamableBinaryValue(CMDetailedContent content, String name, StreamingTicket ticket) {
		super(content, name, ticket);
	}

	/**
	 * Returns null: bytes are not displayed.
	 */
	public Object getDisplayValue() {
		return null;
	}

	/**
	 * Returns the ticket of the last upload, or null.
	 */
	public String getTicketId() {
		return _uploaded == null ? null : _uploaded.getId();
	}

	/**
	 * Returns the bytes of the body (those of the last upload, if any).
	 */
	public InputStream downloadValue() throws IOException {
		StreamingTicket ticket = (StreamingTicket) getWireValue();
		return ticket == null ? new ByteArrayInputStream(new byte[0])
				: getContent().getManager().getClient().downloadStream(ticket);
	}

	/**
	 * Uploads new bytes for the body; the content's {@link CMModifiableContent#store()} sends
	 * them to the content.
	 */
	public void uploadValue(InputStream in) throws IOException {
		String mimeType = getContent().mimeType();
		_uploaded = getContent().getManager().getClient().uploadTicket(in, mimeType);
		setValue(_uploaded);
	}
}
