/*
 * Turns a preview path into a Document for the preview filter. It parses the path into a
 * PreviewConfig, builds a PreviewRequest, and looks at the object's type. A publication requested
 * at its own path produces a DirectoryRequestException naming its content's file; anything else
 * becomes a PreviewDocument. Missing objects, missing content and other OIF failures become
 * DocumentNotFoundException.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.util.Path;
import com.belbelio.pm.DirectoryRequestException;
import com.belbelio.pm.Document;
import com.belbelio.pm.DocumentNotFoundException;
import com.belbelio.pm.DocumentSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewDocumentSource implements DocumentSource {
    private static Log _log = LogFactory.getLog(PreviewDocumentSource.class);

    private SystemInfo _systemInfo;


    /**
     * Must be set before getDocument or getInputEncoding is called, because both read it.
     */
    public void setSystemInfo(SystemInfo systemInfo) {
        _systemInfo = systemInfo;
    }

    public String getInputEncoding() {
        return _systemInfo.getExportCharset();
    }

    public Document getDocument(String path) throws DocumentNotFoundException {
        _log.debug("path: " + path);

        // This runs outside the try block, so an unknown page name propagates from here without
        // the logging below.
        PreviewConfig config = PreviewConfig.createFromPathInfo(path);
        try {
            PreviewRequest request = new PreviewRequest(config);

            CMMicroObject minimal = request.getObjectHandle().fetchMiniObject(true);
            // Only a publication whose own path equals the requested path counts as a directory
            // request; any other object is served as a document.
            if (    minimal.getType() == CMObjectType.PUBLICATION
                    && minimal.getPath().equals(config.getPath()))
            {
                Path file = new Path(request.getContentHandle().fetchContent().getVisiblePath());
                throw new DirectoryRequestException(path, file.getName());
            } else {
                return new PreviewDocument(
                        request,
                        _systemInfo.getContextPath(),
                        config,
                        getInputEncoding());
            }
        } catch (ObjectDoesNotExistException e) {
            _log.info("Document does not exist: " + config.getPath());
            throw new DocumentNotFoundException(config.getPath(), e);
        } catch (ContentDoesNotExistException e) {
            _log.info("Document has no content: " + config.getPath());
            throw new DocumentNotFoundException(config.getPath(), e);
        } catch (OifException e) {
            _log.error("Could not fetch preview of: " + config.getPath(), e);
            throw new DocumentNotFoundException(config.getPath(), e);
        } catch (RuntimeException e) {
            _log.error("Could process dynamic preview of: " + config.getPath(), e);
            throw e;
        }
    }

}
