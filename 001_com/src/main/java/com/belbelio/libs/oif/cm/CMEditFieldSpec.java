package com.belbelio.libs.oif.cm;

/**
 * How an attribute value is edited: the kind of field or editor (the class of the spec and its
 * type identifier) and its settings. An attribute may offer several specs, e.g. several editors
 * for the body.
 */
public abstract class CMEditFieldSpec {

	private final String _typeIdentifier;
	private final boolean _offersNilValue;

	/**
	 * Creates a spec that offers no empty choice.
	 */
	CMEditFieldSpec(String typeIdentifier) {
		this(typeIdentifier, false);
	}

	/**
	 * Creates a spec; offersNilValue tells whether a choice among values offers an empty entry.
	 */
	CMEditFieldSpec(String typeIdentifier, boolean offersNilValue) {
		_typeIdentifier = typeIdentifier;
		_offersNilValue = offersNilValue;
	}

	/**
	 * Returns the identifier of the kind of field or editor, e.g. <code>internal</code> or
	 * <code>html</code> for the body editors.
	 */
	public String getTypeIdentifier() {
		return _typeIdentifier;
	}

	/**
	 * Tells whether a choice among values offers an empty entry.
	 */
	public boolean offersNilValue() {
		return _offersNilValue;
	}
}
