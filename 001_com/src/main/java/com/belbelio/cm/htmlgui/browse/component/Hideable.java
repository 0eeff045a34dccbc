/*
 * Adds to Drawable a query reporting whether the component is visible.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.page.Drawable;

public interface Hideable extends Drawable {
	
	public boolean isVisible();

}
