/*
 * Serves the rendered export of a content object over HTTP under the /export/ prefix. The static
 * URL builders compose paths of the form /export/<template>/<mode><path>, and doGet reverses that.
 * BlobberRequest splits the servlet path info into template name, numeric mode and object path,
 * fetchPreview asks the session user's object manager for the preview, and doGet streams the
 * preview's bytes with its MIME type. A missing object becomes a 404, while other object-interface
 * failures are logged and rethrown as ServletException.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMPreview;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportBlobber extends HttpServlet {

    /**
     * Parses the request path info once per request; the three values do not change after
     * construction.
     */
    private static class BlobberRequest {

        private String _templateName;
        private int _mode;
        private String _path;

        public BlobberRequest(String pathInfo) {
            // Takes the first two segments as template name and mode; the third element holds the
            // object path that follows them.
            String[] elements = PathUtils.extractPrefixElements(pathInfo, 2);
            _templateName = elements[0];
            // The mode segment must be a decimal integer, otherwise Integer.parseInt throws
            // NumberFormatException, which neither catch in fetchPreview handles.
            _mode = Integer.parseInt(elements[1]);
            _path = PathUtils.removeExtension(elements[2]);
        }

        public String getTemplateName() {
            return _templateName;
        }

        public int getMode() {
            return _mode;
        }

        public String getPath() {
            return _path;
        }

    }

    private static final long serialVersionUID = 1L;
    private static final String REQUEST_URI = "/export/";
    /**
     * Fixed configuration shared by every URL built through getEditorResourceUrl.
     */
    private static final ViewConfig EDITOR_VIEW_CONFIG = new ViewConfig(true, true, "mastertemplate");
    private final Log _log = LogFactory.getLog(getClass());


    public static final String getEditorResourceUrl(String path) {
        return getServletUrl(path, EDITOR_VIEW_CONFIG);
    }

    /**
     * Builds the inverse of BlobberRequest's parsing: template name, a slash, the mode, then the
     * path. The path should start with a slash so it stays apart from the mode digits; for
     * example, template mastertemplate, mode 2 and path /docs/a give
     * /export/mastertemplate/2/docs/a before SystemInfo.getNpsUri wraps it.
     */
    public static final String getServletUrl(String path, ViewConfig viewConfig) {
        return SystemInfo.getNpsUri(new StringBuffer()
                .append(REQUEST_URI)
                .append(viewConfig.getTemplateName())
                .append('/')
                .append(viewConfig.getMode())
                .append(path)
                .toString());
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
        _log.debug("Export: " + req.getPathInfo());

        CMPreview preview = fetchPreview(req);
        if (preview == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            String mimeType = preview.getMimeType();
            _log.debug("Result: " + mimeType);
            res.setContentType(mimeType);
            // Only text types get an explicit charset, taken from the system export setting, and
            // other types are sent without one.
            if (mimeType.startsWith("text/")) {
                res.setCharacterEncoding(SystemInfo.getInstance().getExportCharset());
            }
            IOUtils.copy(preview.getInputStream(), res.getOutputStream());
        }
    }

    private CMPreview fetchPreview(HttpServletRequest req) throws ServletException {
        try {
            BlobberRequest request = new BlobberRequest(req.getPathInfo());
            UserInfo userInfo = SessionData.getInstance().getUserInfo();
            CMObjectManager manager = userInfo.getObjectManager();
            return manager.fetchPreview(
                    request.getPath(),
                    request.getTemplateName(),
                    request.getMode(),
                    "",
                    "",
                    userInfo == null ? null : userInfo.getLogin());
        } catch (DoesNotExistException e) {
            // A missing object is reported as null so that doGet answers 404 instead of failing.
            return null;
        } catch (OifException e) {
            // Any other object-interface failure is logged and reaches the container as a
            // ServletException.
            _log.error("Cannot fetch export", e);
            throw new ServletException(e);
        }
    }

}
