/*
 * Hosts a set of named browsers and one inspector over a shared node tree, and renders them side
 * by side as two iframes whose widths come from the session's browser-state preferences. On every
 * render pass, prepareForRendering decodes request parameters through the nested Request classes.
 * Depending on the request, this moves the primary selection, enters an edit subpage, or runs a
 * menu action. Selection changes flow through setSelection, which fixes up unselectable nodes and
 * then notifies the inspector, the active browser and an optional delegate navigator. The browser
 * name, selection and focus can be written into a path-info string and read back from it, so a
 * redirect restores the view. initialize must run before rendering, because rendering uses the
 * browser and inspector pages that initialize fetches.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.BrowserPage;
import com.belbelio.cm.htmlgui.browse.browser.ColumnBrowser;
import com.belbelio.cm.htmlgui.browse.browser.IconBrowser;
import com.belbelio.cm.htmlgui.browse.browser.ListBrowser;
import com.belbelio.cm.htmlgui.browse.browser.TreeBrowser;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.inspector.DetailBrowser;
import com.belbelio.cm.htmlgui.browse.inspector.InspectorPage;
import com.belbelio.cm.htmlgui.browse.inspector.OverviewInspector;
import com.belbelio.cm.htmlgui.browse.inspector.ValueInspector;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.ItemException;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeId;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.node.NodeTree;
import com.belbelio.cm.htmlgui.browse.nodefilter.AllowEverythingFilter;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.object.EditPage;
import com.belbelio.cm.htmlgui.browse.object.LinkEditPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.cm.htmlgui.browse.preference.BrowserStates;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.cm.htmlgui.browse.preview.PreviewBrowser;
import com.belbelio.cm.htmlgui.browse.wizard.WizardBrowser;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.util.History;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Navigator extends AbstractContainer implements BrowseManager, PageReturnListener {

    /**
     * Separates the three path-info segments built by encodeStateInPathInfo: browser name,
     * selection, focus. A "*" inside a path or identifier would split its segment when
     * adjustStateFromPathInfo tokenizes it.
     */
    public static final String PATH_INFO_SEPARATOR = "*";
    /**
     * Frame names given to the two iframes written by renderBrowser and renderInspector.
     */
    public static final String BROWSER_FRAME = "nps_browser_frame";
    public static final String INSPECTOR_FRAME = "nps_inspector_frame";
    private static Log _log = LogFactory.getLog(Navigator.class);

    /**
     * Browsers keyed by their name, kept in registration order; chooseAlternativeBrowser relies on
     * that order to pick the first usable browser.
     */
    private Map _browsersByName = new LinkedHashMap();
    /**
     * Stays null until activateBrowser finds a usable browser; getInspector, getWidth,
     * renderBrowser and encodeStateInPathInfo dereference it, so a browser must be activated
     * before they run.
     */
    private Browser _activeBrowser = null;
    private OverviewInspector _inspector = null;
    private Set _browseComponents = new LinkedHashSet();
    private PathLink _pathLink;
    /**
     * When set, receives every setSelection call with the same arguments and is initialized before
     * this navigator's pages.
     */
    private Navigator _selectionDelegate;
    private Mode _mode;
    /**
     * Makes initialize a one-time step, so the frame pages are fetched and bound only once.
     */
    private boolean _initialized;
    private NodeFilter _filter;
    private BrowserPage _browserPage;
    private InspectorPage _inspectorPage;
    /**
     * The page this navigator belongs to; refreshPage redirects to it and both frame pages are
     * initialized with it.
     */
    private final Page _page;

    /**
     * Holds the root node, the primary selection, the focus and the selection manager that is
     * registered as a child component.
     */
    private NodeTree _tree;
    /**
     * Starts from the "hideMenu" preference and is flipped by the toggle button.
     */
    private boolean _hideMenuArea;
    private LinkButton _toggleMenuAreaButton;

    /**
     * Captured once at construction and passed to the node filter and to node labels.
     */
    private final ViewConfig _viewConfig;

    public Navigator(String name, Mode mode, Page page) {
        super(name);
        _mode = mode;
        _page = page;
        _hideMenuArea =
            SessionData.getInstance().getPreferences().getBoolean("hideMenu");
        _viewConfig = ViewConfig.getCurrentViewConfig();

        _tree = new NodeTree();
        add(_tree.getSelectionManager());
        _pathLink = new PathLink("path", this);
        add(_pathLink);

        _toggleMenuAreaButton = new LinkButton("toggleMenuArea");
        // Flips the menu-area flag and refreshes the context, so the page is rendered again with
        // the new state.
        _toggleMenuAreaButton.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent event) throws IOException {
                setHideMenuArea(!_hideMenuArea);
                event.getContext().refresh();
            }
        });
        add(_toggleMenuAreaButton);

        // Must be assigned before the manageBrowser calls below, because manageBrowser hands the
        // current filter to each browser; otherwise the browsers would receive null.
        _filter = new AllowEverythingFilter();

        manageBrowser(new TreeBrowser(this, mode));
        manageBrowser(new ColumnBrowser(this, mode));
        manageBrowser(new ListBrowser(this, mode));
        manageBrowser(new IconBrowser(this, mode));
        manageBrowser(new DetailBrowser(this, mode));
        manageBrowser(new PreviewBrowser(this, mode));
        manageBrowser(new WizardBrowser(this, mode));

        // The inspector is added as a child but not to the browser map, so activateBrowser,
        // setNodeFilter and fixPreferences never treat it as a browser.
        _inspector = new OverviewInspector(this);
        addOrReplace(_inspector);
        _browseComponents.add(_inspector);
        _initialized = false;
    }

    /**
     * Runs once: initializes the delegate first, then fetches the "Browser" and "Inspector" pages
     * from the page manager and binds each of them to this navigator and its page.
     */
    public void initialize(RequestContext context) throws PageException {
        if(!_initialized) {
            if (_selectionDelegate != null) {
                _selectionDelegate.initialize(context);
            }

            // Get the pages for the browser and inspector frames
            PageManager pm = SystemInfo.getInstance().getPageManager();
            _browserPage = (BrowserPage)pm.getPage("Browser");
            _browserPage.init(this, _page);
            _inspectorPage = (InspectorPage)pm.getPage("Inspector");
            _inspectorPage.init(this, _page);
            _initialized = true;
        }
    }

    /**
     * Each render pass first processes any object, attribute, link or action request found in the
     * current HTTP request.
     */
    public void prepareForRendering(RequestContext context)
            throws IOException, PageException
    {
        handleContextRequest(context);
    }

    /**
     * Counts the columns that will get a frame. With an inspector and a stored browser width of
     * 70, both widths are positive and the result is 2. Without an inspector, the widths are 100
     * and 0, so the result is 1.
     */
    public final int getNumberOfColumns() {
        int browserWidth = getWidth(_activeBrowser);
        int inspectorWidth = getWidth(_inspector);
        return (browserWidth > 0 ? 1 : 0) + (inspectorWidth > 0 ? 1 : 0);
    }

    /**
     * Writes one col per visible frame, in the same order render uses. A stored width of 60 yields
     * a col of width 60% followed by one of 40%.
     */
    public final void renderColgroup(RequestContext context, HtmlWriter out) throws IOException {
        int browserWidth = getWidth(_activeBrowser);
        int inspectorWidth = getWidth(_inspector);

        out.write("<colgroup>");
        if(browserWidth > 0) {
            out.write("<col");
            Html.renderParam(out, "width", browserWidth + "%");
            out.write(">");
        }

        if(inspectorWidth > 0) {
            out.write("<col");
            Html.renderParam(out, "width", inspectorWidth + "%");
            out.write(">");
        }
        out.write("</colgroup>\n");
    }

    public void render(RequestContext context, HtmlWriter out)
            throws IOException
    {
        render(context, out, true);
    }

    /**
     * With asTableCell set, the frames are wrapped in a table row with one cell each; otherwise
     * only the bare iframes are written. A frame whose width is zero is skipped entirely.
     */
    public void render(RequestContext context, HtmlWriter out, boolean asTableCell)
            throws IOException
    {
        if (asTableCell) {
            out.write("<tr class='main'>");
        }

        int browserWidth = getWidth(_activeBrowser);
        int inspectorWidth = getWidth(_inspector);

        if(browserWidth > 0) {
            renderBrowser(out, asTableCell, inspectorWidth);
        }

        if(inspectorWidth > 0) {
            renderInspector(out, asTableCell);
        }

        if (asTableCell) {
            out.write("</tr>\n");
        }
    }

    private void renderBrowser(HtmlWriter out, boolean asTableCell, int inspectorWidth) throws IOException {
        // Asks the browser page for an anchor only when the active browser has an element with
        // focus, so the frame URI can scroll to it.
        _browserPage.setWantsAnchor(_activeBrowser.hasElementWithFocus(), null);
        URI u = _browserPage.getUri(null);

        String browserName = _activeBrowser.getName();

        if (asTableCell) {
            // The cell class combines a base class with a per-browser variant. For a browser named
            // X it is "spezbrw spezbrw-X" when the inspector is shown and "spezbrwfull
            // spezbrwfull-X" when it is not.
            String baseClass = inspectorWidth > 0 ? "spezbrw" : "spezbrwfull";
            StringBuffer cssClass = new StringBuffer(baseClass);
            cssClass.append(" ");
            cssClass.append(baseClass);
            cssClass.append("-");
            cssClass.append(browserName);

            out.write("<td");
            Html.renderParam(out, "class", cssClass.toString());
            out.write(">");
        }
        Html.renderIframe(out, u, BROWSER_FRAME, "100%", "100%", null);
        if (asTableCell) {
            out.write("</td>\n");
        }
    }

    private void renderInspector(HtmlWriter out, boolean asTableCell) throws IOException {
        URI u = _inspectorPage.getUri(null);
        if (asTableCell) {
            out.write("<td class='spezpan'>");
        }
        Html.renderIframe(out, u, INSPECTOR_FRAME, "100%", "100%", null);
        if (asTableCell) {
            out.write("</td>\n");
        }
    }

    /**
     * Registers a browser under its name and replaces any earlier component or map entry of that
     * name. It also applies the current filter, so a browser added after setNodeFilter matches the
     * others.
     */
    public void manageBrowser(Browser browser) {
        addOrReplace(browser);
        _browseComponents.add(browser);
        _browsersByName.put(browser.getName(), browser);
        browser.setNodeFilter(_filter);
    }

    public Page getBrowsePage() {
        return _page;
    }

    public Browser getBrowser(String name) {
        return (Browser)_browsersByName.get(name);
    }

    /**
     * Returns the map's live key set, in registration order.
     */
    public Set getBrowserNames() {
        return _browsersByName.keySet();
    }

    public Browser getActiveBrowser() {
        return _activeBrowser;
    }

    /**
     * The inspector is offered only when the active browser wants one and the tree root is an
     * ObjectNode. A null result makes getWidth give the browser the full 100%.
     */
    public ValueInspector getInspector() {
        return _activeBrowser.hasInspector() && _tree.getRoot() instanceof ObjectNode
            ? _inspector
            : null;
    }

    public PathLink getPathLink() {
        return _pathLink;
    }

    public Node getPrimarySelection() {
        return _tree.getPrimarySelection();
    }

    public boolean getEditingEnabled() {
        return _mode.getIsEditingEnabled();
    }

    public ViewConfig getViewConfig() {
        return _viewConfig;
    }

    /**
     * Repairs the primary selection held by the tree, then resets the active browser and pushes
     * the repaired selection to it and to the inspector.
     */
    public void reset() {
        refresh(_tree.repairPrimarySelection(), true);
    }

    /**
     * Redirects to this navigator's page with the current state in the path info, so the reloaded
     * page restores the browser, selection and focus through adjustStateFromPathInfo.
     */
    public void refreshPage(RequestContext context) throws IOException {
        context.sendRedirect(
            PageManager.getPageUri(
                _page.getFullName(),
                encodeStateInPathInfo(),
                null));
    }

    /**
     * Pushes a selection to the inspector, if the active browser uses one, and to the active
     * browser itself. With reset set, the browser is reset first. Without an active browser
     * nothing happens.
     */
    private void refresh(Node selection, boolean reset) {
        Browser activeBrowser = getActiveBrowser();
        if (activeBrowser != null) {
            if (activeBrowser.hasInspector()) {
                _inspector.selectionChanged(selection);
            }
            if (activeBrowser != null) {
                if (reset) {
                    activeBrowser.reset();
                }
                activeBrowser.selectionChanged(selection);
            }
        }
    }

    public void setTree(Node node) {
        _tree.setRoot(node);
    }

    public void setPrimarySelection(Object source, Node selection, boolean expand) {
        setSelection(source, selection, expand, false);
        // setSelection may replace an unselectable node with an ancestor or the root, so the
        // effective selection is read back from the tree before it is recorded.
        selection = getPrimarySelection();
        if (selection instanceof ObjectNode) {

            // Nur Objekte in der History
            History history =
                (History)SessionData.getInstance().getPreferences().get("objectHistory");
                
            // Only ObjectNodes are recorded, by object id, in the session's "objectHistory"; the
            // History object is locked while the entry is inserted.
            synchronized (history) {
                history.insert(((ObjectNode)selection).getObjectHandle().getObjectId());
            }

        }
    }

    public void setHideMenuArea(boolean isHidden) {
        _hideMenuArea = isHidden;
    }

    public boolean hasHiddenMenuArea() {
        return _hideMenuArea;
    }

    public LinkButton getToggleMenuAreaButton() {
        return _toggleMenuAreaButton;
    }

    /**
     * Resolves the node to select, then updates the tree, the inspector and the active browser in
     * that order. The source argument lets the browser that caused the change skip being notified
     * again, unless the node had to be adjusted.
     */
    private void setSelection(Object source, Node selection, boolean expand, boolean refresh) {
        _log.debug("Setting selection to node " + (selection == null ? null
                : selection.getIdentifier()) + ", expand=" + expand + ", refresh=" + refresh + ".");

        // Instead of selecting non-selectable nodes, we want to select their closest parents.
        // If there are no selectable parents, we select the root node.
        boolean selectionAdjusted = false;
        // Walks up until a valid node that the filter allows is found. If C is invalid and its
        // parent B is not selectable but A above it is, A is selected and the selection counts as
        // adjusted.
        while (selection != null && (!selection.isValid() || !_filter.isSelectable(selection,
                getViewConfig()))) {
            _log
                .debug("The requested node is not selectable (" + selection.isValid() + ", "
                    + _filter.isSelectable(selection, getViewConfig()) + ")");
            selection = selection.getParent();
            selectionAdjusted = true;
            _log.debug("We select its parent "
                + (selection != null ? selection.getIdentifier() : null) + ".");
        }

        // The delegate receives the adjusted node before the root fallback below, so it may
        // receive null.
        if (_selectionDelegate != null) {
            _selectionDelegate.setSelection(source, selection, expand, refresh);
        }

        // No selectable ancestor exists, so the root of the tree becomes the selection.
        if (selection == null) {
            selection = getTree();
            _log.debug("The requested selection is null. " + "We select the root node "
                + selection.getIdentifier() + ".");
            selectionAdjusted = true;
        }
        assert selection != null;

        // Adjust the Primary Selection
        Node previousSelection = getPrimarySelection();
        // Compares by identity, so the tree is only touched when a different node object is
        // chosen.
        if (selection != previousSelection) {
            _tree.setPrimarySelection(selection);
        }

        // Adjust Inspector and active Browser
        if (_activeBrowser != null && _activeBrowser.hasInspector()) {
            // The inspector is updated when it has no inspected value yet, even if the selection
            // itself did not change.
            if(!_inspector.isInspectorKnown() || selection != previousSelection) {
                _inspector.selectionChanged(selection);
            }
        }

        Browser activeBrowser = getActiveBrowser();

        if(activeBrowser != null) {
            // The browser that triggered the change already shows it, so it is notified only when
            // the node was adjusted or another source asked for it.
            if (selectionAdjusted || activeBrowser != source) {
                activeBrowser.selectionChanged(selection);
            }

            // Make children visible
            if (expand) {
                // A folder has its own children revealed; for any other node, the children of its
                // parent are revealed, which makes the node itself visible. A leaf without a
                // parent reveals nothing.
                if (selection.isFolder()) {
                    activeBrowser.makeChildrenVisible(selection);
                } else {
                    selection = selection.getParent();
                    if (selection != null) {
                        activeBrowser.makeChildrenVisible(selection);
                    }
                }
            }
        }
    }

    public NodeFilter getNodeFilter() {
        return _filter;
    }

    /**
     * Stores the filter and passes it to every registered browser; the inspector does not receive
     * it.
     */
    public void setNodeFilter(NodeFilter filter) {
        _filter = filter;

        Iterator i = _browsersByName.values().iterator();
        while (i.hasNext()) {
            Browser browser = (Browser)i.next();
            browser.setNodeFilter(filter);
        }
    }

    /**
     * Widths are percentages of the row. When an inspector is available, the active browser's
     * stored BrowserState decides the split: a stored width of 65 gives the browser 65 and the
     * inspector 35. Without an inspector the browser takes 100. Any other component gets 0.
     */
    public int getWidth(BrowseComponent component) {
        int browserWidth;
        int inspectorWidth;
        if (getInspector() != null) {
            BrowserStates browserStates =
                (BrowserStates)SessionData.getInstance().getPreferences().get("browserStates");
            BrowserState state = browserStates.getBrowserState(_activeBrowser.getName());
            browserWidth = state.getWidth();
            inspectorWidth = 100 - browserWidth;
        } else {
            browserWidth = 100;
            inspectorWidth = 0;
        }
        if (component == _activeBrowser) {
            return browserWidth;
        } else if (component == _inspector) {
            return inspectorWidth;
        } else {
            return 0;
        }
    }

    /**
     * The "browserShowsTitles" preference decides whether node labels are long or short, for
     * example in buildWindowTitle.
     */
    public boolean useLongLabels() {
        return SessionData.getInstance().getPreferences().getBoolean("browserShowsTitles");
    }

    /**
     * Looks the object up by path; an unknown path yields null and leaves the selection as it was.
     */
    private void setSelection(String path) throws OifException {
        _log.debug("Trying to set the selection to the object with path '" + path + "'.");
        ObjectNode node = getRootpub().fetchByPath(path);
        if (node != null) {
            setPrimarySelection(this, node, false);
        }
    }

    /**
     * Switches to the named browser, or to a fallback when that name is unknown or its browser
     * refuses to become active. If no usable browser exists, the active browser stays unchanged. A
     * refresh without reset happens only when the active browser actually changes.
     */
    public void activateBrowser(String name) {
        Browser browser = (Browser)_browsersByName.get(name);
        if (isBrowserInvalid(browser)) {
            // We might have chosen a Browser that is unavailable in the current mode.
            _log.debug("Choosing alternative for browser " + name);
            browser = chooseAlternativeBrowser();
        }
        if (!isBrowserInvalid(browser)) {
            if (_activeBrowser != browser) {
                _activeBrowser = browser;
                refresh(getPrimarySelection(), false);
            }
        }
    }

    /**
     * Called when a subpage entered with this navigator as listener returns. The selection is
     * repaired first, because the subpage may have changed or removed the selected object. An
     * ObjectRequest result then navigates to its object, while an AttributeRequest result is
     * rejected.
     */
    public void returning(PageReturnEvent event) throws PageException {
        RequestContext context = event.getContext();

        refresh(_tree.repairPrimarySelection(), false);

        // Did we return an object request?
        Object result = event.getResult();
        if (result instanceof ObjectRequest) {
            handleObjectRequest(context, (ObjectRequest)result);
        } else if (result instanceof AttributeRequest) {
            throw new IllegalStateException("Attribute edit requests are not allowed by page return");
        }
    }

    public String toString() {
        return getName();
    }

    /**
     * Each extract call returns null unless the "request" parameter names its kind. Since the four
     * names differ, at most one of these handlers acts on a given request.
     */
    protected void handleContextRequest(RequestContext context)
            throws IOException, PageException
    {
        HttpServletRequest request = context.getRequest();
        handleObjectRequest(context, ObjectRequest.extract(request));
        handleAttributeRequest(context, AttributeRequest.extract(request));
        handleLinkRequest(context, LinkRequest.extract(request));
        handleActionRequest(context, ActionRequest.extract(request));
    }

    private void handleObjectRequest(RequestContext context, ObjectRequest request)
            throws PageException
    {
        if (request != null) {
            try {
                // The extension is stripped from the path before the lookup by path.
                String path = PathUtils.removeExtension(request.getObjectPath());
                setSelection(path);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(context, e);
            }
        }
    }

    /**
     * Acts only when the tree root is an ObjectNode, and reads that root as a Rootpub. A request
     * without an attribute name opens "EditContent"; otherwise it opens "EditAttribute". This
     * navigator is passed as listener, so returning runs when the subpage ends.
     */
    private void handleAttributeRequest(RequestContext context, AttributeRequest request)
            throws IOException, PageException
    {
        if (request != null && getTree() instanceof ObjectNode) {
            try {
                String attribute = request.getAttributeName();
                ObjectNode node = ((Rootpub)getTree()).fetchById(request.getObjectId());
                Object pageData = new EditPage.Data(node, request.getObjectId(), attribute,
                        null, this, request.getReturnToObjectId(), false);

                String page = attribute == null ? "EditContent" : "EditAttribute";
                Subpage.enter(context, page, pageData, this, null, null);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(context, e);
            }
        }
    }

    private boolean isBrowserInvalid(Browser browser) {
        return browser == null || !browser.mayBecomeActive();
    }

    /**
     * Keeps the current active browser if it is still usable; otherwise it returns the first
     * usable browser in registration order. If none qualifies, it returns the last browser
     * checked, which the caller rejects as invalid.
     */
    private Browser chooseAlternativeBrowser() {
        Browser browser = _activeBrowser;
        Iterator i = _browsersByName.values().iterator();
        while (isBrowserInvalid(browser) && i.hasNext()) {
            browser = (Browser)i.next();
        }
        return browser;
    }

    /**
     * Fetches the object by id and opens the "EditLink" subpage for the given link, returning to
     * this navigator when done.
     */
    private void handleLinkRequest(RequestContext context, LinkRequest request)
            throws IOException, PageException
    {
        if (request != null) {
            try {
                ObjectNode node = getRootpub().fetchById(request.getObjectId());
                LinkEditPage.Data pageData = new LinkEditPage.Data(this, node, request.getLinkId(),
                        request.getReturnToObjectId());
                Subpage.enter(context, "EditLink", pageData, this, null, null);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(context, e);
            }
        }
    }

    /**
     * Before the action runs, the selection is restored from the request, and the primary
     * selection is moved to the return-to object when that object exists. The action then executes
     * against the context object, and the page is refreshed. An unknown action id or a failed
     * fetch raises a PageException before the refresh.
     */
    private void handleActionRequest(RequestContext context, ActionRequest request)
            throws IOException, PageException
    {
        if (request != null) {
            // Make sure the selection is always restored
            getNodeSet().getSelectionManager().extractSelection(context);

            String id = request.getId();
            String contextObjId = request.getObjectId();
            try {
                ActionItem item = SystemInfo.getInstance().getMenuRegistry().getActionItem(id);
                _log.debug("Executing action '" + item.getId() + "'.");

                Rootpub tree = (Rootpub) getTree();

                // Set primary selection to object pointed to by returnToObjectId
                String returnToObjectId = request.getReturnToObjectId();
                if (returnToObjectId != null) {
                    ObjectNode node = tree.fetchById(returnToObjectId);
                    if (node != null) {
                        // Passing null as source means it differs from every browser, so the
                        // active browser is always notified of this selection.
                        setPrimarySelection(null, node, false);
                    }
                }

                item.execute(this, context, tree.fetchById(contextObjId), true);
            } catch (ItemException e) {
                throw new PageException("The action with id '" + id + "' is unknown.", e);
            } catch (OifException e) {
                throw new PageException("Could not fetch node for object id '"
                        + contextObjId + "'.", e);
            }
            context.getPage().refresh(context);
        }
    }

    /**
     * Builds the title from the selected node back toward the root, prepending each localized
     * label with "/" between them. It stops with a "..." prefix once a separator brings the length
     * to 30 or more. For labels "Home", "Customer documents" and "Quarterly reports", the third
     * separator gives 37 characters, so the result is ".../Customer documents/Quarterly reports".
     */
    public LocalizedText buildWindowTitle(RequestContext context) {
        List nodes = getPrimarySelection().getPathOfNodes();
        ListIterator i = nodes.listIterator(nodes.size());
        StringBuffer label = new StringBuffer();
        List locales = context.getPreferredLocales();
        while (i.hasPrevious()) {
            Node node = (Node)i.previous();
            label.insert(0, node.getLabel(useLongLabels(), getViewConfig()).get(locales));
            if (i.hasPrevious()) {
                label.insert(0, "/");
                if (label.length() >= 30) {
                    label.insert(0, "...");
                    break;
                }
            }
        }
        return new LocalizedText(label.toString());
    }

    public NodeSet getNodeSet() {
        return _tree;
    }

    public Node getTree() {
        return _tree.getRoot();
    }

    /**
     * When the root is not already a Rootpub, a new one is built from the user's object manager
     * and replaces the tree's current root.
     */
    public Rootpub getRootpub() {
        if (getTree() instanceof Rootpub) {
            return (Rootpub)getTree();
        }
        Rootpub root = new Rootpub(SessionData.getInstance().getUserInfo().getObjectManager());
        _tree.setRoot(root);
        return root;
    }

    public String encodeStateInPathInfo() {
        StringBuffer info = new StringBuffer("/");

        Browser browser = getActiveBrowser();
        info.append(browser.getName());
        info.append(PATH_INFO_SEPARATOR);

        Node selection = getPrimarySelection();
        appendNodeInfo(info, selection, true);
        info.append(PATH_INFO_SEPARATOR);

        Node focus = _tree.getFocus();
        // The focus is written only when it differs from the selection; an empty segment makes
        // adjustStateFromPathInfo fall back to the selection.
        appendNodeInfo(info, selection.equals(focus) ? null : focus, false);
        return info.toString();
    }

    public synchronized void adjustStateFromPathInfo(String path) throws OifException {
        if (path != null) {
            StringTokenizer tokens = new StringTokenizer(path.substring(1), PATH_INFO_SEPARATOR);
            String browserName = null;
            Node selection = null;
            Node focus = null;

            if (tokens.hasMoreTokens()) {
                browserName = tokens.nextToken();
            }
            if (tokens.hasMoreTokens()) {
                selection = extractNodeFromInfo(tokens.nextToken(), true);
            }
            if (tokens.hasMoreTokens()) {
                focus = extractNodeFromInfo(tokens.nextToken(), false);
            }
            if (focus == null) {
                focus = selection;
            }
            if (selection != null) {
                setSelection(this, selection, false, false);
            }
            // The focus is set even when it is null, which clears any earlier focus.
            _tree.setFocus(focus);

            if (browserName != null) {
                activateBrowser(browserName);
            }
        }
    }

    /**
     * Activates the browser named in the "browserName" preference. A missing name finds no browser
     * and leads to the fallback choice.
     */
    public void refreshFromPreferences() {
        String browserName =
            (String)SessionData.getInstance().getPreferences().get("browserName");
        activateBrowser(browserName);
    }

    /**
     * ObjectNodes are written by path for the selection and by "/" plus the handle identifier for
     * the focus; other nodes are written by identifier. A null node appends nothing, leaving the
     * segment empty.
     */
    private static void appendNodeInfo(StringBuffer info, Node node, boolean preferPath) {
        if (node instanceof ObjectNode) {
            ObjectNode o = (ObjectNode)node;
            info.append(preferPath ? o.getPath() : "/" + o.getHandle().getIdentifier());
        } else if (node != null) {
            info.append(node.getIdentifier().toString());
        }
    }

    /**
     * A leading "/" marks an object, fetched by path or, without preferPath, by the id that
     * follows the slash. Any other non-empty text is looked up as a NodeId in the tree, and empty
     * text gives null. Identifiers of other nodes must therefore not start with "/".
     */
    private Node extractNodeFromInfo(String nodeOrPath, boolean preferPath)
            throws OifException
    {
        Node node;
        if (nodeOrPath.startsWith("/")) {
            Rootpub root = getRootpub();
            if (preferPath) {
                node = root.fetchByPath(nodeOrPath);
            } else {
                node = root.fetchById(nodeOrPath.substring(1));
            }
        } else if (nodeOrPath.length() > 0) {
            node = getTree().search(new NodeId(nodeOrPath), true);
        } else {
            node = null;
        }
        return node;
    }

    /**
     * Writes each browser's state into the "browserStates" preference, but only in modes that
     * store preferences permanently; among the constants below, only FULL does.
     */
    public void fixPreferences(UserPreferences preferences) {
        if (_mode.getStorePrefsPermanently()) {
            _log.debug("Store browser states");
            Iterator i = _browsersByName.values().iterator();
            BrowserStates browserStates =
                (BrowserStates)preferences.get("browserStates");
            while (i.hasNext()) {
                Browser browser = (Browser)i.next();
                browser.fixBrowserState(browserStates.getBrowserState(browser.getName()));
            }
        }
    }

    /**
     * A fixed set of flag combinations; the private constructor limits instances to the seven
     * constants. The arguments, in order, are: editing enabled, store preferences permanently,
     * allow a primary selection, allow multiple selection, and highlight the primary selection.
     * MENU, for example, allows editing but does not store preferences, and SINGLECLICK is the
     * only mode that does not highlight the primary selection.
     */
    public static class Mode {
        public static final Mode FULL = new Mode(true, true, true, true, true);
        public static final Mode VIEW = new Mode(false, false, false, false, true);
        public static final Mode CHECK = new Mode(false, false, false, true, true);
        public static final Mode SELECT = new Mode(false, false, true, true, true);
        public static final Mode MENU = new Mode(true, false, true, true, true);

        public static final Mode SINGLECLICK = new Mode(false, false, true, false, false);

        public static final Mode SINGLESELECT = new Mode(false, false, true, false, true);

        private final boolean _isEditingEnabled;
        private final boolean _storePrefsPermanently;
        private final boolean _allowsPrimarySelection;
        private final boolean _allowsMultipleSelection;
        private final boolean _highlightPrimarySelection;

        private Mode(boolean isEditingEnabled, boolean storePrefsPermanently,
                boolean allowsPrimarySelection, boolean allowsMultipleSelection,
                boolean highlightPrimarySelection)
        {
            _isEditingEnabled = isEditingEnabled;
            _storePrefsPermanently = storePrefsPermanently;
            _allowsPrimarySelection = allowsPrimarySelection;
            _allowsMultipleSelection = allowsMultipleSelection;
            _highlightPrimarySelection = highlightPrimarySelection;
        }

        public boolean getIsEditingEnabled() {
            return _isEditingEnabled;
        }

        public boolean getHighlightPrimarySelection() {
            return _highlightPrimarySelection;
        }

        public boolean getStorePrefsPermanently() {
            return _storePrefsPermanently;
        }

        public boolean getAllowsPrimarySelection() {
            return _allowsPrimarySelection;
        }

        public boolean getAllowsMultipleSelection() {
            return _allowsMultipleSelection;
        }
    }

    /**
     * Identifies an object by path and selects it when it is handled. The URL builder keeps the
     * page URL's own anchor, unlike the edit requests, which clear it.
     */
    public static class ObjectRequest extends Request {

        private static final String OBJECT_REQUEST = "object_request";
        private static final String PARAM_OBJECT_PATH = "object_path";
        private static final String PARAM_PARAMETERS = "params";
        private static final String PARAM_ANCHOR = "anchor";

        private String _objectPath;
        private String _parameters;
        private String _anchor;

        /**
         * The "#" part is split off before the "?" part, so a "?" inside the anchor stays there.
         * "/docs/a.html?x=1#top" gives anchor "top", params "x=1" and object path "/docs/a.html".
         */
        public static String getUrl(String pageUrl, String objectPath) {
            Map params = getParams(OBJECT_REQUEST);
            int idx = objectPath.indexOf('#');
            if (idx >= 0) {
                params.put(PARAM_ANCHOR, objectPath.substring(idx + 1));
                objectPath = objectPath.substring(0, idx);
            }
            idx = objectPath.indexOf('?');
            if (idx >= 0) {
                params.put(PARAM_PARAMETERS, objectPath.substring(idx + 1));
                objectPath = objectPath.substring(0, idx);
            }
            params.put(PARAM_OBJECT_PATH, objectPath);
            return getUrl(pageUrl, params, false);
        }

        /**
         * The path and the parameters are URL-decoded as UTF-8, while the anchor is read as given.
         */
        public static ObjectRequest extract(HttpServletRequest request) {
            if (isRequest(OBJECT_REQUEST, request)) {
                try {
                    String objectPath = URLDecoder.decode(
                            request.getParameter(PARAM_OBJECT_PATH), "UTF-8");
                    String parameters = null;
                    if (request.getParameter(PARAM_PARAMETERS) != null) {
                        parameters = URLDecoder.decode(
                                request.getParameter(PARAM_PARAMETERS), "UTF-8");
                    }
                    return new ObjectRequest(objectPath,
                            parameters, request.getParameter(PARAM_ANCHOR));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform is required to support UTF-8, so this branch is reported
                    // as an Error rather than a checked failure.
                    throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
                }
            }
            return null;
        }

        public ObjectRequest(String objectPath, String parameters, String anchor) {
            _objectPath = objectPath;
            _parameters = parameters;
            _anchor = anchor;
        }

        public String getObjectPath() {
            return _objectPath;
        }

        public String getParameters() {
            return _parameters;
        }

        public String getAnchor() {
            return _anchor;
        }

        public String toString() {
            return "ObjectRequest: " + _objectPath;
        }

    }

    /**
     * Names a menu action by id, plus the object it acts on and an optional object to select
     * before it runs.
     */
    public static class ActionRequest extends EditRequest {
        private static final String ACTION_REQUEST = "action_request";
        private static final String PARAM_ACTION_NAME = "a";
        private String _actionName;

        public static String getUrl(String pageUrl,
                String objectId, String returnToObjectId, String actionName, Map params)
        {
            return getUrl(pageUrl, getParams(
                    ACTION_REQUEST, objectId, returnToObjectId, actionName, params), true);
        }

        private static Map getParams(String request,
                String objectId, String returnToObjectId, String actionName, Map params)
        {
            // The caller's map is copied, so it is not modified. The action name and the request
            // and object-id entries are put after the caller's entries, so they win over caller
            // keys with the same names.
            params = params != null ? new HashMap(params) : new HashMap();
            params.put(PARAM_ACTION_NAME, actionName);
            params.putAll(getParams(request, objectId, returnToObjectId));
            return params;
        }

        public static ActionRequest extract(HttpServletRequest request) {
            if (isRequest(ACTION_REQUEST, request)) {
                return new ActionRequest(request);
            }
            return null;
        }

        ActionRequest(HttpServletRequest request) {
            super(request);
            _actionName = request.getParameter(PARAM_ACTION_NAME);
        }

        public String getId() {
            return _actionName;
        }

        public String toString() {
            return "ActionRequest: " + _actionName;
        }
    }

    /**
     * Names a link of an object by link id; handling it opens the link editor.
     */
    public static class LinkRequest extends EditRequest {
        private static final String LINK_REQUEST = "link_request";
        private static final String PARAM_LINK_ID = "link_id";
        private String _linkId;

        public static String getUrl(String pageUrl, String linkId, String objectId, String returnToObjectId) {
            return getUrl(pageUrl, getParams(LINK_REQUEST, objectId, returnToObjectId, linkId), true);
        }

        static final Map getParams(String request, String objectId, String returnToObjectId, String linkId) {
            Map params = getParams(request, objectId, returnToObjectId);
            params.put(PARAM_LINK_ID, linkId);
            return params;
        }

        public static LinkRequest extract(HttpServletRequest request) {
            if (isRequest(LINK_REQUEST, request)) {
                return new LinkRequest(request);
            }
            return null;
        }

        LinkRequest(HttpServletRequest request) {
            super(request);
            _linkId = request.getParameter(PARAM_LINK_ID);
        }

        public String getLinkId() {
            return _linkId;
        }

        public String toString() {
            return "LinkRequest: " + getObjectId() + "." + _linkId;
        }
    }

    /**
     * Names an attribute and a content id of an object. Either parameter may be missing and then
     * reads as null; a missing attribute leads to the content editor.
     */
    public static class AttributeRequest extends EditRequest {
        private static final String ATTRIBUTE_REQUEST = "attribute_request";
        private static final String PARAM_ATTRIBUTE = "attribute";
        private static final String PARAM_CONTENT_ID = "content_id";
        private String _attributeName;
        private String _contentId;

        public static String getUrl(String pageUrl, String attributeName, String objectId, String contentId, String returnToObjectId) {
            return getUrl(pageUrl, getParams(ATTRIBUTE_REQUEST, objectId, returnToObjectId, attributeName, contentId), true);
        }

        static final Map getParams(String request, String objectId, String returnToObjectId, String attributeName, String contentId) {
            Map params = getParams(request, objectId, returnToObjectId);
            params.put(PARAM_ATTRIBUTE, attributeName);
            params.put(PARAM_CONTENT_ID, contentId);
            return params;
        }

        public static AttributeRequest extract(HttpServletRequest request) {
            if (isRequest(ATTRIBUTE_REQUEST, request)) {
                return new AttributeRequest(request);
            }
            return null;
        }

        AttributeRequest(HttpServletRequest request) {
            super(request);
            _attributeName = request.getParameter(PARAM_ATTRIBUTE);
            _contentId = request.getParameter(PARAM_CONTENT_ID);
        }

        public String getAttributeName() {
            return _attributeName;
        }

        public String getContentId() {
            return _contentId;
        }

        public String toString() {
            return "AttributeRequest: " +
                getObjectId() + "." + _contentId + "." + _attributeName;
        }
    }

    /**
     * Common base for requests about one object. Both ids are read as raw parameters and are null
     * when absent.
     */
    private static abstract class EditRequest extends Request {
        private static final String PARAM_OBJECT_ID = "object_id";
        private static final String PARAM_RETURN_TO_OBJECT_ID = "rt_o_id";

        private String _objectId;
        private String _returnToObjectId;

        EditRequest(HttpServletRequest request) {
            _objectId = request.getParameter(PARAM_OBJECT_ID);
            _returnToObjectId = request.getParameter(PARAM_RETURN_TO_OBJECT_ID);
        }

        static final Map getParams(String request, String objectId, String returnToObjectId) {
            Map params = getParams(request);
            // The object id is always put, even when null. The return-to id is added only when
            // present, so a request without it leaves the current selection alone.
            params.put(PARAM_OBJECT_ID, objectId);

            if (returnToObjectId != null) {
                params.put(PARAM_RETURN_TO_OBJECT_ID, returnToObjectId);
            }

            return params;
        }

        public String getObjectId() {
            return _objectId;
        }

        public String getReturnToObjectId() {
            return _returnToObjectId;
        }
    }

    /**
     * The "request" parameter names which kind of request a URL carries; the subclasses add their
     * own parameters to it.
     */
    static class Request {
        static final String PARAM_REQUEST = "request";

        /**
         * Creates a URL string.
         * 
         * @param pageUrl The base URL.
         * @param params A Map<String, String> of parameters.
         * @param clearAnchor true if the URL's anchor part has to be cleared.
         * @return A URL string.
         */
        protected static String getUrl(String pageUrl, Map params, boolean clearAnchor) {
            // Clearing the reference drops any "#" fragment of the base URL. Parameters come from
            // a HashMap, so their order in the URL is not fixed.
            HTTPURL url = new HTTPURL(pageUrl);
            if (clearAnchor) {
                url.setRef(null);
            }
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String name = (String)i.next();
                String value = (String)params.get(name);
                url.setValueForParameter(name, value);
            }
            return url.toPureString();
        }

        static final Map getParams(String request) {
            Map params = new HashMap();
            params.put(PARAM_REQUEST, request);
            return params;
        }

        static final boolean isRequest(String requestName, HttpServletRequest request) {
            // Comparing from the constant side makes a missing "request" parameter simply not
            // match.
            return requestName.equals(request.getParameter(PARAM_REQUEST));
        }
    }
}
