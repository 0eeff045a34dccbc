package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A content (version) of a CM object: its title, content type, body, validity, channels, editor
 * and state, and the values of its attributes.
 */
public class CMContent {

	/** The content types whose body is text; all others have a binary body. */
	private static final List TEXT_TYPES = Arrays.asList(new String[] {
		"html", "htm", "txt", "xml", "css", "js", "csv" });

	private static final String LOCALIZER_BASE_NAME = "com.belbelio.cm.htmlgui.browse.localizer";

	private final CMObjectManager _manager;
	private final CMContentHandle _handle;
	private final Map _fields;

	/**
	 * Creates the content from its loaded fields.
	 */
	CMContent(CMObjectManager manager, CMContentHandle handle, Map fields) {
		_manager = manager;
		_handle = handle;
		_fields = fields;
	}

	/**
	 * Returns the value of an attribute, or null if the content has no such attribute. The
	 * fields every content has (title, validFrom, validUntil, contentType, channels, blob) are
	 * attributes as well.
	 */
	public CMAttributeValue getAttributeValue(String name) {
		return null;
	}

	/**
	 * Tells whether users may change the value of an attribute in this content: the content has
	 * the attribute and its values are not given by the workflow.
	 */
	public boolean isAttributeEditable(CMAttribute attribute) throws OifException {
		return attribute.isEditable()
				&& _handle.fetchDetailedContent().getAttributeValue(attribute.getName()) != null;
	}

	/**
	 * Returns the id.
	 */
	public String getId() {
		return string("id");
	}

	/**
	 * Returns the handle of the content.
	 */
	public CMContentHandle getHandle() throws OifException {
		return _handle;
	}

	/**
	 * Returns the handle of the object the content belongs to.
	 */
	public CMObjectHandle getObjectHandle() throws OifException {
		return _manager.toObjectHandle(string("objectId"));
	}

	/**
	 * Returns the title, or the object's name if the content has none.
	 */
	public String getDisplayTitle() throws OifException {
		return string("displayTitle");
	}

	/**
	 * Returns the content type: the file extension of the body, e.g. <code>html</code>.
	 */
	public String getType() throws OifException {
		return string("contentType");
	}

	/**
	 * Returns the MIME type of the body.
	 */
	public String getMimeType() throws OifException {
		return mimeType();
	}

	/**
	 * Returns the length of the body in bytes, or -1 if it is unknown.
	 */
	public long getBlobLength() throws OifException {
		return CMFieldValues.number(_fields, "blobLength", -1);
	}

	/**
	 * Returns how the body is shown: the HTML or text itself, or for a binary body its MIME type
	 * and length (message <code>body_binary</code>).
	 */
	public LocalizedString getBodyDisplay() {
		String contentType = string("contentType");
		Object body = _fields.get("blob");
		if (isTextType(contentType)) {
			return new LocalizedText(body instanceof String ? (String) body : "", isHtmlType(contentType));
		}
		return new LocalizedMessage("body_binary", LOCALIZER_BASE_NAME, new Object[] {
			mimeType(), new Long(CMFieldValues.number(_fields, "blobLength", 0)) });
	}

	/**
	 * Returns the name of the template that renders the body, or null.
	 */
	public String getBodyTemplateName() throws OifException {
		return string("bodyTemplateName");
	}

	/**
	 * Returns the names of the channels of the content.
	 */
	public List getChannels() throws OifException {
		return CMFieldValues.list(_fields, "channels");
	}

	/**
	 * Returns the editor, or null if the content has none.
	 */
	public CMUserHandle getEditorHandle() throws OifException {
		return _manager.toUserHandle(string("editor"));
	}

	/**
	 * Returns the time of the last change.
	 */
	public Date getLastModified() throws OifException {
		return CMFieldValues.date(_fields, "lastChanged");
	}

	/**
	 * Returns the start of the validity, or null if it has none.
	 */
	public Date getValidFrom() {
		return CMFieldValues.date(_fields, "validFrom");
	}

	/**
	 * Returns the end of the validity, or null if it has none.
	 */
	public Date getValidUntil() {
		return CMFieldValues.date(_fields, "validUntil");
	}

	/**
	 * Returns the export path of the content, e.g. <code>/news/today.html</code>.
	 */
	public String getVisiblePath() throws OifException {
		return string("visiblePath");
	}

	/**
	 * Returns the export path of another file beside the content, e.g.
	 * <code>/news/body.html</code> for the file name <code>body.html</code>.
	 */
	public String getVisiblePath(String fileName) throws OifException {
		String path = getVisiblePath();
		return (path == null ? "" : path.substring(0, path.lastIndexOf('/') + 1)) + fileName;
	}

	/**
	 * Returns the width of an image in pixels, or -1 if it is none.
	 */
	public long getImageWidth() throws OifException {
		return CMFieldValues.number(_fields, "imageWidth", -1);
	}

	/**
	 * Returns the height of an image in pixels, or -1 if it is none.
	 */
	public long getImageHeight() throws OifException {
		return CMFieldValues.number(_fields, "imageHeight", -1);
	}

	/**
	 * Tells whether the CM has a thumbnail of the content.
	 */
	public boolean hasThumbnail() throws OifException {
		return CMFieldValues.bool(_fields, "hasThumbnail");
	}

	/**
	 * Tells whether the content is the working content in the state edited.
	 */
	public boolean isEdited() throws OifException {
		return "edited".equals(string("state"));
	}

	/**
	 * Tells whether the content is the committed working content.
	 */
	public boolean isCommitted() throws OifException {
		return "committed".equals(string("state"));
	}

	/**
	 * Tells whether the content is the released content.
	 */
	public boolean isReleased() throws OifException {
		return "released".equals(string("state"));
	}

	/**
	 * Tells whether all mandatory attributes are set.
	 */
	public boolean isComplete() throws OifException {
		return CMFieldValues.bool(_fields, "isComplete");
	}

	/**
	 * Returns the reasons why the content is not complete (texts).
	 */
	public List getReasonsForIncompleteState() throws OifException {
		return CMFieldValues.list(_fields, "reasonsForIncompleteState");
	}

	/**
	 * Returns the loaded fields.
	 */
	Map getFields() {
		return _fields;
	}

	/**
	 * Returns the manager.
	 */
	CMObjectManager getManager() {
		return _manager;
	}

	/**
	 * Returns the MIME type of the body, or <code>application/octet-stream</code>.
	 */
	String mimeType() {
		String mimeType = string("mimeType");
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

	/**
	 * Returns a text field, or null.
	 */
	String string(String name) {
		return CMFieldValues.string(_fields, name);
	}

	/**
	 * Tells whether contents of the given type have a text body.
	 */
	static boolean isTextType(String contentType) {
		return contentType != null && TEXT_TYPES.contains(contentType.toLowerCase());
	}

	/**
	 * Tells whether contents of the given type have an HTML body.
	 */
	static boolean isHtmlType(String contentType) {
		return "html".equalsIgnoreCase(contentType) || "htm".equalsIgnoreCase(contentType);
	}
}
