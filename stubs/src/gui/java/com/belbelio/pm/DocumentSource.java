// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

/**
 * Delivers the portal's documents by path.
 */
public interface DocumentSource {

	/**
	 * @return the encoding of the bytes that the documents' input streams deliver
	 */
	String getInputEncoding();

	/**
	 * Returns the document of a path.
	 *
	 * @param path the requested path
	 * @return the document
	 * @throws DocumentNotFoundException if the path names no document; a
	 *         {@link DirectoryRequestException} if it names a directory
	 */
	Document getDocument(String path) throws DocumentNotFoundException;
}
