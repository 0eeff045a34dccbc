/*
 * A browser with the id "pb" that draws nothing of its own. When it is rendered, it redirects the
 * response to the selected object's preview URI. mayBecomeActive lets it take part only when
 * Preview.isAvailable accepts the primary selection, so inspector, focus, state and selection
 * hooks are empty or false. The static helpers emit the JavaScript that watches the preview frame:
 * writePreviewPollingScript defines the functions, and getPreviewPollingScript gives the call that
 * starts them, so the definitions must be written into the page first.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.browser.AbstractBrowser;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.preference.BrowserState;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class PreviewBrowser extends AbstractBrowser {

	public static final LocalizedString LABEL =
		new LocalizedMessage(
			"browser_previewbrowser",
			"com.belbelio.cm.htmlgui.browse.localizer");
	
	public PreviewBrowser(BrowseManager myManager, Navigator.Mode browserMode) {
		super("pb", myManager, browserMode, true);
	}

	/**
	 * Uses the same check as the preview action, so the browser can only become active for an
	 * ObjectHandler selection whose content can be previewed.
	 */
	public boolean mayBecomeActive() {
		Node selection = ((BrowseManager) _manager).getPrimarySelection();
		return Preview.isAvailable(((BrowseManager) _manager), selection);
	}

	public void fixBrowserState(BrowserState fixedPart) {}

	protected void init(RequestContext context) {}

    /**
     * Calls the superclass first, then casts the node to ObjectHandler, which relies on the
     * isAvailable check having accepted it. Any OifException while reading the export path becomes
     * a PageException built by BrowseUtil.
     */
    public void prepareForRendering(RequestContext context, Node node)
	throws PageException, IOException
    {
        try {
            super.prepareForRendering(context, node);
            CMObjectHandle objectHandle = ((ObjectHandler) node).getObjectHandle();

            URI uri = Preview.getPreviewUri(context.getPage(), objectHandle);
            context.sendRedirect(uri);
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

	public void selectionChangedInternal(Node node, boolean toolbarChanged) {}

	public void makeChildrenVisible(Node node) {}

	protected void renderBody(
		RequestContext context,
		HtmlWriter writer,
		List selection) {}

	public boolean hasInspector() {
		return false;
	}

	public LocalizedString getLabel() {
		return LABEL;
	}

	public boolean hasElementWithFocus() {
		return false;
	}

	/**
	 * Builds the call that starts polling, e.g. page name "b_1" gives
	 * "npsInitPreviewObserver('b_1');".
	 */
	public static String getPreviewPollingScript(String pageName) {
        return new StringBuffer()
            .append("npsInitPreviewObserver('")
            .append(pageName)
            .append("');")
            .toString();
	}

    /**
     * Emits three globals and two functions. npsInitPreviewObserver records the page name and
     * host, then polls once without updating menus. npsObservePreview then reschedules itself
     * every 100 ms.
     */
    public static void writePreviewPollingScript(HtmlWriter out)
    throws IOException
    {
        out.writeln("var npsPreviewPath;");
        out.writeln("var npsPreviewServer;");
        out.writeln("var npsCurrentPageName;");

        out.writeln("function npsInitPreviewObserver(currentPageName)");
        out.writeln("{");
        out.writeln("    npsCurrentPageName = currentPageName;");
        out.writeln("    npsPreviewServer = self.location.hostname;");
        out.writeln("    npsObservePreview(false);");
        out.writeln("}");

        out.writeln("function npsObservePreview(updateMenuArea)");
        out.writeln("{");
        out.writeln("  var path = null;");
        out.writeln("  var server = null;");
        out.writeln("  try {");
        // Reading the location of a frame that shows another domain throws in the browser. The
        // catch below keeps path null, so that poll changes nothing.
        out.writeln("    path = self.frames['nps_browser_frame'].location.pathname;");
        out.writeln("    server = self.frames['nps_browser_frame'].location.hostname;");
        // A path from a host other than the one last seen is ignored, so npsPreviewPath and
        // npsPreviewServer keep their old values.
        out.writeln("    if (server != npsPreviewServer) {");
        out.writeln("      path = null;");
        out.writeln("    }");
        out.writeln("  } catch (crossDomainAccessViolationException) {");
        out.writeln("  }");
        out.writeln("  if (path != null) {");
        // A new path refreshes the menus only on timed polls, because the first call passes false
        // and so only records the path. An unchanged path just re-runs setupFramesForMenu.
        out.writeln("    if (path != npsPreviewPath) {");
        out.writeln("      if (updateMenuArea) {");
        out.writeln("        npsUpdateMenus(npsCurrentPageName, path);");
        out.writeln("      }");
        out.writeln("    } else {");
        out.writeln("      setupFramesForMenu(self);");
        out.writeln("    }");
        out.writeln("    npsPreviewPath = path;");
        out.writeln("    npsPreviewServer = server;");
        out.writeln("  }");
        // Every later poll passes true, so from the second poll on a change of path updates the
        // menu area.
        out.writeln("  setTimeout('npsObservePreview(true)', 100);");
        out.writeln("}");
    }

}
