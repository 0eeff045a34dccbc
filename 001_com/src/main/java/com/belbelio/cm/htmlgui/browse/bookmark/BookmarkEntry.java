/*
 * Base for menu entries that wrap a MenuNode from the bookmark tree, supplying the Entry defaults
 * shared by single bookmarks and bookmark folders. Ids are formed by appending the node's
 * identifier to a prefix from the enclosing entry, so nested entries carry their chain of
 * identifiers. The label form is remembered from the last isAvailable or isChecked call and then
 * read by getTitle. One of those calls must therefore run first for the view manager's long-label
 * setting to apply.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.Context;
import com.belbelio.cm.htmlgui.browse.menu.Entry;
import com.belbelio.cm.htmlgui.browse.menu.EntryBar;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.i18n.LocalizedString;

abstract class BookmarkEntry implements Entry {

	private final MenuNode _node;
	private final String _idPrefix;
	/**
	 * Set as a side effect of isAvailable and isChecked, and false until either of them has run.
	 */
	private boolean _titleInsteadOfName;

	protected BookmarkEntry(String idPrefix, MenuNode node) {
		_idPrefix = idPrefix;
		_node = node;
		_titleInsteadOfName = false;
	}

	protected MenuNode getNode() {
		return _node;
	}

	public String getDesiredWindow() {
		return null;
	}

	public String getDesiredWindowType() {
		return null;
	}

	public boolean isAvailable(Context context, ViewManager manager) {
		_titleInsteadOfName = manager.useLongLabels();
		// Entries are offered only inside a BrowseManager, and subclasses narrow this further.
		return manager instanceof BrowseManager;
	}

	public String getIcon(ViewManager manager) {
		return _node.getIconName(false);
	}

	public boolean validate() {
		return _node != null; // TODO: mit Referenzen validieren
	}

	public String getId() {
		// Example: prefix "m1" and identifier "7" give the id "m17".
		return _idPrefix + _node.getIdentifier().toString();
	}

	public String getName() {
		return _node.getSubId();
	}

	public LocalizedString getTitle() {
		return _node.getLabel(_titleInsteadOfName, ViewConfig.getCurrentViewConfig());
	}

	public boolean isSeparated() {
		return false;
	}

	public boolean isExclusive() {
		return false;
	}

	public boolean isVisible(Role role, Context context) {
		return _node != null && _node.isValid();
	}

	public boolean isReplacedBySubentries() {
		return false;
	}

	public boolean isMainMenu() {
		return false;
	}

	public boolean isChecked(ViewManager manager) {
		_titleInsteadOfName = manager.useLongLabels();
		return false;
	}

	public void merge(Entry entry, EntryBar bar) {
		// Bookmark entries cannot be combined with other entries in an entry bar, so any merge
		// attempt throws.
		throw new UnsupportedOperationException("merge not allowed on bookmarks");
	}

}
