/*
 * Adds the selected object nodes as bookmarks to the user's bookmark menu, which is kept in the
 * session preferences. execute parses the stored "userMenu" XML into a BookmarkFolderNode tree and
 * creates one BookmarkNode per selected node beneath its root folder. It then passes the changed
 * tree to EditBookmarksPage.fixPreferences and refreshes the request.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class AddToBookmarksAction extends MultiNodeActionItem {

	private final Log _log = LogFactory.getLog(getClass());

	/**
	 * Only ObjectNode selections qualify, and execute relies on this when it casts each node.
	 */
	public boolean isAvailable(Node node) {
		return node instanceof ObjectNode;
	}

	protected boolean isAvailableForBrowseManagersOnly() {
		return false;
	}

	public void execute(ViewManager manager, RequestContext context, List nodes, boolean tryToKeepSelection)
	throws IOException, PageException {
		UserPreferences preferences = SessionData.getInstance().getPreferences();
		// Chooses whether each bookmark label comes from the node's title form or its name form.
		boolean useTitle = preferences.getBoolean("browserShowsTitles");
		try {
			BookmarkFolderNode menu = BookmarkFolderNode.parseFolder((Element) preferences.get("userMenu"));
			for (Iterator i = nodes.iterator(); i.hasNext(); ) {
				ObjectNode node = (ObjectNode) i.next();
				_log.debug("create bookmark to " + node.getPath());
				// The label is resolved once in the request's preferred locales, and the resulting
				// string is wrapped in a new LocalizedText.
				BookmarkNode.makeBookmark(menu, node, new LocalizedText(node.getLabel(useTitle, manager.getViewConfig()).get(context.getPreferredLocales())));
			}
			EditBookmarksPage.fixPreferences(preferences, menu);
		} catch (ParseException e) {
			// Malformed stored menu XML surfaces as an IOException that carries only the parse
			// message.
			throw new IOException(e.getMessage());
		}
		context.refresh();
	}

}
