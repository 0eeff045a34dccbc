/*
 * Carries out WebDAV DELETE against the content store. It loads the target at depth 0 and answers
 * 404 if it is missing. A publication is refused with 405 unless isPublicationAsRequested accepts
 * the request path. Otherwise it deletes the object by id and answers 200. A CM failure becomes
 * 403, and the cause is only logged.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Method listener for delete.
 *
 */
public class CMDeleteListener extends CMMethodListener {

  private static Log _log = LogFactory.getLog(CMDeleteListener.class);

  public void requestReceived(WebDavMethodEvent event) throws WebDavException {
    _log.debug("Handling event: " + event);

    XMLAPIClient client = getCmClient();
    CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(getCmConfig(), client);
    String path = translatePathFromNet(event.getResourcePath());

    List objects = objectAccessor.fetchProperties(path, 0);
    if (objects == null) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + path);
    }

    /*
     * We may only delete objects and publication
     * and only publications which are "by request" -
     * i.e. shown by way of extension.
     * */
    CMObject object = (CMObject) objects.get(0);
    if (object.isPublication() && !isPublicationAsRequested(path, object)) {
      throw new WebDavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Deletion of publication content not allowed.");
    }

    try {
      // Deletion goes by the object's id from the property fetch, not by path.
      objectAccessor.delete(object.getId());
    }
    catch (LocalizableException e){
      _log.debug("Deletion failed: " + e);
      // The cause is written only to the debug log; the client sees just "Deletion failed" with
      // 403.
      throw new WebDavException(HttpServletResponse.SC_FORBIDDEN, "Deletion failed");
    }
    HttpServletResponse response = event.getResponse();
    response.setStatus(HttpServletResponse.SC_OK);
    _log.debug("Object deleted: " + object);
  }

}
