package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Drawable;

/**
 * Base class for toolbar items represented by HTML components.
 */
public abstract class CustomItem extends AbstractItem
		implements ToolbarItem, Drawable {

	/**
	 * Component shown in the toolbar in place of an icon. Toolbar wraps the item in a CustomEntry.
	 */
	public abstract Component getComponent(ViewManager manager);

}
