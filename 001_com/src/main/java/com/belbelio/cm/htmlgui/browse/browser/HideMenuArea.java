/*
 * Sets the browse manager's hide-menu-area flag when executed; the cast requires the passed view
 * manager to be a BrowseManager.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Hides the menu area.
 * 
 */
public class HideMenuArea extends AbstractActionItem {

	public void execute(
			ViewManager manager, RequestContext context, Node eventSource,
			boolean physicalEvent) throws IOException, PageException {
		((BrowseManager) manager).setHideMenuArea(true);
	}

}
