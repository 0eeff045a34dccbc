/*
 * A ViewManager for a result list: it owns its own NodeList, asks the parent view manager for
 * label style and view config, and resets by resetting the frame page's view.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;

//package private to ResultPage
class ResultManager implements ViewManager {

	private ViewManager _parentView;
	private NodeList _nodes;
	private ListViewPage _page;

	ResultManager(ViewManager view, ListViewPage page) {
		_parentView = view;
		// Starts empty; ResultPage.setupData fills it with setNodes and depends on it being a
		// NodeList.
		_nodes = new NodeList();
		_page = page;
	}

	public NodeSet getNodeSet() {
		return _nodes;
	}

	public boolean useLongLabels() {
		return _parentView.useLongLabels();
	}

	public void reset() {
		_page.resetView();
	}

	public ViewConfig getViewConfig() {
		return _parentView.getViewConfig();
	}
}
