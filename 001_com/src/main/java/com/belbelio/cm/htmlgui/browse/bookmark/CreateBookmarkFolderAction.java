/*
 * Creates a new bookmark folder labelled with the localized default folder name. The target parent
 * is the affected node itself when it is a folder, otherwise that node's parent. The action is
 * offered only when that parent is a BookmarkFolderNode.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.SingleNodeBrowseManagerAction;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class CreateBookmarkFolderAction extends SingleNodeBrowseManagerAction {

	public boolean isAvailable(Node affectedNode, BrowseManager manager) {
		return getParent(manager, affectedNode) instanceof BookmarkFolderNode;
	}

	public String getDesiredWindowType() {
		return "xs";
	}

	public void execute(RequestContext context, BrowseManager manager, Node affectedNode, boolean tryToKeepSelection) throws PageException, IOException {
		BookmarkFolderNode parent = (BookmarkFolderNode) getParent(manager, affectedNode);
		// The default name is resolved once in the request's preferred locales and wrapped in a
		// new LocalizedText.
		BookmarkFolderNode child = new BookmarkFolderNode(parent, new LocalizedText(new LocalizedMessage("bookmark_folder_name", "com.belbelio.cm.htmlgui.browse.localizer").get(context.getPreferredLocales())));
		// Unless the caller asks to keep the current selection, the new folder becomes the primary
		// selection.
		if (!tryToKeepSelection) {
			manager.setPrimarySelection(this, child, true);
		}
	}

	private Node getParent(ViewManager manager, Node node) {
		// For a leaf without a parent this returns null, and isAvailable then reports false.
		return node.isFolder() ? node : node.getParent();
	}

}
