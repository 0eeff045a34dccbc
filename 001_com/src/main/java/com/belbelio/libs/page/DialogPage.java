package com.belbelio.libs.page;

/**
 * A marker interface for pages that represent a dialog.
 */
public interface DialogPage {
	
	// marker interface only
	
}
