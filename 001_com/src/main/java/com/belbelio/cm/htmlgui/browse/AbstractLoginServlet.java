/*
 * Base for login pages that need no authentication: each subclass supplies the default action,
 * while this class leaves the JSP service step empty and builds start-page and browse-page URLs
 * from page base URLs.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StatelessPage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLoginServlet extends StatelessPage {

    public void _jspService(HttpServletRequest request, HttpServletResponse response) {
        // do nothing
    }

    protected abstract void actionDefaultPage() throws FatalErrorException, RedirectException;


    protected boolean requiresAuthentication() {
        return false;
    }

    protected HTTPURL getStartPageUrl() {
        return getBaseURLForPage("CMStartPageServlet");
    }

    /**
     * Passes the base URL of page "p/b" and the object path to Navigator.ObjectRequest.getUrl,
     * then wraps the resulting string in a new HTTPURL.
     */
    protected HTTPURL getBrowsePageUrl(String objectPath) {
        String url = Navigator.ObjectRequest.getUrl(
            getBrowsePageUrl().toString(),
            objectPath);
        return new HTTPURL(url);
    }

    private HTTPURL getBrowsePageUrl() {
        return getBaseURLForPage("p/b");
    }

}
