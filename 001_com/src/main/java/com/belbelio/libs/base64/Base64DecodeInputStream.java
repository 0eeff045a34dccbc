package com.belbelio.libs.base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Returns the bytes of the Base64 text of a reader. The text is read and decoded on the first
 * read; characters outside the Base64 alphabet, such as line breaks, are skipped.
 */
public class Base64DecodeInputStream extends InputStream {

	private final Reader _reader;

	private InputStream _decoded;

	/**
	 * Creates the stream of the text of <code>reader</code>.
	 */
	public Base64DecodeInputStream(Reader reader) {
		_reader = reader;
	}

	private InputStream getDecoded() throws IOException {
		if (_decoded == null) {
			_decoded = new ByteArrayInputStream(
					Base64.decodeBase64(IOUtils.toString(_reader).getBytes("US-ASCII")));
		}
		return _decoded;
	}

	public int read() throws IOException {
		return getDecoded().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return getDecoded().read(b, off, len);
	}

	/**
	 * Closes the reader.
	 */
	public void close() throws IOException {
		_reader.close();
	}
}
