package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseComponent;
import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.component.IframeComponentPage;
import com.belbelio.cm.htmlgui.browse.component.IframeLayout;

/**
 * @browser inspector
 * @summary Displays the Browsers that configured to be shown at the inspector position
 */
public class InspectorPage extends IframeComponentPage {

	/**
	 * Renders the manager's inspector component inside an iframe page.
	 */
	public InspectorPage(String name) throws IllegalArgumentException {
		super(name, true);
		setLayout(new IframeLayout(false));
	}

	/**
	 * Assumes the view manager is a BrowseManager; otherwise the cast fails.
	 */
	protected BrowseComponent getComponent() {
		return ((BrowseManager) getViewManager()).getInspector();
	}

}
