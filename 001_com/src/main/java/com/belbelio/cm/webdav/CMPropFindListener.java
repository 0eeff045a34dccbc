package com.belbelio.cm.webdav;

import com.belbelio.cm.webdav.accessor.CMObject;
import com.belbelio.cm.webdav.accessor.CMWebDavObjectAccessor;
import com.belbelio.libs.webdav.server.MultistatusResponse;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.webdav.server.WebDavUtils;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This listener handles the PROPFIND method. An example for the response body
 * looks like this:<br>
 * &lt;multistatus xmlns="DAV:"&gt;<br>
 * &nbsp;&nbsp;&nbsp;&lt;response&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;href&gt;/webdav/style/&lt;/href&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;propstat&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;prop&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;displayname&gt;style&lt;/displayname&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;resourcetype&gt;&lt;collection/&gt;&lt;/resourcetype&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/prop&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;status&gt;HTTP/1.1 200 OK&lt;/status&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/propstat&gt;<br>
 * &nbsp;&nbsp;&nbsp;&lt;/response&gt;<br>
 * &lt;/multistatus&gt;
 */
public class CMPropFindListener
        extends CMMethodListener {

    /**
     * Called when a request is received which should be handled. Executes the
     * PROPFIND method.
     *
     * @param theEvt
     *            The event wrapping an HttpServletRequest and
     *            HttpServletResponse
     * @throws WebDavException
     *             Will be thrown when an error occurs running this method.
     */
    public void requestReceived(WebDavMethodEvent theEvt)
            throws WebDavException {

        // Only IOException is mapped below; any WebDavException thrown inside this block, such as
        // the 404 from computeResponse, reaches the caller unchanged.
        _log.debug("Handling event: " + theEvt);

        try {

            HttpServletRequest request = theEvt.getRequest();

            // Get servlet context path.
            String baseHref = request.getContextPath() + request.getServletPath();

            // Determine depth; anything other than 0 or 1 is treated as 1.
            String depthString = request.getHeader("Depth");
            // A request without a Depth header is treated like Depth: 1.
            int depth = 1;
            if (depthString != null) {
                try {
                    depth = Integer.parseInt(depthString);
                } catch (NumberFormatException ex) {
                    // A non-numeric value such as "infinity" is rejected with 400; it is not
                    // folded into 1.
                    throw new WebDavException(HttpServletResponse.SC_BAD_REQUEST,
                            "Cannot parse header Depth: " + depthString);
                }
            }
            // Numeric values such as 2 or -1 are clamped to 1, so only depth 0 or 1 is ever passed
            // to computeResponse.
            if ((depth != 0) && (depth != 1)) {
                depth = 1;
            }

            // Translate path.
            String path = translatePathFromNet(theEvt.getResourcePath());

            // Compute response.
            XMLAPIClient cmClient = getCmClient();
            MultistatusResponse response = computeResponse(cmClient, path, baseHref, depth);

            // Send response.
            _log.debug("Sending response " + response);
            response.write(theEvt.getResponse());

        } catch (IOException ex) {
            // Write failures while sending the multistatus body become a 500 carrying the I/O
            // message.
            throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    ex.getMessage());
        }

    }

    /**
     * Computes the PROPFIND response for the given path and depth.
     *
     * @param theCmClient
     *            The XML API client to use to talk to CM
     * @param thePath
     *            The path to create a response for
     * @param theBaseHref
     *            The base href to prepend
     * @param theDepth
     *            The depth to use
     * @return The PROPFIND response
     * @throws WebDavException
     *             Will be thrown when an error occurs running this method.
     * @throws IllegalArgumentException
     */
    private MultistatusResponse computeResponse(XMLAPIClient theCmClient,
            String thePath, String theBaseHref, int theDepth)
            throws WebDavException, IllegalArgumentException {

        // Get properties of addressed object.
        CMWebDavObjectAccessor objectAccessor = new CMWebDavObjectAccessor(getCmConfig(),
                theCmClient);
        // An empty resource path addresses the root, which is looked up in CM as "/".
        if ("".equals(thePath)) {
            thePath = "/";
        }
        // A null list means the object does not exist; otherwise the first entry is the addressed
        // object and any further entries are handled as its children.
        List properties = objectAccessor.fetchProperties(thePath, theDepth);

        // Initialize response.
        MultistatusResponse response = new MultistatusResponse();

        // Handle not existing object.
        if (properties == null) {
            throw new WebDavException(HttpServletResponse.SC_NOT_FOUND, "Entry not found: "
                    + thePath);
        }

        // Handle existing object.
        Iterator propertiesIt = properties.iterator();
        // A non-null but empty list is inconsistent data from CM, so it is reported as 500 rather
        // than 404.
        if (!propertiesIt.hasNext()) {
            throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Did not get any data from CM " + "where should be at least one entry.");
        }
        CMObject addressedObject = (CMObject) propertiesIt.next();
        if (isPublicationAsRequested(thePath, addressedObject)) {
            // Publication with trailing slash.
            // - Add publication.
            // - Add details of all children.
            if (theDepth > 0) {
                // The publication gets its own entry only when it has content, and that entry is
                // not marked as a collection, so it uses the visible path.
                if (addressedObject.getContentId() != null) {
                    // publication with default page
                    addResponseElement(response, addressedObject,
                            thePath, theBaseHref, false);
                }
                // Publications among the remaining entries are marked as collections; everything
                // else is listed as a file.
                while (propertiesIt.hasNext()) {
                    addressedObject = (CMObject) propertiesIt.next();
                    addResponseElement(response, addressedObject, thePath, theBaseHref,
                                       addressedObject.isPublication());
                }
            } else {
                // With Depth 0 the publication is reported once, as a collection, whether or not
                // it has content.
                addResponseElement(response, addressedObject, thePath, theBaseHref, true);
            }
        } else {
            // file or publication without trailing slash
            if (!thePath.equals(addressedObject.getVisiblePath())) {
                // For example, requesting abc.txt when the object's visible path ends in abc.css
                // gives 404 instead of answering for the other extension.
                throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
                        "Resource not found with this path '" + thePath
                        + "'. There is an object '"
                        + addressedObject.getVisiblePath()
                        + "' but its extension does not match the "
                        + "requested extension.");
            }
            // Only one entry is sent here, even for Depth 1.
            addResponseElement(response, addressedObject, thePath, theBaseHref, false);
        }

        return response;

    }

    /**
     * Adds a "response" node to the given MultistatusResponse.
     *
     * @param theResponse
     *            The response to add the node to
     * @param theObject
     *            The data to fill node with
     * @param theRequestedPath
     *            The requested path
     * @param theBaseHref
     *            The base href to prepend
     * @param theAddCollectionElement
     *            Wether to add a collection element
     */
    private void addResponseElement(MultistatusResponse theResponse,
            CMObject theObject, String theRequestedPath, String theBaseHref,
            boolean theAddCollectionElement) {

        // Create response node.
        Element responseNode = theResponse.createDavElement("response");
        theResponse.appendChild(responseNode);

        // Gather information.
        String displayname;
        String href;
        // Collections use the object's name and path; other entries use the visible path and its
        // last segment, so "/style/abc.css" is shown as "abc.css".
        if (theAddCollectionElement) {
            displayname = theObject.getName();
            href = theObject.getPath();
        } else {
            href = theObject.getVisiblePath();
            displayname = extractFileName(href);
        }
        // The base href is prepended before translation for the net, so "/webdav" + "/style/"
        // gives "/webdav/style/".
        href = theBaseHref + href;

        // Add elements.
        MultistatusResponse.addDavElement(responseNode, "href",
                translatePathForNet(href));
        Element propstatNode = MultistatusResponse.addDavElement(responseNode,
                "propstat");
        Element propNode = MultistatusResponse.addDavElement(propstatNode,
                "prop");
        MultistatusResponse.addDavElement(propNode, "displayname",
                displayname);
        // A length of -1 means none is known, and getcontentlength is then omitted entirely.
        if (theObject.getBlobLength() != -1) {
            MultistatusResponse.addDavElement(propNode, "getcontentlength",
                    Integer.toString(theObject.getBlobLength()));
        }
        XMLAPICalendar mTime = theObject.getLastModified();
        if (mTime != null) {
            Element getLastModifiedNode = MultistatusResponse.addDavElement(
                    propNode, "getlastmodified",
                    WebDavUtils.rfc1123Format(mTime.getDate()));
            // These attributes declare the extra prefix b and type the date value as an RFC 1123
            // string for clients that read b:dt.
            getLastModifiedNode.setAttribute(
                    "xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
            getLastModifiedNode.setAttribute(
                    "b:dt", "dateTime.rfc1123");
        }
        Element resourcetypeNode = MultistatusResponse.addDavElement(propNode,
                "resourcetype");
        // resourcetype is always written; it stays empty for non-collections.
        if (theAddCollectionElement) {
            MultistatusResponse.addDavElement(resourcetypeNode, "collection");
        }
        // Each response holds exactly one propstat, and its status is always 200.
        MultistatusResponse.addDavElement(propstatNode, "status", "HTTP/1.1 200 OK");

    }

    /**
     * Extract the file name from a full path.
     *
     * @param theFile
     *            The full file name
     * @return The file name without directory path
     */
    private String extractFileName(String theFile) {

        String result;

        // A path without a slash is returned whole; a trailing slash yields an empty name, so
        // "/a/b/" gives "".
        int fileStart = theFile.lastIndexOf('/');
        if (fileStart < 0) {
            result = theFile;
        } else {
            result = theFile.substring(fileStart + 1);
        }

        return result;

    }

    private static Log _log = LogFactory.getLog(CMPropFindListener.class);

}
