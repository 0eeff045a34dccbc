/*
 * Checks that a HEAD target exists and is addressable, using the same depth-0 fetch and path rules
 * as GET but writing no body; folders get a status only, while other objects also get their
 * modification date.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.webdav.server.WebDavUtils;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers HEAD with only a status and Last-Modified, as GET would: a publication requested by its
 * own path (a folder) is found as GET finds it for its listing, and the date has the RFC 1123 form.
 */
public class CMHeadListener extends CMMethodListener {
  private static Log _log = LogFactory.getLog(CMHeadListener.class);

  public void requestReceived(WebDavMethodEvent event) throws WebDavException {
    _log.debug("Handling event: " + event);
    XMLAPIClient client = getCmClient();
    CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(getCmConfig(), client);
    String path = translatePathFromNet(event.getResourcePath());
    if (path.equals("")) {
      path = "/";
    }
    // A null result means nothing exists at this path and is answered with 404.
    List objects = objectAccessor.fetchProperties(path, 0);
    if (objects == null) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + path);
    }
    CMObject object = (CMObject) objects.get(0);
    boolean folder = isPublicationAsRequested(path, object);
    // Only non-folders must match their visible path exactly; a publication reached by its own
    // path passes without that check.
    if (!folder && !path.equals(object.getVisiblePath())) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
          "Resource not found with this path: " + path);
    }
    HttpServletResponse response = event.getResponse();
    response.setStatus(HttpServletResponse.SC_OK);
    // Folders never get Last-Modified, and other objects get it only when they have a modification
    // date.
    if (!folder && object.getLastModified() != null) {
      response.setHeader("Last-Modified", WebDavUtils.rfc1123Format(object.getLastModified()
          .getDate()));
    }
    _log.debug("Answer sent.");
  }
}
