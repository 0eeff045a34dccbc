package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * A group of attributes of an object class, shown together when contents are edited.
 */
public class AttributeGroup {

	private final String _name;
	private final LocalizedString _title;
	private final List _attributeHandles;

	/**
	 * Creates the group.
	 *
	 * @param attributeHandles the attributes ({@link CMAttributeHandle}), in their order
	 */
	AttributeGroup(String name, LocalizedString title, List attributeHandles) {
		_name = name;
		_title = title;
		_attributeHandles = attributeHandles;
	}

	/**
	 * Returns the name of the group within its class.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the title in the installed languages; the name where there is none.
	 */
	public LocalizedString getTitle() {
		return _title;
	}

	/**
	 * Returns the handles of the attributes ({@link CMAttributeHandle}), in their order.
	 */
	public List getAttributeHandles() {
		return _attributeHandles;
	}

	/**
	 * Tells whether the group has no attributes.
	 */
	public boolean isEmpty() {
		return _attributeHandles.isEmpty();
	}
}
