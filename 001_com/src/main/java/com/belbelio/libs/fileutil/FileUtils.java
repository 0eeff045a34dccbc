package com.belbelio.libs.fileutil;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes a file, or a directory with all its content, as far as possible. A missing file is
	 * no error.
	 */
	public static void deleteTree(File file) {
		org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
