package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.Entry;

import java.util.List;

/**
 * Interface for container items. A container item does not represent a
 * single entry itself; instead, it provides a list of sub-entries.
 */
public interface InsetItem extends Item {

	/**
	 * Called for each view manager, so the returned sub-entries can differ with the current view.
	 */
	List getEntries(Entry insetEntry, ViewManager viewManager);

}
