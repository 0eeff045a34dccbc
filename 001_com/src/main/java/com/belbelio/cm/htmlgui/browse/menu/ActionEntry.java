/*
 * Declares a menu entry that runs an action against the view manager and current request, and
 * reports the window and window type it wants.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * {@link Entry} which represents an action on user interaction.
 */
public interface ActionEntry extends Entry {

	/**
	 * I/O and page failures are not handled here; they propagate to whoever calls execute.
	 */
	public void execute(ViewManager viewManager, RequestContext context)
		throws IOException, PageException;

    public String getDesiredWindow();

	public String getDesiredWindowType();

}
