/*
 * Serves a single preview as a Document. The preview request is executed lazily once, and the
 * result is kept for the timestamp, MIME type and content accessors. HTML previewed for a page is
 * parsed through a Converter that also sets the browse manager's selection, and the rewritten HTML
 * is returned. Everything else is passed through as the raw stream. OIF, parse and configuration
 * failures are all reported as IOException.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.libs.fileutil.ReaderInputStream;
import com.belbelio.libs.htmlparser.Callback;
import com.belbelio.libs.htmlparser.CallbackParser;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMPreview;
import com.belbelio.libs.page.Page;
import com.belbelio.pm.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.activation.FileTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PreviewDocument implements Document {
    private static Log _log = LogFactory.getLog(PreviewDocument.class);

    private final PreviewRequest _request;
    private final String _contextPath;
    private final PreviewConfig _config;
    private final String _inputEncoding;
    /**
     * Null until the first getPreview call; after that every accessor reuses it.
     */
    private CMPreview _preview;

    PreviewDocument(
            PreviewRequest request,
            String contextPath,
            PreviewConfig config,
            String inputEncoding)
    {
        _request = request;
        _contextPath = contextPath;
        _config = config;
        _inputEncoding = inputEncoding;
    }

    /**
     * Runs the request with the context path plus the preview prefix as its base, e.g. "/ctx" +
     * "/NPS/preview/b_1". An OifException is reported with the request path, and a config error
     * with its own message.
     */
    private CMPreview getPreview() throws IOException {
        if (_preview == null) {
            try {
                _preview = _request.execute(new StringBuffer()
                        .append(_contextPath).append(_config.getPreviewPrefix())
                        .toString());
            } catch (OifException e) {
                throw new IOException(new StringBuffer()
                        .append("Cannot fetch preview: ")
                        .append(_request.getPath())
                        .toString());
            } catch (PreviewConfigException e) {
                throw new IOException(new StringBuffer()
                        .append("Error in dynamic preview config: ")
                        .append(e.getMessage())
                        .toString());
            }
        }
        return _preview;
    }

    public long getLastModified() throws IOException {
        return getPreview().getCreationTime();
    }

    /**
     * HTML is re-encoded from the rewritten text in the input encoding. Each call parses the
     * preview again and resets the selection.
     */
    public InputStream getInputStream() throws IOException {
        if (processHtml()) {
            return new ReaderInputStream(getHtmlReader(), _inputEncoding);
        } else {
            _log.debug("returning non HTML preview");
            return getPreview().getInputStream();
        }
    }
    
    private Reader getHtmlReader() throws IOException {
    	_log.debug("processing HTML preview");

        try {
            return processHtmlPreview();
        } catch (ParseException e) {
            throw new IOException(new StringBuffer()
                    .append("Cannot parse content: ")
                    .append(e.getMessage())
                    .toString());
        } catch (OifException e) {
            throw new IOException(new StringBuffer()
                    .append("Cannot fetch content: ")
                    .append(e.getMessage())
                    .toString());
        }
    }
    
    /**
     * Non-HTML previews are decoded with the same input encoding used for reading the source.
     */
    public Reader getReader() throws IOException {
    	if (processHtml()) {
        	return getHtmlReader();
        } else {
            return new InputStreamReader(getInputStream(), _inputEncoding);
        }
    }

    /**
     * The visible path is lowercased so that, for example, "Index.HTML" is looked up by the
     * default type map as "index.html".
     */
    public String getMimeType() throws IOException {
        return FileTypeMap.getDefaultFileTypeMap()
                .getContentType(getPreview().getVisiblePath().toLowerCase());
    }

    private boolean processHtml() {
        try {
            // processHtmlPreview() changes the browse manager's selection, so only
            // HTML documents previewed for a page are processed.
            return _request.isHtml() && _config.getPage() != null;
        } catch (OifException e) {
            // When the MIME check fails, the preview is served raw instead of failing the request.
            _log.warn("Cannot determine mime type", e);
            return false;
        }
    }

    private Reader processHtmlPreview()
            throws IOException, ParseException, OifException
    {
    	Page page = _config.getPage();
        BrowseManager manager = PreviewConfig.getBrowseManager(page);
        CMObjectHandle handle = _request.getObjectHandle();

        // The selection is set before parsing, so the manager already points at this object when
        // the Converter uses it.
        BrowseUtil.setSelection(manager, handle);
        URI selfURI = page.getUri(null);
        StringWriter writer = new StringWriter();
        Callback converter = new Converter(
                writer,
                _request.getContentHandle().getContentId(),
                manager,
                selfURI,
                handle.getObjectId());

        // The whole converted document is held in a StringWriter and returned as a StringReader
        // once parsing ends.
        InputStreamReader reader = new InputStreamReader(getPreview().getInputStream(), _inputEncoding);
        CallbackParser parser = new CallbackParser(reader);
        parser.setCallback(converter);

        parser.parse();
        return new StringReader(writer.toString());
    }

}
