/*
 * Handles a WebDAV PUT by storing the request body as the content of the CM object at the
 * requested path, creating that object first when none exists. requestReceived translates the path
 * and requires an extension, then fetches the object at depth 0. If nothing is found, it calls
 * createObject and fetches again. It rejects collections and extension mismatches, and makes sure
 * the current login holds the object in edit before writing the body and resolving the content's
 * references. An IOException or LocalizableException becomes a 500, and an empty property list
 * becomes a 409.
 */
package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavContentAccessor;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This listener handles the PUT method.
 */
public class CMPutListener
        extends CMMethodListener {

    /**
     * Called when a request is received which should be handled.
     *
     * @param theEvt
     *            The event wrapping an HttpServletRequest and HttpServletResponse
     * @throws WebDavException
     *             Will be thrown when an error occurs running this method.
     */
    public void requestReceived(WebDavMethodEvent theEvt)
            throws WebDavException {

        _log.debug("Handling event: " + theEvt);

        // Set only after createObject succeeds, so that the extension-match check below is skipped
        // for an object created by this same request.
        boolean objectCreated = false;

        try {

            XMLAPIClient cmClient = getCmClient();

            CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(
                    getCmConfig(), cmClient);

            String path = translatePathFromNet(theEvt.getResourcePath());

            CMObjectPath cmPath = new CMObjectPath(path);
            // The extension is needed twice: createObject uses it to choose the object class, and
            // setContent uses it as the content's format.
            if (cmPath.getExtension() == null) {
                throw new WebDavException(
                        HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                        "Path must contain extension: " + cmPath);
            }

            // Depth 0 fetches only the addressed object, and null means it does not exist. An
            // empty list instead makes get(0) throw IndexOutOfBoundsException, which the last
            // catch turns into 409.
            List properties = objectAccessor.fetchProperties(cmPath.getPath(), 0);
            if (properties == null) {
                createObject(theEvt, objectAccessor);
                objectCreated = true;
                // Fetched again so that cmObject describes the newly created object.
                properties = objectAccessor.fetchProperties(cmPath.getPath(), 0);
                _log.debug("Object created.");
            } else {
                _log.debug("Object exists.");
            }

            CMObject cmObject = (CMObject) properties.get(0);
            if (isPublicationAsRequested(cmPath.getPath(), cmObject)) {
                throw new WebDavException(
                        HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                        "Cannot set content for collection.");
            }
            // An existing object that has content must be addressed by its own visible path. For
            // example, a PUT to /style/abc.txt fails with 405 when the object's visible path is
            // /style/abc.css.
            if ((!objectCreated) && (cmObject.getContentId() != null)
                    && (!cmPath.getPath().equals(cmObject.getVisiblePath()))) {
                throw new WebDavException(
                        HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                        "Extension must match.");
            }

            // An object not in edit is put into edit under the "WebDAV" label. It is then fetched
            // again, because the content id read below must reflect that edit. An object edited by
            // a different login is taken over instead.
            if (!cmObject.isEdited()) {
                objectAccessor.edit(cmObject.getId(), "WebDAV");
                properties = objectAccessor.fetchProperties(cmPath.getPath(), 0);
                cmObject = (CMObject) properties.get(0);
            } else if (!cmClient.getLogin().equals(cmObject.getEditor())) {
                objectAccessor.take(cmObject.getId(), "WebDAV");
            }

            CMWebDavContentAccessor contentAccessor = new CMWebDavContentAccessor(getCmConfig(),
                    cmClient);
            String contentId = cmObject.getContentId();
            // Without a content id there is nothing to write the body into, so the request ends
            // with 409.
            if (contentId == null) {
                throw new WebDavException(HttpServletResponse.SC_CONFLICT,
                        "Content does not exist any more: " + cmPath);
            }
            contentAccessor.setContent(contentId,
                    cmPath.getExtension(),
                    theEvt.getRequest().getInputStream());
            // References are resolved only after the new content is stored, so they come from the
            // uploaded body.
            contentAccessor.resolveRefs(contentId);

            HttpServletResponse response = theEvt.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);

            _log.debug("Content set.");

        } catch (IOException ex) {
            throw new WebDavException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        } catch (LocalizableException ex) {
            throw new WebDavException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
            throw new WebDavException(HttpServletResponse.SC_CONFLICT,
                    "Object or content does not exist any more.");
        }

    }

    /**
     * Creates a new object.
     *
     * @param theEvt
     *            The event wrapping an HttpServletRequest and HttpServletResponse
     * @param theObjectAccessor
     *            The object accessor to use to create the object
     * @throws WebDavException
     *             Will be thrown when an error occurs running this method.
     */
    private void createObject(WebDavMethodEvent theEvt,
            CMWebDavObjectAccessor theObjectAccessor)
            throws WebDavException {

        CMObjectPath objectPath = new CMObjectPath(
                translatePathFromNet(theEvt.getResourcePath()));
        // Looks up the extension in the configured extension-to-class map, and an unmapped
        // extension yields null.
        String objClass = CMWebDavServlet.getObjectClass(objectPath
                .getExtension());
        if (objClass == null) {
            throw new WebDavException(
                    HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "There is not an object class defined for this filename "
                            + "extension.");
        }

        try {
            // Creates the object under the parent path, named after the path's last segment.
            theObjectAccessor.create(objectPath.getParent(), objectPath
                    .getName(), objClass);
        } catch (LocalizableException lex) {
            throw new WebDavException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, lex);
        }
    }

    private static Log _log = LogFactory.getLog(CMPutListener.class);

}
