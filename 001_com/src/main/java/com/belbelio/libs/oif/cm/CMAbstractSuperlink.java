package com.belbelio.libs.oif.cm;

/**
 * A link to an object from another object: a link in its content, or a mirror.
 */
public abstract class CMAbstractSuperlink {

	private final CMObjectHandle _sourceObjectHandle;
	private final String _sourcePath;
	private final CMObjectType _sourceObjectType;

	/**
	 * Creates the link from the object it comes from.
	 */
	CMAbstractSuperlink(CMObjectHandle sourceObjectHandle, String sourcePath,
			CMObjectType sourceObjectType) {
		_sourceObjectHandle = sourceObjectHandle;
		_sourcePath = sourcePath;
		_sourceObjectType = sourceObjectType;
	}

	/**
	 * Returns the handle of the object the link comes from.
	 */
	public CMObjectHandle getSourceObjectHandle() {
		return _sourceObjectHandle;
	}

	/**
	 * Returns the path of the object the link comes from.
	 */
	public String getSourcePath() {
		return _sourcePath;
	}

	/**
	 * Returns the type of the object the link comes from.
	 */
	public CMObjectType getSourceObjectType() {
		return _sourceObjectType;
	}
}
