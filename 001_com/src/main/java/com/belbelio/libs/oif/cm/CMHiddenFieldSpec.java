package com.belbelio.libs.oif.cm;

/**
 * A value that is not edited in a field.
 */
public class CMHiddenFieldSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec.
	 */
	CMHiddenFieldSpec() {
		super("hiddenField");
	}
}
