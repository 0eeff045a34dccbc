package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

/**
 * Copies streams. Neither stream is closed.
 */
public class CopyShop {

	private CopyShop() {
	}

	/**
	 * Copies all bytes of <code>in</code> to <code>out</code>.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	/**
	 * Copies all characters of <code>in</code> to <code>out</code>.
	 */
	public static void copy(Reader in, Writer out) throws IOException {
		IOUtils.copy(in, out);
	}
}
