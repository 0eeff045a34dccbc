// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

/**
 * Thrown by a {@link DocumentSource} when a path names a directory: the portal then sends the
 * browser to the file of that directory that stands for it.
 */
public class DirectoryRequestException extends DocumentNotFoundException {

	private final String _fileName;

	/**
	 * Creates the exception.
	 *
	 * @param directoryPath the requested path, which names a directory
	 * @param fileName the name of the file in that directory to show instead
	 */
	public DirectoryRequestException(String directoryPath, String fileName) {
		super(directoryPath, null);
		_fileName = fileName;
	}

	/**
	 * @return the requested path, which names a directory
	 */
	public String getDirectoryPath() {
		return getPath();
	}

	/**
	 * @return the name of the file in the directory to show instead
	 */
	public String getFileName() {
		return _fileName;
	}
}
