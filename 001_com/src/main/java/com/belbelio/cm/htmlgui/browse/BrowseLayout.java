/*
 * Lays out the browse page as one table whose first row holds the menu area, with columns and
 * colgroup supplied by the Navigator. When the navigator reports a hidden menu area, that row
 * shows only a show-menu toggle. Otherwise it shows the menu bar, the toolbar (when present and
 * enabled by the enableToolBar preference), the path link and a hide toggle. The head scripts load
 * an AJAX library and set a JavaScript variable naming what the open menu should hide for a
 * preview selection. renderTitleUpdateScript writes a script setting document.title, and
 * BrowsePage.renderMenu uses it together with the menu area.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.menu.Toolbar;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.preview.PreviewBrowser;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;

public class BrowseLayout extends LayoutWithMenu {
    /**
     * Element id given to the header cell that holds the menu area.
     */
    public static final String MENU_AREA_ID = "npsMenuArea";

    protected final Navigator _navigator;
    /**
     * May be null, in which case no toolbar is rendered.
     */
    private Toolbar _toolbar;

    private static final LocalizedString SHOW_MENU_AREA =
            new LocalizedMessage("show_menu_area", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedString HIDE_MENU_AREA =
            new LocalizedMessage("hide_menu_area", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final String AJAX_LIBRARY_SCRIPT = "/prototype.js";

    public BrowseLayout(Navigator navigator, Toolbar toolbar) {
        _navigator = navigator;
        _toolbar = toolbar;
    }

    protected void renderScripts(HtmlWriter out)
           throws IOException {
        super.renderScripts(out);
        Html.renderScript(out, false, SystemInfo.getNpsUri(AJAX_LIBRARY_SCRIPT), true);

        // Opens an inline script block, which is closed by the literal tag written below.
        Html.renderScript(out, false, null);
        // The key is written inside single quotes without escaping; it is one of the fixed values
        // from getHideFromOpenMenuKey, possibly empty.
        out.write("var npsHideFromOpenMenu='" + getHideFromOpenMenuKey() + "'");
        out.write("</script>\n");
    }

    protected void renderBodyBegin(RequestContext context,
                                   HtmlWriter out,
                                   int colspan,
                                   String tableClass,
                                   MenuBar menu)
            throws IOException {
        out.write("<table");
        Html.renderParam(out, "class", getStyleClass());
        out.write(">");
        // The column count comes from the navigator so that the menu row spans every column of its
        // colgroup.
        int numberOfColumns = _navigator.getNumberOfColumns();

        _navigator.renderColgroup(context, out);
        renderMenuAreaRow(context, out, menu, numberOfColumns);
    }

    protected void renderBodyEnd(RequestContext context,
                                 HtmlWriter out,
                                 int colspan,
                                 Drawable drawable) throws IOException {
        // Closes the table opened by renderBodyBegin; the content between is written by the
        // caller.
        out.write("</table>");
    }

    private void renderMenuAreaRow(RequestContext context,
                                   HtmlWriter out,
                                   MenuBar menuBar,
                                   int numberOfColumns) throws IOException {
        out.write("<tr><th");
        Html.renderParam(out, "class", "spezhpt");
        Html.renderParam(out, "id", MENU_AREA_ID);
        // A single column needs no colspan, so the attribute is left out; three columns give
        // colspan="3".
        if (numberOfColumns > 1) Html.renderParam(out, "colspan", String.valueOf(numberOfColumns));
        out.write(">\n");
        renderMenuToolbarPath(context, out, menuBar);
        out.write("</th></tr>");
    }

    private void renderToggleMenuBar(RequestContext context,
                                     HtmlWriter out,
                                     boolean arrowUp) throws IOException {
        out.write("<div");
        Html.renderParam(out, "class", "toggleMenuArea");
        // Clicking the toggle triggers the navigator's toggle-menu-area button in the same frame.
        Html.renderOnClick(context, out, _navigator.getToggleMenuAreaButton(), null, "_self", null);
        Html.renderParamEncoded(
                out, "title", (arrowUp ? HIDE_MENU_AREA : SHOW_MENU_AREA).get(context.getPreferredLocales()));
        out.write(">\n");
        if (arrowUp) {
            out.write("<div class='hideMenuAreaArrow'> </div>");
        } else {
            out.write("<div class='showMenuAreaArrow'> </div>");
        }
        out.write("<div class='mbardrk'> </div>");
        out.write("</div>");
    }

    public String getStyleClass() {
        return "spez";
    }

    public String getGlobalStyleClass() {
        return "nps noscroll";
    }

    public void renderMenuToolbarPath(RequestContext context,
                                      HtmlWriter out,
                                      MenuBar menuBar
    ) throws IOException {
        if (_navigator.hasHiddenMenuArea()) {
            renderToggleMenuBar(context, out, false);
        } else {
            if (menuBar!=null) {
                menuBar.render(context, out);
            }
            // The toolbar needs both an instance and the enableToolBar preference, which is read
            // on every render.
            if (_toolbar!=null && SessionData.getInstance().getPreferences().getBoolean("enableToolBar")) {
                _toolbar.render(context, out);
            }
            _navigator.getPathLink().render(context, out);
            out.write("<div class='mbarlit'> </div>");
            renderToggleMenuBar(context, out, true);
        }
    }

    public void renderTitleUpdateScript(RequestContext context,
                                        HtmlWriter out,
                                        LocalizedText title) throws IOException {
        Html.renderScript(out, false, null);
        // The complete title is passed through StringUtils.escape before it is placed inside the
        // single-quoted JavaScript string.
        String quotedTitle =
                StringUtils.escape(getCompleteTitle(title, context.getPreferredLocales()));
        out.write("document.title = '" + quotedTitle + "'");
        out.write("</script>\n");
    }

    private String getHideFromOpenMenuKey() {
        String npsHideFromOpenMenu = "";
        Browser activeBrowser = _navigator.getActiveBrowser();
        // This applies only to a preview browser: documents and publications hide
        // dangerousElements, generic objects hide browser, and anything else leaves the key empty.
        // The primary selection is cast to ObjectNode, so in preview it must be a non-null
        // ObjectNode.
        if( activeBrowser instanceof PreviewBrowser ) {
            ObjectNode objectNode = (ObjectNode) _navigator.getPrimarySelection();
            if (objectNode.isDocument() || objectNode.isPublication()) {
                npsHideFromOpenMenu = "dangerousElements";
            } else if (objectNode.isGeneric()) {
                npsHideFromOpenMenu = "browser";
            }
        }
        return npsHideFromOpenMenu;
    }
}
