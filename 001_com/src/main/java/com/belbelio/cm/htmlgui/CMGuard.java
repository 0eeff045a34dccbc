/*
 * Cleans up a session when it unbinds this listener: it reads the session's system info, stops
 * early when there is none or no login, writes any registered preferences to the user config, logs
 * out of the license manager, then unauthenticates. A FatalErrorException from any step ends the
 * sequence and is only logged.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.cm.htmlgui.browse.preference.Preferences;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionBindingEvent;
import com.belbelio.libs.htmlgui.SessionBindingListener;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
    Tracks session clean up and makes sure that logout methods are called when the
session is unbound.
 */
public class CMGuard extends StatelessPage implements SessionBindingListener {

private static Log _log = LogFactory.getLog(CMGuard.class);
/**
 * Stays null until registerPreferences runs; while null, logout skips saving preferences.
 */
private Preferences _prefs;

public void _jspService( HttpServletRequest  request,
                         HttpServletResponse response) { }

/**
 * Synchronized with registerPreferences so _prefs cannot change midway through a logout.
 */
public synchronized void valueUnbound(SessionBindingEvent bindingEvent) {

    try {
        logout(bindingEvent);
    } catch(FatalErrorException e) {
        _log.debug("Logout failed.", e);
    }
}

public synchronized void registerPreferences(Preferences prefs) {
    _prefs = prefs;
}

private void logout(SessionBindingEvent bindingEvent) throws FatalErrorException {
    _log.info("Session clean up... ");

    CMSystemInfo systemInfo = (CMSystemInfo) SystemInfo.getInstance(bindingEvent.getSessionData());

    // No system info leaves nothing to clean up, and a null login means no authenticated user, so
    // both return early.
    if(systemInfo == null) {
        _log.error("SystemInfo empty in Session!");
        return;
    } else if(systemInfo.getLogin() == null) {
        _log.debug("Logging out unauthenticated user.");
        return;
    }

try {
    if(_prefs != null) {
        UserConfigAccessor accessor = new UserConfigAccessor(systemInfo.getClient());
        XmlConfig config = systemInfo.getPreferences();
        _prefs.buildXml(config);
        accessor.setPreferences(config);
        _log.debug("Preferences written to user config.");
    }
} catch(LocalizableException e) {
    throw new FatalErrorException(e.getMessage());
}

    LicenseManagerAccessor accessor = new LicenseManagerAccessor(systemInfo.getClient());

    try {
        accessor.logout();
    }catch(LocalizableException e) {
        throw new FatalErrorException(e);
    }

    systemInfo.unauthenticate();

    _log.info("User logged out: "+systemInfo.getLogin());
}


}
