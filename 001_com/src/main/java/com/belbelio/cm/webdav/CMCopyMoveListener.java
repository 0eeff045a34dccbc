/*
 * Carries out WebDAV COPY and MOVE against the content store through an object accessor built on
 * the listener's CM client. requestReceived takes the source from the request path and the
 * destination from the event. It calls check, which loads the source and enforces publication and
 * extension rules before anything changes. It then calls either move, which re-parents and renames
 * the object in one set call, or copy, which refuses an existing destination. CM failures are
 * turned into WebDavException with status 403. Validation failures use 404, 405 or 409.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Method listener for copy and move.
 *
 */
public class CMCopyMoveListener extends CMMethodListener {

  private static Log _log = LogFactory.getLog(CMCopyMoveListener.class);

  public void requestReceived(WebDavMethodEvent event) throws WebDavException {
    _log.debug("Handling event: " + event);

    XMLAPIClient client = getCmClient();
    CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(getCmConfig(), client);
    CMObjectPath sourcePath = new CMObjectPath(translatePathFromNet(event.getResourcePath()));

    String destinationString = extractDestination(event);
    // A request without a destination is refused with 405 before the store is touched.
    if (destinationString == null) {
      throw new WebDavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Destination not given.");
    }
    CMObjectPath destinationPath = new CMObjectPath(destinationString);

    // Validation runs before either operation, so a rejected request leaves the store unchanged.
    CMObject sourceObject = check(objectAccessor, sourcePath, destinationPath);

    // Only MOVE, in any letter case, moves; every other method reaching this listener is handled
    // as a copy.
    if (event.getRequest().getMethod().equalsIgnoreCase("MOVE"))  {
      move(event, objectAccessor, sourcePath, sourceObject, destinationPath);
    }
    else {
      copy(event, objectAccessor, sourcePath, sourceObject, destinationPath);
    }

    // This runs after move or copy returns, so this 201 replaces the 200 they set.
    event.getResponse().setStatus(HttpServletResponse.SC_CREATED);
  }

  /**
   * Checks source and destination.
   * Runs some of the tests after a fetchProperties, so that
   * we can later work with the result.
   */
  private CMObject check(CMWebDavObjectAccessor objectAccessor,
      CMObjectPath source,
      CMObjectPath destination) throws WebDavException {

    // Depth 0 fetches only the object itself; null means it does not exist, otherwise element 0 is
    // the source.
    List objects = objectAccessor.fetchProperties(source.getPath(), 0);
    if (objects == null) {
      throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + source);
    }

    CMObject sourceObject = (CMObject) objects.get(0);
    if (sourceObject.isPublication()) {
      if (!isPublicationAsRequested(source.getPath(), sourceObject)) {
        throw new WebDavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "COPY/MOVE of publication content not allowed.");
      }

      // A publication's destination name must carry no extension, so "news" is accepted and
      // "news.txt" is refused.
      if (destination.getExtension() != null) {
        throw new WebDavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Destination name for publication must not contain extension.");
      }
    }
    else { // source is no publication.
      String sourceExtension = source.getExtension();
      String destinationExtension = destination.getExtension();
      // Both sides must have the same extension or both none: "a.txt" to "b.txt" passes, while
      // "a.txt" to "b", "a.txt" to "b.html" and "a" to "b.txt" are all refused.
      if (sourceExtension != null && !sourceExtension.equals(destinationExtension)
          || sourceExtension == null && destinationExtension != null) {
        throw new WebDavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Extensions of source and target do not match.");
      }
    }
    return sourceObject;
  }

  private void move(WebDavMethodEvent event,
      CMWebDavObjectAccessor objectAccessor,
      CMObjectPath sourcePath,
      CMObject sourceObject,
      CMObjectPath destinationPath) throws WebDavException {
    // The destination's parent is the target publication; a destination with no parent is placed
    // under the root "/".
    String destinationPubPath = destinationPath.getParent();
    if (destinationPubPath == null) {
      destinationPubPath = "/";
    }
    String destinationPubId = null;
    if (destinationPubPath != null) {
      destinationPubId = objectAccessor.fetchId(destinationPubPath);
      if (destinationPubId == null) {
        // A missing target publication gives 409, the usual WebDAV answer when the destination's
        // parent collection does not exist.
        throw new WebDavException(HttpServletResponse.SC_CONFLICT, "Destination publication does not exist: " + destinationPubPath);
      }
    }

    /* set new parent and new name in one call */
    try {
      // The parent id is set on every move, but the name only when it differs; moving /a/x to /b/x
      // sends just the new parent.
      Map settings = new HashMap(2);
      if (destinationPubId != null) {
        settings.put("parent", destinationPubId);
      }
      if (destinationPath.getName() != null) {
        if (!destinationPath.getName().equals(sourcePath.getName())) {
          settings.put("name", destinationPath.getName());
        }
      }
      if (!settings.isEmpty()) {
        objectAccessor.set(sourceObject.getId(), settings);
      }
    }
    catch (LocalizableException e){
      throw new WebDavException(HttpServletResponse.SC_FORBIDDEN, "Move failed: " + e);
    }
    HttpServletResponse response = event.getResponse();
    response.setStatus(HttpServletResponse.SC_OK);
    _log.debug("Object moved: " + sourcePath + " -> " + destinationPath);
  }

  private void copy(WebDavMethodEvent event,
      CMWebDavObjectAccessor objectAccessor,
      CMObjectPath sourcePath,
      CMObject sourceObject,
      CMObjectPath destinationPath) throws WebDavException {
    // Copy never overwrites; an existing destination is refused with 405.
    String destinationId = objectAccessor.fetchId(destinationPath.getPath());
    if (destinationId != null) {
      throw new WebDavException(
          HttpServletResponse.SC_METHOD_NOT_ALLOWED,
          "Destination object already exists: " + destinationPath);
    }

    try {
      objectAccessor.copy(sourceObject.getId(), destinationPath.getParent(), destinationPath.getName());
    }
    catch (LocalizableException e){
      throw new WebDavException(HttpServletResponse.SC_FORBIDDEN, "Copy failed: " + e);
    }
    HttpServletResponse response = event.getResponse();
    response.setStatus(HttpServletResponse.SC_OK);
    _log.debug("Object copied: " + sourcePath + " -> " + destinationPath);
  }

}
