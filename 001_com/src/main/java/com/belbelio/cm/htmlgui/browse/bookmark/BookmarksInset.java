/*
 * Menu inset that lists the user's bookmarks. Each call re-parses the stored "userMenu" preference
 * and returns the root folder's subentries, so the root folder itself is not shown as an entry.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuItem;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.xml.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class BookmarksInset extends AbstractItem implements MenuItem, InsetItem {

	public List getEntries(Entry creator, ViewManager manager) {
		BookmarkFolderNode userMenu = getUserMenu();
		// Unreadable stored bookmarks yield an empty menu rather than an error.
		if (userMenu == null) {
			return new ArrayList();
		}
		// Wraps the root only to reuse its subentry expansion. The creator's id becomes the prefix
		// of the bookmark entry ids.
		BookmarkSubmenu invisible = new BookmarkSubmenu(creator.getId(), userMenu);
		return invisible.getSubentries(manager);
	}

	private BookmarkFolderNode getUserMenu() {
		try {
			return BookmarkFolderNode.parseFolder((Element)SessionData.getInstance().getPreferences().get("userMenu"));
		} catch (ParseException e) {
			return null;
		}
	}
	
	public boolean isHiddenInSso() {
		return false;
	}

}
