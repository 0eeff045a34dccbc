package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The type of a CM object. There is one instance per type, so types may be compared with
 * <code>==</code>.
 */
public final class CMObjectType {

	private static final String LOCALIZER_BASE_NAME = "com.belbelio.cm.htmlgui.browse.localizer";

	/** A folder: the only type whose objects have children. */
	public static final CMObjectType PUBLICATION = new CMObjectType("publication", true, false, true);

	/** A document. */
	public static final CMObjectType DOCUMENT = new CMObjectType("document", false, false, true);

	/** An object of none of the other types. */
	public static final CMObjectType GENERIC = new CMObjectType("generic", false, false, true);

	/** An image: the only type whose objects have thumbnails. */
	public static final CMObjectType IMAGE = new CMObjectType("image", false, true, false);

	/** A layout template that renders the contents of other objects. */
	public static final CMObjectType TEMPLATE = new CMObjectType("template", false, false, false);

	private static final Collection TYPES = Collections.unmodifiableList(Arrays.asList(
			new CMObjectType[] { PUBLICATION, DOCUMENT, GENERIC, IMAGE, TEMPLATE }));

	private final String _name;
	private final boolean _mayHaveChildren;
	private final boolean _mayHaveThumbnail;
	private final boolean _allowsTemplateUsage;

	private CMObjectType(String name, boolean mayHaveChildren, boolean mayHaveThumbnail,
			boolean allowsTemplateUsage) {
		_name = name;
		_mayHaveChildren = mayHaveChildren;
		_mayHaveThumbnail = mayHaveThumbnail;
		_allowsTemplateUsage = allowsTemplateUsage;
	}

	/**
	 * Returns the type of the CM's name (the <code>objType</code> field), or null for an unknown
	 * name.
	 */
	public static CMObjectType getType(String name) {
		for (java.util.Iterator i = TYPES.iterator(); i.hasNext();) {
			CMObjectType type = (CMObjectType) i.next();
			if (type._name.equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns all types, publications first.
	 */
	public static Collection getTypes() {
		return TYPES;
	}

	/**
	 * Returns the CM's name of the type, e.g. <code>publication</code>.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the title of the type: the name is its key in the browse localizer.
	 */
	public LocalizedString getTitle() {
		return new LocalizedMessage(_name, LOCALIZER_BASE_NAME);
	}

	/**
	 * Tells whether objects of this type may have children.
	 */
	public boolean mayHaveChildren() {
		return _mayHaveChildren;
	}

	/**
	 * Tells whether objects of this type may have a thumbnail.
	 */
	public boolean mayHaveThumbnail() {
		return _mayHaveThumbnail;
	}

	/**
	 * Tells whether objects of this type are rendered through templates, so that a debug export
	 * makes sense for them.
	 */
	public boolean allowsTemplateUsage() {
		return _allowsTemplateUsage;
	}

	/**
	 * Returns the name.
	 */
	public String toString() {
		return _name;
	}
}
