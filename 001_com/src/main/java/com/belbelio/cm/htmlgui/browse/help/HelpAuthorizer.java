/*
 * Grants the configured help permissions only to requests under /NPS/doc, and an empty set to all
 * others.
 */
package com.belbelio.cm.htmlgui.browse.help;

import com.belbelio.pm.user.AbstractAuthorizer;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class HelpAuthorizer extends AbstractAuthorizer {

  private Set _helpPermissions;

  public void setHelpPermissions(Set helpPermissions) {
    _helpPermissions = helpPermissions;
  }

  protected Set getPermissions(HttpServletRequest req) {
    return getRequestedPath(req).startsWith("/NPS/doc") ? _helpPermissions : Collections.EMPTY_SET;
  }

  private String getRequestedPath(HttpServletRequest req) {
    // Joins servlet path and path info, e.g. "/NPS" plus "/doc/a.html" gives "/NPS/doc/a.html",
    // which matches.
    String path = req.getServletPath();
    if (req.getPathInfo() != null)
      path += req.getPathInfo();
    return path;
  }
}
