package com.belbelio.libs.oif.cm;

/**
 * A body editor that runs as a program on the user's computer.
 */
public class CMExternalEditorSpec extends CMEditFieldSpec {

	/**
	 * Creates the spec.
	 */
	CMExternalEditorSpec() {
		super("external");
	}
}
