package com.belbelio.libs.oif.cm;

/**
 * The body editor of the GUI itself: a text area in the editor page.
 */
public class CMInternalEditorSpec extends CMTextAreaSpec {

	/**
	 * Creates the spec with the size of the text area and whether the user may resize it.
	 */
	CMInternalEditorSpec(int rows, int columns, boolean resizable) {
		super("internal", rows, columns, resizable);
	}
}
