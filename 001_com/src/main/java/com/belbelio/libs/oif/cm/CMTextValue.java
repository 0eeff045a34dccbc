package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.StreamingTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

/**
 * A value of a text attribute (a String), or the body of a text content. It may be streamed as
 * text; an upload is also kept as a streaming ticket.
 */
public class CMTextValue extends CMAttributeValue implements StreamableText {

	private StreamingTicket _ticket;

	/**
	 * Creates the value of an attribute of a content.
	 */
	CMTextValue(CMDetailedContent content, String name, String value) {
		super(content, name, value);
	}

	/**
	 * Returns the ticket of the last upload, or null.
	 */
	public String getTicketId() {
		return _ticket == null ? null : _ticket.getId();
	}

	/**
	 * Returns the text.
	 */
	public Reader downloadValue() throws IOException {
		Object value = getDisplayValue();
		return new StringReader(value == null ? "" : value.toString());
	}

	/**
	 * Replaces the text with the one read, which is also uploaded as a ticket.
	 */
	public void uploadValue(Reader in) throws IOException {
		StringWriter text = new StringWriter();
		IOUtils.copy(in, text);
		setValue(text.toString());
		_ticket = getContent().getManager().getClient().uploadTicket(
				new ByteArrayInputStream(text.toString().getBytes("UTF-8")),
				"text/plain; charset=UTF-8");
	}
}
