// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

/**
 * Thrown by a {@link DocumentSource} that has no document for a path.
 */
public class DocumentNotFoundException extends PortalException {

	private final String _path;

	/**
	 * Creates the exception.
	 *
	 * @param path the path that names no document
	 * @param cause the cause, or null
	 */
	public DocumentNotFoundException(String path, Throwable cause) {
		super("Document not found: " + path, cause);
		_path = path;
	}

	/**
	 * @return the path that names no document
	 */
	public String getPath() {
		return _path;
	}
}
