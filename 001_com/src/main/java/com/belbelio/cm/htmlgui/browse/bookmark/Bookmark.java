/*
 * Menu entry for a single bookmark leaf. It is shown only when the browse manager's node filter
 * accepts the bookmark node, and executing it selects the bookmarked object in the browse tree.
 * The target is looked up by object id from the tree root, and the lookup happens only when that
 * root is a Rootpub.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.ActionEntry;
import com.belbelio.cm.htmlgui.browse.menu.Context;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

public class Bookmark extends BookmarkEntry implements ActionEntry {

	public Bookmark(String idPrefix, BookmarkNode node) {
		super(idPrefix, node);
	}

	/**
	 * A leaf has no subentries, and null is returned rather than an empty list.
	 */
	public List getSubentries(ViewManager manager) {
		return null;
	}

	public boolean isAvailable(Context context, ViewManager manager) {
		if (super.isAvailable(context, manager)) {
			BrowseManager bm = (BrowseManager)manager;
			// The cast holds because super.isAvailable returns true only when the manager is a
			// BrowseManager.
			return bm.getNodeFilter().isSelectable(getNode(), bm.getViewConfig());
		} else {
			return false;
		}
	}

	public void execute(ViewManager manager, RequestContext context) throws PageException, IOException {
		try {
			BookmarkNode node = (BookmarkNode)getNode();
			Node root = ((NodeTree)manager.getNodeSet()).getRoot();
			if (root instanceof Rootpub) {
				// A null result from the lookup leaves the current selection unchanged.
				Node target = ((Rootpub) root).fetchById(node.getObjectHandle().getObjectId());
				if (target != null) {
					((BrowseManager)manager).setPrimarySelection(this, target, false);
				}
			}
			return;
		} catch (OifException e) {
			// Backend lookup failures are converted into a PageException for the request.
			throw BrowseUtil.createPageException(context, e);
		}
	}

}
