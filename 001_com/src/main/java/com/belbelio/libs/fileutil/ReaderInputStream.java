package com.belbelio.libs.fileutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The bytes of the characters of a reader in a charset. The characters are read and encoded
 * chunk by chunk as the bytes are read.
 */
public class ReaderInputStream extends InputStream {

	private static final int CHUNK_SIZE = 4096;

	private final Reader _reader;

	private final ByteArrayOutputStream _encoded = new ByteArrayOutputStream();

	private final Writer _encoder;

	private final char[] _chars = new char[CHUNK_SIZE];

	private byte[] _bytes = new byte[0];

	private int _position;

	private boolean _endOfReader;

	/**
	 * Creates the stream of the characters of <code>reader</code> encoded in
	 * <code>charset</code>.
	 *
	 * @throws java.io.UnsupportedEncodingException if the charset is not supported
	 */
	public ReaderInputStream(Reader reader, String charset) throws IOException {
		_reader = reader;
		_encoder = new OutputStreamWriter(_encoded, charset);
	}

	/**
	 * Encodes the next chunk of characters. Returns false at the end of the reader.
	 */
	private boolean fill() throws IOException {
		while (_position == _bytes.length) {
			if (_endOfReader) {
				return false;
			}
			int n = _reader.read(_chars);
			if (n < 0) {
				_endOfReader = true;
				_encoder.close();
			} else {
				_encoder.write(_chars, 0, n);
				_encoder.flush();
			}
			_bytes = _encoded.toByteArray();
			_encoded.reset();
			_position = 0;
		}
		return true;
	}

	public int read() throws IOException {
		return fill() ? _bytes[_position++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		int n = Math.min(len, _bytes.length - _position);
		System.arraycopy(_bytes, _position, b, off, n);
		_position += n;
		return n;
	}

	/**
	 * Closes the reader.
	 */
	public void close() throws IOException {
		_reader.close();
	}
}
