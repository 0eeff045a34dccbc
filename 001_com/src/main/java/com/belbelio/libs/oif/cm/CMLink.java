package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Map;

/**
 * A stored link in a content: its source (object, content, attribute), destination and kind.
 */
public class CMLink {

	private final CMObjectManager _manager;
	private final Map _fields;

	/**
	 * Creates the link from its loaded fields.
	 */
	CMLink(CMObjectManager manager, Map fields) {
		_manager = manager;
		_fields = fields;
	}

	/**
	 * Returns the handle of the destination object, or null for an external destination.
	 */
	public CMObjectHandle getDestinationObjectHandle() throws OifException {
		return _manager.toObjectHandle(string("destinationObjectId"));
	}

	/**
	 * Returns the destination as stored (URL, or object path or id, with query and anchor).
	 */
	public String getDestinationUri() throws OifException {
		return string("destination");
	}

	/**
	 * Returns the title, or the destination if the link has none.
	 */
	public String getDisplayTitle() throws OifException {
		return string("displayTitle");
	}

	/**
	 * Returns the handle of the object whose content holds the link.
	 */
	public CMObjectHandle getSourceObjectHandle() throws OifException {
		return _manager.toObjectHandle(string("sourceObjectId"));
	}

	/**
	 * Returns the handle of the content that holds the link.
	 */
	public CMContentHandle getSourceContentHandle() throws OifException {
		return _manager.toContentHandle(string("sourceContentId"));
	}

	/**
	 * Tells whether the destination exists.
	 */
	public boolean isComplete() {
		return CMFieldValues.bool(_fields, "isComplete");
	}

	/**
	 * Tells whether the link embeds an image.
	 */
	public boolean isImageInlineReferenceLink() {
		return "imageInline".equals(string("linkType"));
	}

	/**
	 * Tells whether the link embeds its destination.
	 */
	public boolean isInlineReferenceLink() {
		return "inline".equals(string("linkType"));
	}

	/**
	 * Tells whether the link includes the destination's content.
	 */
	public boolean isIncludeLink() {
		return "include".equals(string("linkType"));
	}

	/**
	 * Tells whether the link is a context link.
	 */
	public boolean isContextLink() {
		return "context".equals(string("linkType"));
	}

	/**
	 * Tells whether the link is a dynamic link.
	 */
	public boolean isDynamicLink() {
		return "dynamic".equals(string("linkType"));
	}

	/**
	 * Returns the loaded fields.
	 */
	Map getFields() {
		return _fields;
	}

	private String string(String name) {
		return CMFieldValues.string(_fields, name);
	}
}
