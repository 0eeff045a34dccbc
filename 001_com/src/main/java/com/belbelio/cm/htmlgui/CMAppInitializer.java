/*
 * Connects the CM application to the HtmlGUI lifecycle callbacks. At application start it shares
 * one CMDeployer with both HtmlGUIInitializer and CMInitializer. On each request it builds a
 * PageManager mapped to GuiPages and makes sure the session holds a CMGuard. Once a user is
 * authenticated, it sets up a ThemeManager and the per-session Preferences.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.cm.htmlgui.browse.preference.Preferences;
import com.belbelio.libs.htmlgui.AppInitializer;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HtmlGUIInitializer;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.ThemeManager;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CMAppInitializer implements AppInitializer {
    public void initializeApplication(ServletContext context) {
        CMDeployer deployer = CMDeployer.getDeployer();
        HtmlGUIInitializer.setDeployer(deployer);
        CMInitializer.setDeployer(deployer);
    }

    public void requestReceived(
            StatelessPage page,
            HttpServletRequest request,
            ServletConfig servletConfig) {
        // Setting up the PageManager
        PageManager pageManager =
            PageManager.createInstance(request, servletConfig.getServletContext());
        pageManager.setMap(GuiPages.getInstance());

        // checking the guard
        SessionData sessionData = page.getSessionData();
        CMGuard guard = (CMGuard) sessionData.get("guard");
        // The guard is stored under the key "guard" and registered as a session binding listener
        // only when it is first created. Later requests reuse the stored instance, so the listener
        // is added once per session.
        if (guard == null) {
            guard = new CMGuard();
            sessionData.put("guard", guard);
            sessionData.addSessionBindingListener(guard);
        }
    }

    public void userAuthenticated(
            StatelessPage page,
            HttpServletRequest request,
            SystemInfo sysInfo)
            throws LocalizableException {
        try {
            // Passing true creates the session if none exists, so the servlet context and
            // Preferences always have a session to work with.
            HttpSession session = request.getSession(true);
            ThemeManager.createInstance(request, session.getServletContext());
            Preferences.createInstance(session, page.getSystemInfo());
        } catch (ParseException e) {
            throw new FatalErrorException(e);
        } catch (ServletException e) {
            throw new FatalErrorException(e);
        } catch (IOException e) {
            throw new FatalErrorException(e);
        }
    }
}
