package com.belbelio.libs.oif.cm;

/**
 * The HTML body editor that runs in the browser.
 */
public class CMHtmlEditorSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec.
	 */
	CMHtmlEditorSpec() {
		super("html");
	}
}
