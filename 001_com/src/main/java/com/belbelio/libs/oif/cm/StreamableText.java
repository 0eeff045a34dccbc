package com.belbelio.libs.oif.cm;

import java.io.IOException;
import java.io.Reader;

/**
 * A value that is streamed as text.
 */
public interface StreamableText extends Streamable {

	/**
	 * Returns the text of the value.
	 */
	Reader downloadValue() throws IOException;

	/**
	 * Replaces the text of the value.
	 */
	void uploadValue(Reader in) throws IOException;
}
