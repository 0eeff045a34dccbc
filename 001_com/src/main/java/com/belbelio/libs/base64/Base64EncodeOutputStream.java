package com.belbelio.libs.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Collects the bytes written to it and returns them Base64-encoded once it is closed.
 */
public class Base64EncodeOutputStream extends OutputStream {

	private final boolean _lineBreaks;

	private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	private String _encoded;

	/**
	 * Creates the stream; with <code>lineBreaks</code> the result is broken into lines of 76
	 * characters.
	 */
	public Base64EncodeOutputStream(boolean lineBreaks) {
		_lineBreaks = lineBreaks;
	}

	public void write(int b) throws IOException {
		_bytes.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_bytes.write(b, off, len);
	}

	/**
	 * Encodes the bytes written.
	 */
	public void close() throws IOException {
		if (_encoded == null) {
			_encoded = new String(Base64.encodeBase64(_bytes.toByteArray(), _lineBreaks), "US-ASCII");
		}
	}

	/**
	 * Returns the encoded bytes; the stream must be closed first.
	 *
	 * @throws IllegalStateException if the stream is not closed
	 */
	public String asString() {
		if (_encoded == null) {
			throw new IllegalStateException("The stream is not closed");
		}
		return _encoded;
	}
}
