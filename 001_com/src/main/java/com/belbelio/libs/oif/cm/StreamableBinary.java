package com.belbelio.libs.oif.cm;

import java.io.IOException;
import java.io.InputStream;

/**
 * A value that is streamed as bytes.
 */
public interface StreamableBinary extends Streamable {

	/**
	 * Returns the bytes of the value.
	 */
	InputStream downloadValue() throws IOException;

	/**
	 * Replaces the bytes of the value.
	 */
	void uploadValue(InputStream in) throws IOException;
}
