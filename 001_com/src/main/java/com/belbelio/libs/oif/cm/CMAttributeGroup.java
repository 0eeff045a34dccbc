package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * An attribute group of an object class, with its identifier (class name and group name) and
 * whether it is the class's default group, which holds the attributes not placed in another one.
 */
public class CMAttributeGroup extends AttributeGroup {

	private final String _identifier;
	private final boolean _isDefaultGroup;

	/**
	 * Creates the group.
	 *
	 * @param attributeHandles the attributes ({@link CMAttributeHandle}), in their order
	 */
	CMAttributeGroup(String identifier, String name, LocalizedString title, List attributeHandles,
			boolean isDefaultGroup) {
		super(name, title, attributeHandles);
		_identifier = identifier;
		_isDefaultGroup = isDefaultGroup;
	}

	/**
	 * Returns the identifier: the class name and the group name, joined by a dot.
	 */
	public String getIdentifier() {
		return _identifier;
	}

	/**
	 * Tells whether this is the default group of the class.
	 */
	public boolean isDefaultGroup() {
		return _isDefaultGroup;
	}
}
