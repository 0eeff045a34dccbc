/*
 * Deletes the selected bookmark nodes and folders, then resets the view manager once after all
 * deletions.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DeleteBookmarks extends MultiNodeActionItem {

	protected boolean isAvailable(Node node) {
		// The parentless root menu is never offered for deletion.
		if (node.getParent() == null) {
			return false;
		} else {
			return node instanceof MenuNode;
		}
	}

	protected void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection) throws PageException, IOException {
		for (Iterator i = nodes.iterator(); i.hasNext();) {
			((MenuNode) i.next()).delete();
		}
		// The manager is reset once after the loop rather than once per deleted node.
		manager.reset();
	}

}
