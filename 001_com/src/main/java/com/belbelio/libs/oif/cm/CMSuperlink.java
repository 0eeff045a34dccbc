package com.belbelio.libs.oif.cm;

/**
 * A link to an object in the content of another object.
 */
public class CMSuperlink extends CMAbstractSuperlink {

	private final String _displayTitle;
	private final String _sourceAttributeName;
	private final boolean _sourceReadable;

	/**
	 * Creates the link.
	 *
	 * @param sourceAttributeName the attribute that holds the link (a link list or the body)
	 * @param sourceReadable whether the user may read the object the link comes from
	 */
	CMSuperlink(CMObjectHandle sourceObjectHandle, String sourcePath, CMObjectType sourceObjectType,
			String displayTitle, String sourceAttributeName, boolean sourceReadable) {
		super(sourceObjectHandle, sourcePath, sourceObjectType);
		_displayTitle = displayTitle;
		_sourceAttributeName = sourceAttributeName;
		_sourceReadable = sourceReadable;
	}

	/**
	 * Returns the title of the link.
	 */
	public String getDisplayTitle() {
		return _displayTitle;
	}

	/**
	 * Returns the name of the attribute that holds the link.
	 */
	public String getSourceAttributeName() {
		return _sourceAttributeName;
	}

	/**
	 * Tells whether the user may read the object the link comes from.
	 */
	public boolean isSourceReadable() {
		return _sourceReadable;
	}
}
