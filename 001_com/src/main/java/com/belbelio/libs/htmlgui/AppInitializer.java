package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Hooks by which an application takes part in the start, the requests and the logins of the
 * HTML GUI.
 */
public interface AppInitializer {

    /**
     * Called once when the application starts.
     */
    void initializeApplication(ServletContext context);

    /**
     * Called when a page receives a request.
     */
    void requestReceived(StatelessPage page, HttpServletRequest request,
            ServletConfig servletConfig);

    /**
     * Called when a user has been authenticated.
     *
     * @throws LocalizableException if the user's session cannot be set up
     */
    void userAuthenticated(StatelessPage page, HttpServletRequest request, SystemInfo sysInfo)
            throws LocalizableException;
}
