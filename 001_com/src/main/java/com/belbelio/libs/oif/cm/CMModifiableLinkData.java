package com.belbelio.libs.oif.cm;

/**
 * Link data of the link list reorder page.
 */
public class CMModifiableLinkData extends CMModifableLinkData {

	/**
	 * Creates new, empty link data, as
	 * {@link CMModifableLinkData#CMModifableLinkData(boolean, boolean, boolean)} does.
	 */
	CMModifiableLinkData(boolean supportsExternal, boolean supportsAnchorAndFrame, boolean supportsTitle) {
		super(supportsExternal, supportsAnchorAndFrame, supportsTitle);
	}

	/**
	 * Tells whether the link data was deleted from its list.
	 */
	public boolean isToBeDeleted() {
		return isDeleted();
	}
}
