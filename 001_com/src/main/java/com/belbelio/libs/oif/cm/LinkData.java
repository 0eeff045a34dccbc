package com.belbelio.libs.oif.cm;

/**
 * Link data of the link and image dialogs of the editor.
 */
public class LinkData extends CMModifableLinkData {

	/**
	 * Creates new, empty link data, as
	 * {@link CMModifableLinkData#CMModifableLinkData(boolean, boolean, boolean)} does.
	 */
	public LinkData(boolean supportsExternal, boolean supportsAnchorAndFrame, boolean supportsTitle) {
		super(supportsExternal, supportsAnchorAndFrame, supportsTitle);
	}
}
