/*
 * Logs a user out by removing every attribute from the HTTP session while keeping the session
 * itself. getSession() creates a session if there is none, and then nothing is removed.
 */
package com.belbelio.cm.htmlgui.auth;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.acegisecurity.Authentication;
import org.acegisecurity.ui.logout.LogoutHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionLogoutHandler implements LogoutHandler {

  private static Log _log = LogFactory.getLog(SessionLogoutHandler.class);

  public void logout(HttpServletRequest req, HttpServletResponse res, Authentication auth) {
    HttpSession session = req.getSession();
    // Names are copied into a set first so that no attribute is removed while the session's
    // enumeration is still being read.
    Set keys = getKeys(session);
    Iterator i = keys.iterator();
    while(i.hasNext()) {
      String key = (String) i.next();
      _log.info("removing attribute from session: " + key);
      session.removeAttribute(key);
    }
  }

  private Set getKeys(HttpSession session) {
    Set result = new HashSet();
    Enumeration keys = session.getAttributeNames();
    while (keys.hasMoreElements()) {
      result.add(keys.nextElement());
    }
    return result;
  }

}
