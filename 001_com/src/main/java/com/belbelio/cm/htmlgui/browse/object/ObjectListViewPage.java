package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeList;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * This abstract class provides a ListView which is rendered into a separate page.<br/>
 * Derived pages must implement method {@link #fetchNodes(RequestContext, NodeSet)} to fill the ListView with data.
 * If those nodes shall be handled differently, the method {@link #handleSelection(RequestContext, Node)} has to be overridden.
 */
public abstract class ObjectListViewPage extends ObjectNodeSubpage implements SingleSelectView.SelectionHandler {

	/**
	 * Set in initForm; methods that use it require initForm to have run.
	 */
	private ListView _view;
	private ListViewPage _framePage = null;
	private final boolean _renderPretty;
	private ViewManager _viewManager;
	
	/**
	 * Main constructor to be called by derived classes:
	 * @param pagename name of the page
	 * @param renderPretty whether ListView shall be decorated with toolbar
	 */
	public ObjectListViewPage(final String pagename, final boolean renderPretty) {
		super(pagename, true, false, CLOSE_BUTTON);
		_renderPretty = renderPretty;
		// some default ViewManager, we don't want to have null ...
		_viewManager = new DummyViewManager();
	}
	
	public void handleSelection(final RequestContext context, final Node selectedNode) throws IOException, PageException {
		// no action for selection (may be overridden)
	}
	
	protected final ListView getListView() {
		return _view;
	}

	protected void prepareForRendering(final RequestContext context) throws IOException, PageException {
		super.prepareForRendering(context);
		// Depends on _view created in initForm.
		_view.prepareForRendering(context);
	}
	
	protected void initForm() throws OifException, PageException {
		super.initForm();
		getForm().setSequenceRestriction(Control.NONE);
		// Single-select mode gets a SingleSelectView that reports selections to handleSelection.
		// All other modes get a plain ListView.
		if(Navigator.Mode.SINGLESELECT.equals(getMode())) {
			_view = new SingleSelectView("select", _viewManager, this, _renderPretty, false);
		} else {
			_view = new ListView("view", _viewManager, getMode(), true, _renderPretty, false);
		}
		addOrReplace(_view);
	}
	
	protected Navigator.Mode getMode() {
		return Navigator.Mode.VIEW;
	}

	// override to assign ViewManager
	protected void entered(final RequestContext context, final GuiSubpage.BasicInputData dataObject) throws IOException, PageException {
		// Replaced before super.entered. If no ViewManager is configured, the previous one,
		// initially the DummyViewManager, is kept.
		final ViewManager viewManager = ViewConfig.getViewManager(this);
		if (viewManager != null) { 
			_viewManager = viewManager;
		}
		super.entered(context, dataObject);
		((NodeList) _view.getNodeSet()).setNodes(fetchNodes(context, _view.getNodeSet()));
		_view.reset();
		initFramePage(context);
	}
	
	public final void renderFields(final RequestContext context, final HtmlWriter out) throws IOException {
		// The list is rendered inside an iframe named list_view. This needs the frame page that
		// entered set up.
		final URI u = _framePage.getUri(null);
		Html.renderIframe(out, u, "list_view", null, null, null);
	}
	
	/** Main method to be implemented by derived classes.
	 * @param rc the request context
	 * @param nodeSet the currently active NodeSet
	 */
	protected abstract List fetchNodes(RequestContext rc, NodeSet nodeSet) throws PageException;
	
	private void initFramePage(final RequestContext context) throws PageException {
		// The frame page is fetched from the PageManager once and reused. It is re-initialised on
		// every entry so it shows the current view and manager.
		if (_framePage == null) {
			final PageManager pm = SystemInfo.getInstance().getPageManager();
			_framePage = (ListViewPage) pm.getPage("ListView");
		}
		_framePage.init(_viewManager, this);
		_framePage.setView(_view);
	}


	/**
	 * Placeholder that returns a new empty NodeList on each call and uses the current ViewConfig.
	 */
	static final class DummyViewManager implements ViewManager {
		public DummyViewManager() {
		}

		public NodeSet getNodeSet() {
			return new NodeList();
		}

		public boolean useLongLabels() {
			return true;
		}

		public void reset() {
		}

		public ViewConfig getViewConfig() {
			return ViewConfig.getCurrentViewConfig();
		}
	}
}
