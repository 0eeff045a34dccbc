// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A document that a {@link DocumentSource} delivers to the portal.
 */
public interface Document {

	/**
	 * @return the time of the last change, in milliseconds since 1970
	 * @throws IOException if the document cannot be read
	 */
	long getLastModified() throws IOException;

	/**
	 * @return the content as bytes, in the source's input encoding for text
	 * @throws IOException if the document cannot be read
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * @return the content as characters
	 * @throws IOException if the document cannot be read
	 */
	Reader getReader() throws IOException;

	/**
	 * @return the MIME type of the content
	 * @throws IOException if the document cannot be read
	 */
	String getMimeType() throws IOException;
}
