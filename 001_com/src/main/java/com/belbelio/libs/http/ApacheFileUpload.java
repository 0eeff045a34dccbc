package com.belbelio.libs.http;

import com.belbelio.libs.fileutil.UploadedFile;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * A file uploaded through commons-fileupload. The temporary file is the item's own store
 * location; an item small enough to be kept in memory is written there first. The file lives as
 * long as the item, which this upload holds.
 */
public class ApacheFileUpload extends UploadedFile {

	private static final long serialVersionUID = 2975513004384574227L;

	private final FileItem _item;

	/**
	 * Creates the upload of the given item, which must come from a
	 * <code>DiskFileItemFactory</code>.
	 *
	 * @throws IllegalStateException if an item kept in memory cannot be written to its file
	 */
	public ApacheFileUpload(FileItem item) {
		super(item.getName(), store((DiskFileItem) item));
		_item = item;
	}

	private static File store(DiskFileItem item) {
		File file = item.getStoreLocation();
		if (item.isInMemory()) {
			try {
				item.write(file);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot store upload " + item.getName(), e);
			}
		}
		return file;
	}
}
