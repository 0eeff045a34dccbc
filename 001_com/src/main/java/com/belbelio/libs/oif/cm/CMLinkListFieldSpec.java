package com.belbelio.libs.oif.cm;

/**
 * The field of a link list.
 */
public class CMLinkListFieldSpec extends CMEditFieldSpec {

	private final boolean _extensible;

	/**
	 * Creates the spec; extensible tells whether links may be added to the list.
	 */
	CMLinkListFieldSpec(boolean extensible) {
		super("linkListField");
		_extensible = extensible;
	}

	/**
	 * Tells whether links may be added to the list.
	 */
	public boolean isExtensible() {
		return _extensible;
	}
}
