/*
 * Gives the WebDAV method listeners their shared helpers: the content-management configuration and
 * the current user's client, conversion of request paths to repository paths and back, and parsing
 * of the Destination header. translatePathFromNet is the gate every incoming path passes through:
 * it maps "%20" to "_" and rejects with 404 any character or dot placement that repository names
 * cannot hold. extractDestination strips the servlet prefix and then applies the same rules, so
 * source and destination paths end up in one form.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.webdav.server.WebDavMethodListener;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CMMethodListener implements WebDavMethodListener,
    CMWebDavConstants {

  protected XMLAPIConfig getCmConfig() {
    return SystemInfo.getInstance().getXmlapiConfig();
  }

  protected XMLAPIClient getCmClient() {
    // The client comes from the current session's user, so it acts with that user's rights.
    return SessionData.getInstance().getUserInfo().getClient();
  }

  /**
   * Strips one trailing slash unless the path is "/" itself, so "/pub/" and "/pub" both match a
   * publication stored as "/pub".
   */
  protected boolean isPublicationAsRequested(String path, CMObject object) {
    int l = path.length();
    if (l > 1 && path.charAt(l - 1) == '/') {
      path = path.substring(0, l - 1);
    }
    return object.isPublication() && path.equals(object.getPath());
  }

  protected static String translatePathFromNet(String netPath)
      throws WebDavException {
    // An empty request path stands for the root.
    if (netPath.length() == 0) {
      return "/";
    }
    // Encoded spaces become underscores, so "/docs/My%20File.html" becomes "/docs/My_File.html"
    // before the checks below.
    String path = StringUtils.replaceAll(netPath, "%20", "_");
    int length = path.length();
    for (int i = 0; i < length; i++) {
      char c = path.charAt(i);
      if (!isValidChar(c)) {
        throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
            "Invalid character '" + c + "' in path: " + path);
      }
    }
    // Comparing the first and last dot catches more than one dot, and a dot before the last slash
    // is rejected as well; "/a.b/c" and "/a.b.c" both fail, while "/a/b.c" passes.
    int dotPosition = path.lastIndexOf('.');
    int slashPosition = path.lastIndexOf('/');
    int firstDotPosition = path.indexOf('.');
    // break, if there are several dots or slash before dot
    if ((dotPosition != firstDotPosition)
        || (dotPosition >= 0 && dotPosition < slashPosition)) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
          "Only one '.' allowed in path");
    }
    return path;
  }

  protected static String translatePathForNet(String path) {
    // The reverse mapping of underscores to "%20" is applied only when the system setting enables
    // it.
    if (wantSubstituteUnderscoresWithSpaces()) {
      path = StringUtils.replaceAll(path, "_", "%20");
    }
    return path;
  }

  protected static boolean isValidChar(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
        || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.'
        || ch == '/';
  }

  protected String extractDestination(WebDavMethodEvent event)
      throws WebDavException {
    try {
      HttpServletRequest request = event.getRequest();
      String rawDestination = request.getHeader("Destination");
      if (rawDestination == null) {
        return null;
      }
      String destination = new URL(rawDestination).getPath();
      String servletPath = request.getServletPath();
      String contextPath = request.getContextPath();
      // Removes the context and servlet prefixes by length; with context "/ctx", servlet "/dav"
      // and URL path "/ctx/dav/pub/x.html", the result is "/pub/x.html".
      destination = destination.substring(servletPath.length()
          + contextPath.length());
      // a publication's destination may end with a slash: ".../newpub/" names "/newpub"
      if (destination.length() > 1 && destination.endsWith("/")) {
        destination = destination.substring(0, destination.length() - 1);
      }
      return translatePathFromNet(destination);
    } catch (MalformedURLException e) {
      // An unparsable Destination URL is answered with status 422.
      throw new WebDavException(422,
          "Cannot parse destination: " + e.getMessage());
    }
  }

  private static boolean wantSubstituteUnderscoresWithSpaces() {
    return (Boolean) SystemInfo.getInstance().getFromSystemConfigCache(
        "gui.webDav.substituteUnderscoreWithSpaces");
  }
}
