package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.StreamingTicket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * A file exported by the CM for a preview: a rendered content at its visible path, with the
 * files it includes (images, style sheets, ...). Subclasses serve other data under a visible
 * path.
 */
public class CMPreview {

	private final String _visiblePath;
	private final long _creationTime = System.currentTimeMillis();
	private final CMObjectManager _manager;
	private final String _path;
	private final String _mimeType;
	private final StreamingTicket _ticket;
	private final List _includes;
	private byte[] _data;

	/**
	 * Creates a preview under a visible path; subclasses supply the data.
	 */
	public CMPreview(String visiblePath) {
		_visiblePath = visiblePath;
		_manager = null;
		_path = null;
		_mimeType = null;
		_ticket = null;
		_includes = Collections.EMPTY_LIST;
	}

	/**
	 * Creates the preview from the CM's export: <code>path</code>, <code>visiblePath</code>,
	 * <code>mimeType</code>, <code>blob</code> (a ticket) and <code>includes</code> (maps with
	 * the same keys).
	 */
	CMPreview(CMObjectManager manager, Map export) {
		_manager = manager;
		_visiblePath = CMFieldValues.string(export, "visiblePath");
		_path = CMFieldValues.string(export, "path");
		_mimeType = CMFieldValues.string(export, "mimeType");
		Object blob = export.get("blob");
		_ticket = blob instanceof StreamingTicket ? (StreamingTicket) blob : null;
		List includes = new ArrayList();
		for (Iterator i = CMFieldValues.list(export, "includes").iterator(); i.hasNext();) {
			includes.add(new CMPreview(manager, (Map) i.next()));
		}
		_includes = includes;
	}

	/**
	 * Returns the visible (export) path, e.g. <code>/news/today.html</code>.
	 */
	public String getVisiblePath() {
		return _visiblePath;
	}

	/**
	 * Returns the path of the exported object, or the visible path if it is not known.
	 */
	public String getPath() throws OifException {
		return _path == null ? _visiblePath : _path;
	}

	/**
	 * Returns when the preview was made (milliseconds since 1970).
	 */
	public long getCreationTime() {
		return _creationTime;
	}

	/**
	 * Returns the MIME type of the data.
	 */
	public String getMimeType() {
		return _mimeType == null ? "application/octet-stream" : _mimeType;
	}

	/**
	 * Returns the data; the CM's data are read once and kept.
	 */
	public InputStream getInputStream() throws IOException {
		synchronized (this) {
			if (_data == null) {
				if (_ticket == null) {
					_data = new byte[0];
				} else {
					InputStream in = _manager.getClient().downloadStream(_ticket);
					try {
						_data = IOUtils.toByteArray(in);
					} finally {
						in.close();
					}
				}
			}
		}
		return new ByteArrayInputStream(_data);
	}

	/**
	 * Returns the previews of the included files.
	 */
	public List getIncludes() throws OifException {
		return _includes;
	}

	/**
	 * Returns the visible paths of the included files, also of those they include.
	 */
	public Collection getIncludedVisiblePaths() {
		List paths = new ArrayList();
		for (Iterator i = _includes.iterator(); i.hasNext();) {
			CMPreview include = (CMPreview) i.next();
			paths.add(include.getVisiblePath());
			paths.addAll(include.getIncludedVisiblePaths());
		}
		return paths;
	}

	/**
	 * Writes the data to the file at the visible path below a directory.
	 *
	 * @return the file
	 */
	public File store(File dir) throws IOException {
		File file = new File(dir, _visiblePath);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			IOUtils.copy(getInputStream(), out);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Writes the data and those of the included files below a directory.
	 */
	public void storeAll(File dir) throws IOException {
		store(dir);
		for (Iterator i = _includes.iterator(); i.hasNext();) {
			((CMPreview) i.next()).storeAll(dir);
		}
	}
}
