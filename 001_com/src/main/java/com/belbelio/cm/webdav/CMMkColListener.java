/*
 * Handles MKCOL by creating a publication at the requested path. It normalises the path, rejects
 * names with an extension, and creates the publication under its parent with the servlet's default
 * publication class only if nothing exists there yet.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMMkColListener extends CMMethodListener {
  private static Log _log = LogFactory.getLog(CMMkColListener.class);

  public void requestReceived(WebDavMethodEvent event) throws WebDavException {
    _log.debug("Handling event: " + event);
    createPublication(event);
  }

  private void createPublication(WebDavMethodEvent event)
      throws WebDavException {
    String netPath = event.getResourcePath();
    // "/test/" names the publication "/test"
    if (netPath.endsWith("/")) {
      // The slash is removed before translation so that its dot and slash checks work on the
      // publication name itself.
      netPath = netPath.substring(0, netPath.length() - 1);
    }
    CMObjectPath path =
        new CMObjectPath(translatePathFromNet(netPath));
    // Any extension means the name contains a dot, which publications may not have, so the request
    // fails with 400.
    if (path.getExtension() != null) {
      throw new WebDavException(HttpServletResponse.SC_BAD_REQUEST,
          "Publication name must not contain dot." + path);
    }
    try {
      CMWebDavObjectAccessor accessor =
          new CMWebDavObjectAccessor(getCmConfig(), getCmClient());
      List objects = accessor.fetchProperties(path.getPath(), 0);
      // A non-null fetch means an object already occupies the path, and the request fails with 409
      // instead of creating a duplicate.
      if (objects != null) {
        throw new WebDavException(HttpServletResponse.SC_CONFLICT,
            "Object already exists: " + path);
      }
      accessor.create(path.getParent(), path.getName(),
          CMWebDavServlet.getDefaultPublicationClass());
      _log.debug("Publication created: " + path);
    } catch (LocalizableException e) {
      _log.debug("Could not create publication: " + path);
      // Creation failures reported by the repository become a 500 that carries the original
      // exception.
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          e);
    }
  }
}
