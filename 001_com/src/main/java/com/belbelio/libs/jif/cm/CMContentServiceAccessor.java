package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Path based access to the contents of the CM's objects (entity <code>contentService</code>):
 * the files of the edited and of the released versions. An unknown path is answered with 60009
 * in the error stack; a put that the object's type or class forbids with 160000, 160001 or
 * 160002.
 */
public class CMContentServiceAccessor extends RemoteObjectAccessor {

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMContentServiceAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns null: the content service addresses objects by path.
	 */
	public String getPrimaryKeyName() {
		return null;
	}

	/**
	 * Returns <code>contentService</code>.
	 */
	public String getXMLName() {
		return "contentService";
	}

	/**
	 * Returns the paths of the objects that have an edited version, one per line (action
	 * <code>contentService-index</code>).
	 */
	public Reader fetchEditedIndex() throws XMLAPIException {
		return fetchIndex(false);
	}

	/**
	 * Returns the paths of the objects that have a released version, one per line.
	 */
	public Reader fetchReleasedIndex() throws XMLAPIException {
		return fetchIndex(true);
	}

	/**
	 * Returns the file of the edited version of an object (action
	 * <code>contentService-fetch</code>).
	 *
	 * @param path the object's path
	 */
	public InputStream fetchEdited(String path) throws XMLAPIException {
		return fetch(path, false);
	}

	/**
	 * Returns the file of the released version of an object.
	 *
	 * @param path the object's path
	 */
	public InputStream fetchReleased(String path) throws XMLAPIException {
		return fetch(path, true);
	}

	/**
	 * Stores a file as the edited version of an object, creating the object if there is none
	 * (action <code>contentService-putEdited</code>).
	 *
	 * @param path the object's path
	 * @param content the file
	 * @param contentType its MIME type
	 */
	public void putEdited(String path, InputStream content, String contentType) throws XMLAPIException {
		performAction(null, "putEdited",
				new Object[] {"path", path, "blob", content, "contentType", contentType}, null);
	}

	/**
	 * Deactivates an object (action <code>contentService-deactivate</code>).
	 *
	 * @param path the object's path
	 */
	public void deactivate(String path) throws XMLAPIException {
		performAction(null, "deactivate", new Object[] {"path", path}, null);
	}

	private Reader fetchIndex(boolean released) throws XMLAPIException {
		return new StringReader((String) performAction(null, "index",
				new Object[] {"released", Boolean.valueOf(released)}, String.class));
	}

	private InputStream fetch(String path, boolean released) throws XMLAPIException {
		return (InputStream) performAction(null, "fetch",
				new Object[] {"path", path, "released", Boolean.valueOf(released)}, InputStream.class);
	}
}
