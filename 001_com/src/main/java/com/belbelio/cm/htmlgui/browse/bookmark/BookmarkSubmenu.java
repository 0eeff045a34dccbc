/*
 * Menu entry for a bookmark folder that expands into one entry per child. getSubentries copies the
 * folder's children under its lock and replaces each in place with a Bookmark or a nested
 * BookmarkSubmenu. This entry's id serves as the prefix for the children's ids.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class BookmarkSubmenu extends BookmarkEntry {

	BookmarkSubmenu(String idPrefix, MenuNode node) {
		super(idPrefix, node);
	}

	public List getSubentries(ViewManager manager) {
		BookmarkFolderNode node = (BookmarkFolderNode)getNode();
		synchronized (node) {
			List entries = new ArrayList(node.getChildren());
			ListIterator i = entries.listIterator();
			while (i.hasNext()) {
				BookmarkEntry entry = null;
				MenuNode n = (MenuNode)i.next();
				// Folders are tested first. Any child that is neither a folder nor a BookmarkNode
				// is removed from the list.
				if (n.isFolder()) {
					entry = new BookmarkSubmenu(getId(), n);
				} else if (n instanceof BookmarkNode) {
					entry = new Bookmark(getId(), (BookmarkNode)n);
				}
				if (entry == null) {
					i.remove();
				} else {
					i.set(entry);
				}
			}
			return entries;
		}
	}

	public boolean isAvailable(Context context, ViewManager manager) {
		MenuNode node = getNode();
		synchronized (node) {
			// An empty folder is not offered in the menu.
			return !node.getChildren().isEmpty();
		}
	}

}
