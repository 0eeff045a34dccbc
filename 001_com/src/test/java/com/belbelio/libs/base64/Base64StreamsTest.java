/*
 * Serialises a map through the encoding stream and reads it back through the decoding stream, once
 * without and once with line breaks.
 */
package com.belbelio.libs.base64;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;

import junit.framework.TestCase;

/**
 * An object written through the encoding stream is read back through the decoding stream.
 */
public class Base64StreamsTest extends TestCase {

	public void testRoundTrip() throws Exception {
		HashMap params = new HashMap();
		// The value holds a non-ASCII character and an ampersand, so the round trip covers more
		// than plain letters.
		params.put("name", "\u00e4 & b");
		for (int lineBreaks = 0; lineBreaks < 2; lineBreaks++) {
			Base64EncodeOutputStream out = new Base64EncodeOutputStream(lineBreaks == 1);
			ObjectOutputStream o = new ObjectOutputStream(out);
			o.writeObject(params);
			// The object stream is closed before the text is taken, so all its buffered bytes have
			// reached the encoder.
			o.close();
			String encoded = out.asString();
			// Line breaks appear in the text only when the constructor flag is true.
			assertEquals(lineBreaks == 1, encoded.indexOf('\n') >= 0);
			ObjectInputStream in = new ObjectInputStream(
					new Base64DecodeInputStream(new StringReader(encoded)));
			assertEquals(params, in.readObject());
		}
	}
}
