/*
 * Shows the detail views of the inspector for the browse manager's primary selection as a row of
 * tabs, one per detail view, and remembers which view the user picked. A click on a tab fires the
 * shared "details" link; buttonPressed stores the view name from the request and refreshes the
 * page, and getView resolves that name on the next render. An unknown or null name falls back to
 * the first detail view. The browser may become active only when an inspector is found for the
 * selection and it has detail views, and it counts as visible only while it is also the manager's
 * active browser.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Allows to browse through different views of the current primary
 * selection of the browser.
 */
public class DetailBrowser extends ValueInspector implements Browser {

    /**
     * Request parameter that carries the chosen view name: renderTab writes it into each tab's
     * link and onDetailButtonPressed reads it back.
     */
    private final static String PARAM_VIEW = "view";

    /**
     * One link button is shared by all tabs; the tabs differ only in the value of the view
     * parameter they send.
     */
    private final LinkButton _detailLink;
    /**
     * Name of the view the user last picked; null means the first detail view, which is the state
     * after construction and after reset.
     */
    private String _viewName;

    /**
     * Kept only so that getNodeFilter can hand it back; nothing else in this class reads it.
     */
    private NodeFilter _filter;


    /**
     * Registers this browser as the details link's listener so that tab clicks reach
     * buttonPressed, and adds the node set's selection manager as a child component.
     */
    public DetailBrowser(BrowseManager myManager, Navigator.Mode mode) {
        super("db", myManager);

        _detailLink = new LinkButton("details");
        _detailLink.addLinkButtonListener(this);
        add(_detailLink);
        add(myManager.getNodeSet().getSelectionManager());
    }

    public void buttonPressed(LinkButtonEvent event)
            throws IOException, PageException {

        // Only events from the details link are handled here; every other button is passed on to
        // the inherited handling.
        if (_detailLink.getName().equals(event.getButtonName())) {
            onDetailButtonPressed(event.getContext(),
                    event.getContext().getParameters());
        } else {
            super.buttonPressed(event);
        }
    }

    private void onDetailButtonPressed(RequestContext context,
            RequestParameters parameters)
            throws IOException {

        // The name is stored before the refresh so that getView sees it while the page is rendered
        // again; a name that no longer exists is tolerated there.
        _viewName = (String) parameters.get(PARAM_VIEW);
        // No refresh is triggered when the request has already been redirected elsewhere.
        if (!context.isRedirectedAway()) {
            ((BrowseManager) _manager).refreshPage(context);
        }
    }


    protected void renderHeadRow(RequestContext context, HtmlWriter out)
            throws IOException {

        // These limits give each tab a width in percent, not in em. For example, 3 views give 78/3
        // = 26, which is capped to 13, and 8 views give 78/8 = 9 by integer division.
        final int MAX_WIDTH = 13;
        final int OVERALL_WIDTH = 78;

        out.write("<tr><td class='speztab'>\n");
        Html.renderVerticalSpacing(out);
        View activeView = getView();
        for (Iterator i = getInspector().getDetails().iterator(); i.hasNext();) {
            View view = (View) i.next();
            int emWidth = Math.min(OVERALL_WIDTH
                    / getInspector().getDetails().size(), MAX_WIDTH);
            // The active tab is found by comparing view ids, not object identity.
            renderTab(context, out, view,
                    view.getId().equals(activeView.getId()),
                    emWidth);
        }
        out.write("</td></tr>\n");
    }

    private void renderTab(RequestContext context, HtmlWriter out,
            View view, boolean isActive, int width)
            throws IOException {

        // args holds the view name that is sent back with the link, and params holds the class and
        // style attributes of the anchor.
        Map args = new HashMap();

        Map params = new HashMap(2);

        params.put("class", isActive ? "taba" : "tab");
        params.put("style", new StringBuffer().append("width:")
                .append(width).append("%").toString());

        args.put(PARAM_VIEW, view.getName());
        LocalizedString buttonTitle = view.getTitle();

        // The anchor opened here is closed two lines below, after the localized title has been
        // written as its text.
        Html.renderAnchor(context, out, _detailLink, args, "_parent",
                "n", buttonTitle, params);
        out.write(buttonTitle, context.getPreferredLocales());
        out.write("</a>");
    }

    public boolean mayBecomeActive() {
        Node selection
                = ((BrowseManager) _manager).getPrimarySelection();
        return mayBecomeActive(selection);
    }

    /**
     * A selection with no matching inspector counts as not activatable, so the exception is not
     * passed on.
     */
    private boolean mayBecomeActive(Node selection) {
        try {
            return getInspector(selection).hasDetailViews();
        } catch (NoSuchInspectorException e) {
            return false;
        }
    }

    public void makeChildrenVisible(Node node) {
        //NOP
    }

    public boolean hasInspector() {
        return false;
    }

    public void fixBrowserState(BrowserState state) {
        // NOP
    }

    public boolean hasElementWithFocus() {
        return false;
    }

    public boolean hasMultiSelection() {
        return false;
    }

    public boolean isVisible() {
        return mayBecomeActive() && ((BrowseManager) _manager).getActiveBrowser() == this;
    }

    /**
     * With the choice cleared, the next getView falls back to the first detail view.
     */
    public void reset() {
        _viewName = null;
    }

    /**
     * Returns the currently active view. If the view name is invalid or not
     * existent (any more) it returns the first valid.
     */
    View getView() {
        // The inner fallback throws NoSuchViewException too when no detail views are configured;
        // the outer catch then turns that into a null result.
        try {
            if (_viewName == null) {
                return getInspector().getFirstDetailView();
            } else {
                try {
                    return getInspector().getDetailView(_viewName);
                } catch (NoSuchViewException e) {
                    // fall back to the first view
                    return getInspector().getFirstDetailView();
                }
            }
        } catch (NoSuchViewException e1) {
            return null;
        }
    }

    protected String getMainStyle() {
        return "padding-top:0.8em";
    }

    public void selectionChanged(Node selection, boolean followNode)
            throws OifException, IOException {

        // followNode is not used; the call goes to the inherited single-argument version.
        selectionChanged(selection);
    }

    /**
     * Only invalid nodes are hidden; the selection does not affect the decision.
     */
    public boolean isToBeShown(Node node, Node selection) throws OifException {
        return node.isValid();
    }

    public void setNodeFilter(NodeFilter filter) {
        _filter = filter;
    }

    public NodeFilter getNodeFilter() {
        return _filter;
    }

    public String getPreferredFallbackBrowserName() {
        return null;
    }

}
