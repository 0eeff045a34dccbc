/*
 * Moves attribute values between the browser and the CM over the XML API. Each request names a
 * Data entry, and the id taken from the path info is used to look that entry up in SessionData.
 * GET copies the entry's value into the response, and POST uploads the request body into it.
 * Whether the text or the binary path is taken depends on the Streamable subtype. For ticket-based
 * Data that subtype is chosen by whether the MIME type starts with "text/". Failures are stored on
 * the Data via setException instead of being thrown. After a POST the entry is removed from
 * SessionData and threads waiting on it are notified.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.fileutil.ReaderInputStream;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.Streamable;
import com.belbelio.libs.oif.cm.StreamableBinary;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamingServlet extends HttpServlet {
    
    private static final long serialVersionUID = 904643579731859617L;

    /**
     * Default servlet path used by the public getUrl.
     */
    private static final String PATH = "/NPS/streaming";

    /**
     * Streams binary content through XML API tickets. A null ticket id means there is no content
     * yet, so download returns an empty stream. An upload replaces the ticket with the one the
     * client returns, so getTicketId afterwards reports the new id.
     */
    static class BinaryStreamingImpl implements StreamableBinary {

        private final XMLAPIClient _client;
        
        private StreamingTicket _ticket;
        
        BinaryStreamingImpl(XMLAPIClient client, String ticketId) {
            _client = client;
            _ticket = ticketId == null ? null : new StreamingTicket(ticketId);
        }
        
        public String getTicketId() {
            return _ticket == null ? null : _ticket.getId();
        }

        public InputStream downloadValue() throws IOException {
            if(_ticket == null) {
                return new ByteArrayInputStream(new byte[0]);
            }
            _log.debug("download binary " + _ticket);
            return _client.downloadStream(_ticket);
        }

        public void uploadValue(InputStream stream) throws IOException {
            _ticket = _client.uploadTicket(stream, null);
            _log.debug("uploaded binary " + _ticket);
        }
        
    }

    /**
     * Text counterpart of BinaryStreamingImpl; it works with Readers and has the same null-ticket
     * and ticket-replacement rules.
     */
    static class TextStreamingImpl implements StreamableText {

        private final XMLAPIClient _client;
        
        private StreamingTicket _ticket;
        
        TextStreamingImpl(XMLAPIClient client, String ticketId) {
            _client = client;
            _ticket = ticketId == null ? null : new StreamingTicket(ticketId);
        }
        
        public String getTicketId() {
            return _ticket == null ? null : _ticket.getId();
        }

        public Reader downloadValue() throws IOException {
            if(_ticket == null) {
                return new StringReader("");
            }
            _log.debug("download text " + _ticket);
            return _client.downloadReader(_ticket);
        }

        public void uploadValue(Reader reader) throws IOException {
            // The text is encoded as UTF-8 bytes and sent with a content type naming the same
            // charset, so both sides agree on the encoding.
            _ticket = _client.uploadTicket(new ReaderInputStream(reader, "UTF-8"),
                                           "text/plain; charset=UTF-8");
            _log.debug("uploaded text " + _ticket);
        }
        
    }
    
    /**
     * Build a streaming url for the identifier.
     */
    public static String getUrl(final RequestContext context, final String id) {
        return getUrl(context, id, PATH);
    }

    /**
     * Example: path "/NPS/streaming", id "42" and session "S1" give the context URI of the path
     * followed by "/42;jsessionid=S1". The jsessionid part is the servlet URL-rewriting form,
     * which ties the request to the session even without a session cookie.
     */
    protected static String getUrl(final RequestContext context, final String id,
            final String path) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Util.getRawContextUri(path, null));
        buffer.append("/");
        buffer.append(id);
        buffer.append(";jsessionid=");
        // getSession() creates a session if the request has none, so a session id is always
        // appended.
        buffer.append(context.getRequest().getSession().getId());
        return buffer.toString();
    }

    /**
     * This class contains the data describing needed for a file download or file upload
     */
    public static class Data {

        private final String _id;

        private final Streamable _value;

        private final String _mimeType;

        private final String _path;

        private final String _contentType;

        /**
         * Null until doGet or doPost records a download or upload failure.
         */
        private Exception _exception = null;

        /**
         * The attribute value must implement Streamable, or the cast fails. For an attribute named
         * "blob", MIME type, type and path come from its content. Any other attribute is served as
         * HTML, and its path is built from its name, e.g. "body" gives "body.html".
         */
        public Data(CMAttributeValue value) throws OifException {
            _id = BrowseUtil.getUniqueId();
            _value = (Streamable)value;
            if (value.getName().equals("blob")) {
                _mimeType = value.getContent().getMimeType();
                _contentType = value.getContent().getType();
                _path = value.getContent().getVisiblePath();
            }
            else {
                _mimeType = "text/html";
                _contentType = "html";
                _path = value.getContent().getVisiblePath(value.getName() + "." + _contentType);
            }
        }

        /**
         * The MIME type picks the implementation and must not be null. "text/plain" gives
         * TextStreamingImpl, while "image/png" gives BinaryStreamingImpl. A null ticketId yields
         * empty content on download.
         */
        public Data(XMLAPIClient client, String ticketId, String contentType, String mimeType,
                String path) {
            _id = BrowseUtil.getUniqueId();
            _value = mimeType.startsWith("text/") ? (Streamable)new TextStreamingImpl(client, ticketId)
                    : (Streamable)new BinaryStreamingImpl(client, ticketId);
            _mimeType = mimeType;
            _contentType = contentType;
            _path = path;
        }

        public String getId() {
            return _id;
        }

        public String getMimeType() {
            return _mimeType;
        }

        public String getContentType() {
            return _contentType;
        }

        public String getPath() {
            return _path;
        }

        public Streamable getValue() {
            return _value;
        }

        void setException(Exception e) {
            _exception = e;
        }
        
        public Exception getException() {
            return _exception;
        }
        
        public String toString() {
            return _id + ": " + _mimeType + "(" + _path + ")";
        }

    } //Data

    /**
     * Also used by the nested streaming classes.
     */
    protected static final Log _log = LogFactory.getLog(StreamingServlet.class);

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        Data data = getData(request);
        _log.info("Get " + data.getId());
        Streamable value = data.getValue();
        if (value instanceof StreamableBinary) {
            response.setContentType(data.getMimeType());
            OutputStream out = response.getOutputStream();
            StreamableBinary streamableValue = (StreamableBinary)value;
            InputStream in;
            try {
                in = streamableValue.downloadValue();
            }
            catch (IOException e) {
                _log.error("error downloading " + data, e);
                data.setException(e);
                return;
                
            }
            try {
                IOUtils.copy(in, out);
            }
            finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            response.setContentType(data.getMimeType() + ";charset=UTF-8");
            Writer out = response.getWriter();
            StreamableText streamableValue = (StreamableText)value;
            Reader in;
            try {
                in = streamableValue.downloadValue();
            }
            catch (IOException e) {
                _log.error("error downloading " + data, e);
                data.setException(e);
                return;
            }
            try {
                IOUtils.copy(in, out);
            }
            finally {
                IOUtils.closeQuietly(in);
            }
        }
        
        _log.debug("Downloaded: " + data);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {

        Data data = getData(request);
        _log.info("Post " + data.getId());
        // make sure that only one request for that data is processed at the same time
        synchronized (data) {
            Streamable value = data.getValue();
            try {
                if (value instanceof StreamableBinary) {
                    InputStream in = request.getInputStream();
                    StreamableBinary streamableValue = (StreamableBinary)value;
                    streamableValue.uploadValue(in);
                }
                else {
                    Reader reader = getReader(request);
                    StreamableText streamableValue = (StreamableText)value;
                    streamableValue.uploadValue(reader);
                }
                _log.debug("Uploaded: " + data);
            }
            catch (Exception e) {
                _log.error("Error uploading: " + data, e);
                data.setException(e);
            }
            finally {
                // Runs in finally, so the entry leaves SessionData whether or not the upload
                // succeeded. A later request with the same id then fails in getData. notifyAll
                // needs the monitor, which the enclosing synchronized block holds.
                SessionData.getInstance().remove(data.getId());
                _log.debug("Notify removed data: " + data.getId());
                data.notifyAll();
            }
        }
    }

    /**
     * Protected so subclasses can supply the reader; the request reader is wrapped in a buffer.
     */
    protected Reader getReader(HttpServletRequest request) throws IOException {
        return new BufferedReader(request.getReader());
    }

    /**
     * A missing entry is logged at fatal level and turned into a ServletException instead of
     * returning null.
     */
    protected Data getData(final HttpServletRequest request) throws ServletException {
        Data data = (Data)SessionData.getInstance().get(getDataId(request));
        if (data == null) {
            ServletException e = new ServletException("The data object is missing in the session.");
            _log.fatal(e);
            throw e;
        }
        return data;
    }

    private String getDataId(final HttpServletRequest request) throws ServletException {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            ServletException e = new ServletException("The pathinfo is missing in request.");
            _log.fatal(e);
            throw e;
        }
        // Path info starts with "/", so "/42" yields the id "42".
        return pathInfo.substring(1);
    }

}
