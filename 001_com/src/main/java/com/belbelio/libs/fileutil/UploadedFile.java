package com.belbelio.libs.fileutil;

import java.io.File;
import java.io.Serializable;

/**
 * A file uploaded by the browser: the name the browser gave and the temporary file holding the
 * content.
 */
public class UploadedFile implements Serializable {

	private static final long serialVersionUID = -1320794577212806785L;

	private final String _fileName;

	private final File _temporaryFile;

	/**
	 * Creates the upload of <code>fileName</code>, stored in <code>temporaryFile</code>.
	 */
	public UploadedFile(String fileName, File temporaryFile) {
		_fileName = fileName;
		_temporaryFile = temporaryFile;
	}

	/**
	 * Returns the name the browser gave, possibly with the path on the client.
	 */
	public String getFileName() {
		return _fileName;
	}

	/**
	 * Returns the temporary file holding the content.
	 */
	public File getTemporaryFile() {
		return _temporaryFile;
	}

	/**
	 * Returns the file name without the client's path (after the last <code>/</code> or
	 * <code>\</code>) and without its extension, e.g. <code>report</code> for
	 * <code>C:\docs\report.pdf</code>.
	 */
	public String extractName() {
		String name = getBaseName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Returns the extension of the file name without the dot, e.g. <code>pdf</code>, or an empty
	 * string if it has none.
	 */
	public String extractExtension() {
		String name = getBaseName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	private String getBaseName() {
		String name = getFileName();
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}
}
