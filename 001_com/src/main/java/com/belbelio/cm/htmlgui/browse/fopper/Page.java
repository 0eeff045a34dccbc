package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.UnrecognizedCharsetException;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeProperty;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.cm.htmlgui.browse.preview.PreviewServlet;
import com.belbelio.cm.htmlgui.browse.upload.AbstractUploadPage;
import com.belbelio.libs.http.HttpClient;
import com.belbelio.libs.http.NoConnectionException;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMLinkListValue;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.XhtmlTitleAndBodyExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for pages creating/updating PDF document objects.
 *
 */
public abstract class Page extends AbstractUploadPage {

    private static Log _log = LogFactory.getLog(Page.class);

    protected static final String LOCALIZER_BASE_NAME =
            "com.belbelio.cm.htmlgui.browse.fopper.localizer";
    protected static final String LINK_ATTR_PDF_SOURCE = "pdfSource";
    protected static final String ERROR_PREFIX = "fopperPage.error.";

    private static final String ERROR_INVALID_HTTP_STATUS =
            ERROR_PREFIX + "invalid_http_status";
    private static final String ERROR_NO_CONNECTION =
            ERROR_PREFIX + "no_connection";
    private static final String ERROR_MISSING_PDF_SOURCE =
            ERROR_PREFIX + "missing_pdf_source";
    private static final LocalizedString QUESTION_PAGE_SUBTITLE =
            new LocalizedMessage("fopperQuestionPage.subtitle", LOCALIZER_BASE_NAME);

    private HttpClient _client;
    private InputStream _pdfDownloadStream;
    private String _xslPath;
    private String _pdfTemplateName;
    private XhtmlTitleAndBodyExtractor _extractor =
        new XhtmlTitleAndBodyExtractor();

