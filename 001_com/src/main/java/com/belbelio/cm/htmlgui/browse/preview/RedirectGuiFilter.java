/*
 * Sends requests outside the "/NPS" path to the browse page with the matching object selected, so
 * a plain object path opens in the GUI. An empty path is redirected to the NPS root and paths
 * under "/NPS" pass down the chain unchanged. For other paths, handleOuterRequest looks the path
 * up under the root publication, selects the object, activates the user's preferred browser and
 * redirects to the browse page URI; an unknown object or most other failures let the request
 * continue down the chain, while a page that cannot be created gives status 500.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowsePage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpFilter;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.PageException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RedirectGuiFilter extends HttpFilter {

    private final Log _log = LogFactory.getLog(getClass());

    protected void doHttpFilter(HttpServletRequest req,
            HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        String requestedPath = getRequestedPath(req);
        if ("".equals(requestedPath)) {
            res.sendRedirect(SystemInfo.getNpsUri(""));
        } else if (!requestedPath.startsWith("/NPS")) {
            _log.trace("Outer request: " + requestedPath);
            handleOuterRequest(req, res, chain, requestedPath);
        } else {
             chain.doFilter(req, res);
        }
    }

    /**
     * The selection and browser are set before the redirect so the page shows them when loaded;
     * the catch order sends page failures to 500, unknown objects and any other exception down the
     * chain.
     */
    private void handleOuterRequest(HttpServletRequest req, HttpServletResponse res,
            FilterChain chain, String requestedPath) throws IOException, ServletException {
        try {
            BrowsePage page = createBrowsePage();
            BrowseManager manager = page.getBrowseManager();
            ObjectNode selection = manager.getRootpub().fetchByPath(requestedPath);
            manager.setPrimarySelection(this, selection, false);
            manager.activateBrowser(getPreferredBrowser());
            _log.trace("Redirect to browse page: " + requestedPath);
            res.sendRedirect(page.getUri(null).toString());
        } catch (PageException e) {
            _log.error("Cannot create browse page for: " + requestedPath, e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (ObjectDoesNotExistException e) {
            _log.debug("Selection not found: " + requestedPath, e);
            chain.doFilter(req, res);
        } catch (Exception e) {
            _log.warn("Cannot adjust selection: " + requestedPath, e);
            chain.doFilter(req, res);
        }
    }

    /**
     * Reads the "browserName" entry of the current session's preferences.
     */
    private static String getPreferredBrowser() {
        return (String)SessionData.getInstance().getPreferences().get("browserName");
    }

    /**
     * Looks up the page named "b" in the page manager and casts it to BrowsePage.
     */
    private static BrowsePage createBrowsePage() throws PageException {
        return (BrowsePage)SystemInfo.getInstance()
                .getPageManager().getPage("b");
    }
}
