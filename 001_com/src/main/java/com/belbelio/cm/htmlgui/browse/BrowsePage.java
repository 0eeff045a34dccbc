/*
 * The main browse page owns one full-mode Navigator plus a menu bar and toolbar built from the
 * system menu registry, and wraps them in a BrowseLayout. Each request first goes through
 * prepareForDispatching. That method initializes the navigator lazily, again whenever the user's
 * current role changes, and then restores browser state from the request path info; getPathInfo
 * writes the same state back out. Rendering sets the UTF-8 content type, prepares the navigator
 * and draws it between the layout's begin and end, while renderMenu redraws only the menu area and
 * the window title.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.menu.MenuProvidingPage;
import com.belbelio.cm.htmlgui.browse.menu.Toolbar;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.cm.htmlgui.browse.preview.PreviewBrowser;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;

import javax.servlet.ServletException;

public class BrowsePage extends Page implements MenuProvidingPage {
    private Navigator       _navigator;
    /**
     * False until initialize has succeeded for the current role, and reset to false on a role
     * change.
     */
    private boolean         _initialized;
    /**
     * The role seen on the previous dispatch, or null before the first dispatch.
     */
    private Role            _role = null;
    private MenuBar         _menubar;
    private Toolbar         _toolbar;
    /**
     * Created in initialize, so render and renderMenu need a prior successful initialization.
     */
    private BrowseLayout    _layout;

    public BrowsePage(String name) {
        super(name);

        _initialized = false;
    }

    protected void init() throws ServletException    {
        _navigator = new Navigator(
                "navigator", Navigator.Mode.FULL, this);
        _navigator.setNodeFilter(new ObjectNodeFilter(true, true));
        add(_navigator);

        try {
            MenuRegistry registry =
                SystemInfo.getInstance().getMenuRegistry();

            _menubar = registry.createMenuBar(_navigator);
            add(_menubar);

            _toolbar = registry.createToolbar(_navigator);
            add(_toolbar);
        } catch (ParseException pe) {
            // A menu definition that fails to parse aborts servlet initialization.
            throw new ServletException(pe);
        }
    }

    public String getPathInfo() {
        return _navigator.encodeStateInPathInfo();
    }

    public void prepareForDispatching(RequestContext context)
            throws PageException {
        Role oldRole = _role;
        _role = SessionData.getInstance().getPreferences().getCurrentRole();

        // On the first dispatch there is no earlier role to compare, and initialization happens
        // anyway because the flag starts false.
        if (oldRole != null) {
            if (!_role.equals(oldRole)) {
                _initialized = false;
            }
        }

        initializeIfNecessary(context);

        try {
            // The path info is applied only after initialization has set the starting selection
            // and the active browser.
            _navigator.adjustStateFromPathInfo(context.getPathInfo());
        } catch (OifException oce) {
            throw BrowseUtil.createPageException(context, oce);
        }
    }

    protected void prepareForRendering(RequestContext context) throws IOException, PageException {
        context.getResponse().setContentType("text/html;charset=UTF-8");
        _navigator.prepareForRendering(context);
    }

    protected void render(RequestContext context, HtmlWriter out) throws IOException {
        Layout.renderBegin(context, out, _layout, _navigator.buildWindowTitle(context),
                0, null, getOnLoadScript(), _menubar, null);
        _navigator.render(context, out);
        Layout.renderEnd(context, out, _layout, 0, null);
    }

    public void renderMenu(
            RequestContext context,
            HtmlWriter out) throws IOException {
        _layout.renderMenuToolbarPath(context, out, _menubar);
        _layout.renderTitleUpdateScript(context, out, _navigator.buildWindowTitle(context));
    }

    public void initializeIfNecessary(RequestContext context) throws PageException {
        if (!_initialized) {
            initialize(context);
            // The flag is set only after initialize returns, so a failed initialization is retried
            // on the next dispatch.
            _initialized = true;
        }
    }

    private String getOnLoadScript() {
        StringBuffer result = new StringBuffer();

        // The menu bar's onload script is skipped while the menu area is hidden, because
        // BrowseLayout does not render the menu bar then.
        if (!_navigator.hasHiddenMenuArea()) {
            result.append(_menubar.getOnLoadScript());
        }
        if( _navigator.getActiveBrowser() instanceof PreviewBrowser ) {
            // A preview browser adds a polling script keyed to this page's full name.
            result.append(PreviewBrowser.getPreviewPollingScript(getFullName()));
        }

        return result.toString();

    }

    private void initialize(RequestContext context)
            throws PageException {
        try {
            _navigator.getRootpub();
            _navigator.initialize(context);
            UserPreferences guiPrefs = SessionData.getInstance().getPreferences();

            ObjectNode startingPub = _navigator.getRootpub()
                                               .fetchStartingPublication();
            // Without a starting publication, the selection is left as initialize set it.
            if (startingPub != null) {
                _navigator.setPrimarySelection(this, startingPub, true);
            }
            // The active browser is taken from the browserName user preference.
            _navigator.activateBrowser((String) guiPrefs.get("browserName"));
            _navigator.reset();
            // The layout is rebuilt on each initialization, including after a role change.
            _layout = new BrowseLayout(_navigator, _toolbar);
        } catch (OifException oce) {
            // OIF failures are converted to page exceptions by BrowseUtil.
            throw BrowseUtil.createPageException(context, oce);
        }
    }

    public BrowseManager getBrowseManager() {
        return _navigator;
    }

    public String getOnlineHelpKey() {
        // The help key is suffixed with the active browser's name, giving baseKey.browserName.
        return super.getOnlineHelpKey() + "." + _navigator.getActiveBrowser().getName();
    }
}
