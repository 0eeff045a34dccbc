/*
 * Checks that the stream encodes a reader's characters in the charset given by name, including a
 * surrogate pair and characters the charset cannot hold.
 */
package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import junit.framework.TestCase;

/**
 * Characters are encoded in the given charset, also a surrogate pair that spans two chunks.
 */
public class ReaderInputStreamTest extends TestCase {

	public void testCharset() throws IOException {
		// With 4095 letters before it, the high surrogate is character 4096 and the low one
		// character 4097.
		char[] filler = new char[4095];
		Arrays.fill(filler, 'a');
		String text = new String(filler) + "\ud83d\ude00 \u00e4\u20ac";
		assertTrue(Arrays.equals(text.getBytes("UTF-8"),
				IOUtils.toByteArray(new ReaderInputStream(new StringReader(text), "UTF-8"))));
		// A character the charset cannot hold becomes a question mark, here the euro sign in
		// ISO-8859-1.
		assertTrue(Arrays.equals(new byte[] {(byte) 0xe4, '?'},
				IOUtils.toByteArray(new ReaderInputStream(new StringReader("\u00e4\u20ac"), "ISO-8859-1"))));
		try {
			// An unknown charset name already fails in the constructor with an IOException.
			new ReaderInputStream(new StringReader(""), "no-such-charset");
			fail();
		} catch (IOException expected) {
		}
	}
}
