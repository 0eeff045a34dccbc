/*
 * Shows the browser that the browse manager currently has active. Before dispatching, it moves the
 * manager's state to match the request's path info. Before rendering, it turns layout scrolling
 * off for a DetailBrowser only. getComponent asks the manager on every call, so the page follows
 * whichever browser is active.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseComponent;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.component.IframeComponentPage;
import com.belbelio.cm.htmlgui.browse.inspector.DetailBrowser;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class BrowserPage extends IframeComponentPage {

	public BrowserPage(String filePrefix) throws IllegalArgumentException {
		super(filePrefix, true);
	}

	public void prepareForDispatching(RequestContext context)
	throws PageException
	{
		super.prepareForDispatching(context);
		// Runs after the superclass preparation; the cast requires the page's view manager to be a
		// BrowseManager, and an OifException is rethrown as a PageException.
		try {
			((BrowseManager) getViewManager()).adjustStateFromPathInfo(context.getPathInfo());
		} catch (OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
	}

	protected void prepareForRendering(RequestContext context)
	throws IOException, PageException
	{
		super.prepareForRendering(context);
		// Scrolling stays on for every active browser except a DetailBrowser.
		getLayout().setScrolling(!(getBrowser() instanceof DetailBrowser));
	}

	protected BrowseComponent getComponent() {
		return getBrowser();
	}

	private Browser getBrowser() {
		return ((BrowseManager) getViewManager()).getActiveBrowser();
	}

}
