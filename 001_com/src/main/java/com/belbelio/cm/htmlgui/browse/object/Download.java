/*
 * Serves an object's stored content as an HTTP attachment and builds the links that reach it.
 * getServletUrl, through getRequestPath, encodes an object identifier and a released-or-edited
 * flag as three path elements. doGet reads those elements back, asks the session's object manager
 * for a download map, and copies that map's blob to the response through getInputStream.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.util.PathUtils;
import com.belbelio.libs.xmlapi.StreamingTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Download extends HttpServlet {

    private static final long serialVersionUID = 1;
    private static final String REQUEST_URI = "/download/id/";
    private static final String MODE_PREFER_EDITED = "1";
    private static final String MODE_RELEASED_ONLY = "0";
    private final Log _log = LogFactory.getLog(getClass());

    /**
     * Builds the absolute link under the download prefix and rewraps any OifException from reading
     * the object as a ServletException.
     */
    public static final String getServletUrl(
            final CMObjectHandle objectHandle, final ViewConfig viewConfig
    ) throws ServletException {
        try {
            return SystemInfo.getNpsUri(REQUEST_URI + getRequestPath(objectHandle, viewConfig));
        } catch (OifException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Produces "identifier/flag/0", where the flag is MODE_PREFER_EDITED when the view config
     * prefers edited content for this object; for example, identifier 42 with edited content
     * preferred yields "42/1/0".
     */
    private static String getRequestPath(
            final CMObjectHandle objectHandle, final ViewConfig viewConfig
    ) throws OifException {
        // The mini object is fetched so that templates can be told apart when choosing the flag.
        CMMicroObject object = objectHandle.fetchMiniObject(true);

        StringBuffer path = new StringBuffer();

        path.append(objectHandle.getIdentifier());
        path.append("/");
        final boolean preferEdited = ViewConfig.preferEdited(
                viewConfig.getMode(), object.getType() == CMObjectType.TEMPLATE);
        path.append(preferEdited ? MODE_PREFER_EDITED : MODE_RELEASED_ONLY);
        path.append("/");
        // The third element is always MODE_RELEASED_ONLY; doGet requires it to be present but
        // never reads it.
        path.append(MODE_RELEASED_ONLY);


        return path.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        String requestPath = req.getPathInfo();
        _log.debug("Download: " + requestPath);
        final List<String> requestElements = PathUtils.getElementList(requestPath);
        // The request is rejected before the session or object manager is touched.
        if (requestElements.size() != 3) {
            throw new ServletException(
                    "Expected number of path components to be 3, got: "
                    + requestElements.size() + " (from: " + requestPath + ")");
        }
        String objId = requestElements.get(0);
        String mode = requestElements.get(1);

        UserInfo userInfo = SessionData.getInstance().getUserInfo();
        CMObjectManager manager = userInfo.getObjectManager();
        CMObjectHandle handle = manager.getObjectHandle(objId);

        Map<String, Object> download;
        try {
            // Only a mode equal to "0" passes true; for "42/1/0" the mode is "1", so the fetch
            // passes false.
            download = manager.fetchDownload(handle, MODE_RELEASED_ONLY.equals(mode));
        } catch (OifException e) {
            _log.error("Cannot fetch download", e);
            throw new ServletException(e);
        }

        // A null map means there is nothing to download, so the client gets a 404.
        if (download == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String mimeType = (String) download.get("mimeType");
        // For example, name "logo" and contentType "png" give "logo.png"; a missing entry shows up
        // as "null".
        String filename = download.get("name") + "." + download.get("contentType");

        InputStream stream = getInputStream(manager, download.get("blob"));

        res.setContentType(mimeType);
        String charset = (String) download.get("charset");
        // The encoding is set only when the download names a charset; otherwise the container's
        // default stays in place.
        if (charset != null) {
        	res.setCharacterEncoding(charset);
        }

        res.setHeader("Content-Disposition", "attachment; filename=" + filename);
        try {
            IOUtils.copy(stream, res.getOutputStream());
        } finally {
            stream.close();
        }
    }

    /**
     * Streaming tickets are read through the manager's client and strings are encoded as UTF-8;
     * any other value is cast to a byte array, which throws ClassCastException for other types.
     */
    private InputStream getInputStream(CMObjectManager manager, Object blobValue)
        throws IOException {
        InputStream stream;
        if (blobValue instanceof StreamingTicket) {
            final StreamingTicket ticket = (StreamingTicket) blobValue;
            stream = manager.getClient().downloadStream(ticket);
        } else {
            byte[] bytes;
            if (blobValue instanceof String) {
                bytes = ((String) blobValue).getBytes("UTF-8");
            } else {
                bytes = (byte[]) blobValue;
            }
            stream = new ByteArrayInputStream(bytes);
        }
        return stream;
    }

}