    public Page(String name)
        throws TransformerConfigurationException,
               ParserConfigurationException,
               FactoryConfigurationError {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON | CLOSE_BUTTON);
    }

    /**
     * Called when the page is displayed.
     *
     * pageResult: an {@link InputData} object containing information about
     *        where and how to get the pdf data.
     */
    @Override
    protected void entered(RequestContext context, GuiSubpage.BasicInputData theData)
            throws IOException, PageException {
        super.entered(context, theData);
        InputData data = (InputData) theData;
        if (_client ==null) {
            // The client is created only on the first entry and reused afterwards, so a different
            // download URL passed on a later entry is not used.
            _client = new HttpClient(new URL(data._pdfDownloadUrl), 0);
        }
        _xslPath = data._xslPath;
        _pdfTemplateName = data._pdfTemplateName;
        // Clearing the stream on every entry makes the next accept post a new conversion request.
        _pdfDownloadStream = null;
    }

    /**
     * Sends the HTTP POST request to the pdf conversion service.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void accept(RequestContext context) throws PageException, IOException {
        // The conversion request is posted only while no PDF stream is held. Once a download
        // succeeds, a repeated accept reuses that stream instead of converting again.
        if (_pdfDownloadStream == null) {
            try {
                _client.doPost(computeHeaders(context), computeParams(context));
                int status = _client.getResponseCode();
                if (status == HttpStatus.SC_OK) {
                    String contentType = _client.getResponseContentType();
                    // A null content type, or one that does not start with application/pdf, is an
                    // error. The prefix match still accepts values with parameters, such as
                    // "application/pdf; charset=...".
                    if (contentType != null && contentType.startsWith("application/pdf")) {
                        _pdfDownloadStream = _client.getResponseBodyAsStream();
                    } else {
                        addError(new LocalizedMessage(ERROR_PREFIX + "invalid_mime_type",
                                LOCALIZER_BASE_NAME,
                                new Object[] {contentType}));
                    }
                } else {
                    // These defaults are shown when the error body cannot be parsed. If only the
                    // title lookup fails, the parsed body is kept with the status text as the
                    // title.
                    String message = "";
                    String title = HttpStatus.getStatusText(status);
                    try {
                        _extractor.parseXhtmlDocumentStream(_client.getResponseBodyAsStream());
                        message = _extractor.getBodyAsString();
                        title = _extractor.getTitleAsString();
                    } catch (Exception e) {
                        _log.error("Could not parse response", e);
                    }
                    addError(new LocalizedMessage(ERROR_INVALID_HTTP_STATUS,
                            LOCALIZER_BASE_NAME, true, new Object[] {title, message}));
                }
            } catch (InvalidPdfSourceAttrException e) {
                addError(new LocalizedMessage(ERROR_MISSING_PDF_SOURCE,
                        LOCALIZER_BASE_NAME,
                        new Object[] {LINK_ATTR_PDF_SOURCE}));
            } catch (NoConnectionException e) {
                addError(new LocalizedMessage(ERROR_NO_CONNECTION, LOCALIZER_BASE_NAME,
                        new Object[] {e.getLocalizedMessage()}));
            } catch (HttpException e) {
                addError(new LocalizedMessage(ERROR_NO_CONNECTION, LOCALIZER_BASE_NAME,
                        new Object[] {e.getLocalizedMessage()}));
            } catch (OifException e) {
                throw BrowseUtil.createPageException(context, e);
            }

            // On any error the connection is released and the stream stays null, so the next
            // accept sends the request again.
            if (hasErrors()) {
                _client.releaseRequest();
            }
        }
        // The base class reads the PDF through getInputStream, which returns null whenever the
        // download failed.
        super.accept(context);
    }

    @Override
    protected void leave(RequestContext context, Object result, boolean reloadParentFrame)
            throws IOException, PageException {
        // The stream is closed before the request is released. releaseRequest runs
        // unconditionally, so entered must already have created the client.
        if (_pdfDownloadStream != null) {
            _pdfDownloadStream.close();
            _pdfDownloadStream = null;
        }
        // This runs on every leave, whether or not a download happened.
        _client.releaseRequest();
        super.leave(context, result, reloadParentFrame);
    }

    @Override
    protected boolean useTableForFields() {
        return false;
    }

    /**
     * The PDF is read straight from the HTTP response, so there is no temporary file to delete.
     */
    @Override
    protected void deleteTemporaryFile() {
    }

    @Override
    protected String getCharset() throws UnrecognizedCharsetException {
        // PDF data is binary, so no charset applies.
        return null;
    }

    @Override
    protected String getContentType() {
        return "pdf";
    }

    @Override
    protected LocalizedString getQuestionPageTitle() {
        return getTitle();
    }

    @Override
    protected LocalizedString getQuestionPageSubtitle(
            boolean askForObjClass, boolean askForCharset) {
        return QUESTION_PAGE_SUBTITLE;
    }

    @Override
    protected InputStream getInputStream(RequestContext context) {
        return _pdfDownloadStream;
    }

    /**
     * Returns the object handle of the object that will be transformed into a pdf object.
     * In case of page creation this returns the object that is selected.
     * In case of page update this returns the object that is linked from the selected object.
     */
    protected abstract CMObjectHandle getPdfSource()
            throws OifException, InvalidPdfSourceAttrException;

    /**
     * Returns the name of the object to be created.
     * {@inheritDoc}
     */
    @Override
    protected String getNewObjectName() {
        // For example, a selection named "report" yields "report_pdf". A null name gives
        // "null_pdf", because StringBuffer appends the text "null".
        return new StringBuffer().append((String) getSelection(false).getPropertyValue(
                NodeProperty.NAME, null)).append("_pdf").toString();
    }

    /**
     * Returns the container to be used for the new pdf object.
     * {@inheritDoc}
     */
    @Override
    protected ObjectNode getNewObjectParent() {
        ObjectNode parent = getSelection(false);
        // use the parent of the selection unless the selection is the root
        if (!(parent instanceof Rootpub) && parent.getParent() != null) {
            parent = (ObjectNode) parent.getParent();
        }
        return parent;
    }

    /**
     * Returns the <code>pdfSource</code> attribute value of the given content.
     * @throws InvalidPdfSourceAttrException
     */
    protected CMLinkListValue getPdfSourceAttrValue(CMContent content)
            throws InvalidPdfSourceAttrException {
        CMAttributeValue attrValue = null;

        if (content != null) {
            attrValue = content.getAttributeValue(LINK_ATTR_PDF_SOURCE);
        }

        // instanceof is already false for null, so missing content, a missing attribute and a
        // non-link-list value all throw.
        if (attrValue != null && attrValue instanceof CMLinkListValue) {
            return (CMLinkListValue) attrValue;
        } else {
            throw new InvalidPdfSourceAttrException();
        }
    }

    /**
     * Prepares the parameters to be send to the pdf conversion service.
     * This includes the session ID and the URL from which it
     * can download the content to be converted.
     *
     * This method depends on the Servlet API and URL rewriting not being disabled
     * in the web container.
     *
     * @return HashMap with parameters as key-value pairs.
     */
    private HashMap computeParams(RequestContext context) throws OifException,
            InvalidPdfSourceAttrException {
        HashMap params = new java.util.HashMap(1);
        HttpServletRequest request = context.getRequest();
        String documentRequestUrl = PreviewServlet.getPreviewUrl(context
                .getRequest(),_pdfTemplateName, getPdfSource(), true);
        // The service fetches this URL itself, so it must be absolute and carry the user's
        // session.
        params.put("srcUrl", asExternalUrl(request, documentRequestUrl));

        // An XSL URL is sent only for a non-empty path.
        if (_xslPath != null && _xslPath.length() > 0) {
            String xslRequestUrl =
                PreviewServlet.getPreviewUrl(context.getRequest(),
                    _pdfTemplateName, _xslPath, true);
            params.put("xslUrl", asExternalUrl(request, xslRequestUrl));
        }
        return params;
    }

    /**
     * Prepends the scheme, host and port and appends the session ID to the URI.
     */
    private static String asExternalUrl(HttpServletRequest request, String uri) {
        StringBuffer result = new StringBuffer();
        result.append(request.getScheme());
        result.append("://");
        result.append(request.getServerName());
        result.append(":");
        result.append(request.getServerPort());
        result.append(uri);
        result.append(";jsessionid=");
        // getSession() creates a session if none exists, so a session ID is always appended.
        result.append(request.getSession().getId());
        return result.toString();
    }

    /**
     * Prepares HTTP headers according to the given request context.
     * The returned map holds the accept-language header built from the locale.
     *
     * @return HashMap with headers as key-value pairs.
     */
    private HashMap computeHeaders (RequestContext context) {
        HashMap headers = new java.util.HashMap(1);
        Locale locale = context.getLocale();
        StringBuffer acceptLanguage = new StringBuffer();
        // Add locale variant, if any, to HTTP accept-language header.
        //     This is necessary to cover the required
        //     transfer of locales like "zh-hk" (Chinese).
        String variant = locale.getVariant();
        if (variant != null && variant.length() > 0) {
            acceptLanguage.append(variant).append(",");
        }
        acceptLanguage.append(locale.getLanguage());
        headers.put("Accept-Language", acceptLanguage.toString());
        return headers;
    }

    /**
     * Input data for the {@link Page}.
     */
    protected static class InputData extends GuiSubpage.BasicInputData {
        /**
         * These fields are package-private and are copied into the page on every entered call.
         */
        String _pdfDownloadUrl;
        String _xslPath;
        String _pdfTemplateName;

        public InputData(ViewManager manager, Node affectedNode,
                boolean cancelMustReloadParentFrame, String pdfDownloadUrl,
                String xslPath, String pdfTemplateName) {
            super(manager, affectedNode, cancelMustReloadParentFrame, null);
            _pdfDownloadUrl = pdfDownloadUrl;
            _xslPath = xslPath;
            _pdfTemplateName = pdfTemplateName;
        }
    }

}
