package com.belbelio.libs.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * A reader that lets a subclass look at the next characters without consuming them.
 */
public class LookAheadReader extends FilterReader {

	private final int _maxLookAhead;

	/**
	 * Wraps <code>reader</code>; {@link #readAhead()} returns up to <code>maxLookAhead</code>
	 * characters.
	 */
	public LookAheadReader(Reader reader, int maxLookAhead) {
		super(new PushbackReader(reader, maxLookAhead));
		_maxLookAhead = maxLookAhead;
	}

	/**
	 * Returns the next characters, as many as the look-ahead allows and the stream still has,
	 * without consuming them.
	 */
	protected String readAhead() throws IOException {
		char[] buffer = new char[_maxLookAhead];
		int length = 0;
		int n;
		while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
			length += n;
		}
		((PushbackReader) in).unread(buffer, 0, length);
		return new String(buffer, 0, length);
	}
}
