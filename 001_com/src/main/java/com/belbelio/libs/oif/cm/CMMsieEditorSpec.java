package com.belbelio.libs.oif.cm;

/**
 * The HTML body editor of Internet Explorer.
 */
public class CMMsieEditorSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec.
	 */
	CMMsieEditorSpec() {
		super("msie");
	}
}
