package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;

/**
 * Logs out the current user.
 */
public class Logout extends AbstractActionItem {

    /**
     * This path is appended to the context path. For example, context "/cm" gives
     * "/cm/NPS/action.logout".
     */
    private static final String LOGOUT_URI = "/NPS/action.logout";

    /**
     * Returns the URI the client has to redirect to for logout purposes.
     *
     * @return the logout URI
     */
    public static URI getLogoutURI() {
        // URI.create throws IllegalArgumentException if the combined string is not a valid URI.
        return URI.create(SystemInfo.getInstance().getContextPath() + LOGOUT_URI);
    }

    /**
     * Logs out the current user by redirecting to the logout action.
     *
     * @param context the request context
     * @throws IOException
     */
    public static void logout(RequestContext context) throws IOException {
        context.sendRedirect(getLogoutURI());
    }

    /**
     * The cast assumes a BrowseManager, and any other view manager causes a ClassCastException.
     * Preferences are fixed before the redirect is sent.
     */
    public void execute(
            ViewManager viewManager,
            RequestContext context,
            Node node,
            boolean multiActionAvailable) throws IOException, PageException {

        ((BrowseManager) viewManager).fixPreferences(SessionData.getInstance().getPreferences());
        logout(context);
    }

}
