/*
 * Offers a browser action for a single object that redirects the client to the Download servlet's
 * URL for that object. The browser's view config decides whether that URL prefers edited or
 * released content.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ObjectNodeAction;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;

/**
 * Action for downloading blob objects (images, files, etc.).
 */
public class DownloadAction extends ObjectNodeAction {

    @Override
    protected boolean isAvailable(BrowseManager browseManager, final ObjectNode node) {
        return true;
    }

    @Override
    protected boolean isAvailableInMultiSelectionBrowsers() {
        return false;
    }

    /**
     * A ServletException from building the URL is rewrapped as a PageException, because this
     * method may only throw IOException or PageException.
     */
    @Override
    protected void execute(BrowseManager browseManager, ObjectNode node, RequestContext context,
    		boolean tryToKeepSelection) throws IOException, PageException {
    	String downloadUrl;
    	try {
    		downloadUrl = Download.getServletUrl(node.getObjectHandle(), browseManager.getViewConfig());
    	} catch (ServletException e) {
    		throw new PageException(e);
    	}
    	context.sendRedirect(URI.create(downloadUrl));
    }
}
