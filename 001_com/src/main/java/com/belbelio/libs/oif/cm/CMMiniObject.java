package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.FixedLocalizedString;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.oif.OifException;

import java.util.Date;
import java.util.Map;

/**
 * A CM object as trees and lists show it: besides the micro object's data its object class,
 * the state of its working and released contents (with their ids, titles, editor, validity and
 * export paths), the time of its last change, its permalink and its mirrors.
 */
public class CMMiniObject extends CMMicroObject {

	/**
	 * Creates the object from the loaded fields; the user may read it.
	 */
	CMMiniObject(CMObjectManager manager, CMObjectHandle handle, Map fields) {
		super(manager, handle, fields, true);
	}

	/**
	 * Returns the title of the released content, else that of the working content, else the
	 * name.
	 */
	public LocalizedString getLabel() throws OifException {
		String title = getReleasedTitle();
		if (title == null) {
			title = getEditedTitle();
		}
		return new FixedLocalizedString(title == null ? getName() : title);
	}

	/**
	 * Returns the handle of the object class.
	 */
	public CMObjClassHandle getObjClassHandle() throws OifException {
		String objClass = string("objClass");
		return objClass == null ? null : getManager().getRtcManager().getObjClassHandle(objClass);
	}

	/**
	 * Returns the handle of the working (edited or committed) content, or null if there is none.
	 */
	public CMContentHandle getEditedContentHandle() {
		return getManager().toContentHandle(CMFieldValues.string(editedContent(), "id"));
	}

	/**
	 * Returns the handle of the released content, or null if there is none.
	 */
	public CMContentHandle getReleasedContentHandle() {
		return getManager().toContentHandle(CMFieldValues.string(releasedContent(), "id"));
	}

	/**
	 * Returns the title of the working content, or null.
	 */
	public String getEditedTitle() throws OifException {
		return CMFieldValues.string(editedContent(), "displayTitle");
	}

	/**
	 * Returns the title of the released content, or null.
	 */
	public String getReleasedTitle() throws OifException {
		return CMFieldValues.string(releasedContent(), "displayTitle");
	}

	/**
	 * Returns the editor of the working content, or null if there is none.
	 */
	public CMUserHandle getEditor() throws OifException {
		return getManager().toUserHandle(CMFieldValues.string(editedContent(), "editor"));
	}

	/**
	 * Returns the export path of the working content if it is wanted and exists, else that of
	 * the released content, else that of the working content; null if there is no content.
	 *
	 * @param edited whether the working content is wanted
	 */
	public String getExportPath(boolean edited) throws OifException {
		Map first = edited ? editedContent() : releasedContent();
		Map second = edited ? releasedContent() : editedContent();
		String path = CMFieldValues.string(first, "visiblePath");
		return path != null ? path : CMFieldValues.string(second, "visiblePath");
	}

	/**
	 * Returns the time of the last change of the object.
	 */
	public Date getLastModified() throws OifException {
		return CMFieldValues.date(getFields(), "lastChanged");
	}

	/**
	 * Returns the handle of the original of a mirror, or null.
	 */
	public CMObjectHandle getOriginalObjectHandle() throws OifException {
		return getManager().toObjectHandle(string("originalObject"));
	}

	/**
	 * Returns the permanent address of the object, or null.
	 */
	public String getPermalink() {
		return string("permalink");
	}

	/**
	 * Tells whether the object has mirrors.
	 */
	public boolean hasMirrors() throws OifException {
		return bool("hasMirrors");
	}

	/**
	 * Tells whether the object has mirrors that were made explicitly.
	 */
	public boolean hasExplicitMirrors() throws OifException {
		return bool("hasExplicitMirrors");
	}

	/**
	 * Tells whether the object has a working content in the state edited.
	 */
	public boolean isEdited() {
		return bool("isEdited");
	}

	/**
	 * Tells whether the object has a committed working content.
	 */
	public boolean isCommitted() {
		return bool("isCommitted");
	}

	/**
	 * Tells whether the object has a working content (edited or committed).
	 */
	public boolean isEditedOrCommitted() {
		return isEdited() || isCommitted();
	}

	/**
	 * Tells whether the object has a released content.
	 */
	public boolean isReleased() {
		return bool("isReleased");
	}

	/**
	 * Tells whether the working content exists and is valid now.
	 */
	public boolean isEditedContentActive() throws OifException {
		return isContentActive(editedContent());
	}

	/**
	 * Tells whether the released content exists and is valid now.
	 */
	public boolean isReleasedContentActive() throws OifException {
		return isContentActive(releasedContent());
	}

	/**
	 * Tells whether the object is a publication.
	 */
	public boolean isPublication() throws OifException {
		return getType() == CMObjectType.PUBLICATION;
	}

	/**
	 * Returns the fields of the working content's summary, or null.
	 */
	Map editedContent() {
		return CMFieldValues.map(getFields(), CMObjectAccessor.EDITED_CONTENT);
	}

	/**
	 * Returns the fields of the released content's summary, or null.
	 */
	Map releasedContent() {
		return CMFieldValues.map(getFields(), CMObjectAccessor.RELEASED_CONTENT);
	}

	private static boolean isContentActive(Map content) {
		return content != null && CMFieldValues.isValid(CMFieldValues.date(content, "validFrom"),
				CMFieldValues.date(content, "validUntil"), new Date());
	}
}
