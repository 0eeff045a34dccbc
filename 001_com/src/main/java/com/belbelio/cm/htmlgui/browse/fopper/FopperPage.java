/*
 * Generates a PDF by posting source and stylesheet URLs to a remote service, then passes the
 * returned PDF stream into the inherited upload flow. entered() resolves the download URL and an
 * optional debug URL against the current request URL, and stores the XSL path and template name.
 * initForm() and renderOtherButtons() add a debug button only when a debug URL was given. On OK,
 * accept() posts the parameters from computeParams(); a 200 PDF response is kept open as
 * _pdfDownloadStream, which getInputStream() hands to the superclass until leave() closes it.
 * Subclasses choose the source object through getPdfSource().
 */
package com.belbelio.cm.htmlgui.browse.fopper;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.UnrecognizedCharsetException;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ExportBlobber;
import com.belbelio.cm.htmlgui.browse.upload.AbstractUploadPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpHelper;
import com.belbelio.libs.http.HttpResponse;
import com.belbelio.libs.http.ReleasingInputStream;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMLinkListValue;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.util.Util;
import com.belbelio.libs.util.XhtmlTitleAndBodyExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for pages providing pdf generation.
 *
 */
public abstract class FopperPage
extends AbstractUploadPage
{
    /**
     * Request parameter names under which computeParams() sends the stylesheet URL and the source
     * URL to the PDF service.
     */
    private static final String PARAM_XSL_URL = "xslUrl";
    private static final String PARAM_SRC_URL = "srcUrl";

    private static Log _log = LogFactory.getLog(FopperPage.class);

    /**
     * Name of the link-list attribute that leads from an object to the content the PDF is built
     * from; getPdfSourceAttrValue() reads it and UpdatePage checks object classes for it.
     */
    protected static final String LINK_ATTR_PDF_SOURCE = "pdfSource";

    /**
     * Shared key prefix for the localized error messages; the mime type key written out in
     * accept() also starts with it.
     */
    protected static final String ERROR_PREFIX = "fopperPage.error.";
    private static final String ERROR_INVALID_HTTP_STATUS = ERROR_PREFIX + "invalid_http_status";
    private static final String ERROR_NO_CONNECTION = ERROR_PREFIX + "no_connection";
    private static final String ERROR_MISSING_PDF_SOURCE = ERROR_PREFIX + "missing_pdf_source";

    private static final LocalizedString QUESTION_PAGE_SUBTITLE =
            new LocalizedMessage("fopperQuestionPage.subtitle", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Label of the debug button drawn by renderOtherButtons().
     */
    static protected final LocalizedString DEBUG = new LocalizedMessage("button_debug",
            "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * Absolute URL of the PDF service, resolved in entered() and used as the POST target in
     * accept().
     */
    private URI _baseURI;
    /**
     * Null unless the input data carried a debug URL; every debug-button step checks it before
     * doing anything.
     */
    private URI _debugURI;
    /**
     * Open PDF response body, held between a successful accept() and leave(); while it is
     * non-null, accept() sends no further request.
     */
    private InputStream _pdfDownloadStream;
    private String _xslPath;
    private String _pdfTemplateName;
    /**
     * One extractor serves every error response this page parses.
     */
    private XhtmlTitleAndBodyExtractor _extractor = new XhtmlTitleAndBodyExtractor();
    private SubmitButton _debugButton;


    public FopperPage(String templateId)
    throws TransformerConfigurationException, ParserConfigurationException,
            FactoryConfigurationError
    {
        // Only OK and Cancel are active at first; entered() adds OTHER_BUTTONS when a debug URL is
        // present.
        super(templateId, true, false, OK_BUTTON | CANCEL_BUTTON);
    }

    @Override
    protected void entered(RequestContext ctx, GuiSubpage.BasicInputData data)
    throws IOException, PageException
    {
        // The input data must be this class's InputData, or the cast fails.
        InputData id = (InputData) data;
        int activeButtons = OK_BUTTON | CANCEL_BUTTON;
        // Reset on every entry, so a debug URL from an earlier visit does not keep the button
        // alive.
        _debugURI = null;
        if (id._pdfDebugUrl != null) {
            activeButtons |= OTHER_BUTTONS;
            _debugURI = URI.create(ctx.getRequest().getRequestURL().toString()).resolve(id._pdfDebugUrl);
        }
        setButtons(activeButtons);
        super.entered(ctx, data);
        _baseURI = URI.create(ctx.getRequest().getRequestURL().toString()).resolve(id._pdfDownloadUrl);
        _xslPath = id._xslPath;
        _pdfTemplateName = id._pdfTemplateName;
        // Clearing the stream makes accept() fetch a fresh PDF for this visit.
        _pdfDownloadStream = null;
    }

    @Override
    protected void initForm() throws OifException, PageException {
        super.initForm();
        // The button exists only when entered() resolved a debug URL, matching the check in
        // renderOtherButtons().
        if (_debugURI != null) {
            _debugButton = new SubmitButton("debug");
            _debugButton.addSubmitButtonListener(new SubmitButtonListener() {
                public void buttonPressed(SubmitButtonEvent event)
                throws IOException, PageException {
                    handleDebugButton(event.getContext());
                }
            });
            getForm().addOrReplace(_debugButton);
        }
    }

    @Override
    protected void renderOtherButtons(RequestContext ctx, HtmlWriter out) throws IOException {
        if (_debugURI != null) {
            Html.renderButton(ctx, out, _debugButton,
                    DEBUG.get(ctx.getPreferredLocales()),
                    getOkButtonOnClickFunction(), getSubmitButtonParams());
        }
    }

    private void handleDebugButton(RequestContext ctx) throws IOException, PageException {
        try {
            URI debugURI = URI.create(_debugURI.toString().split("[?#]", 2)[0]
                    + "?" + Util.asQueryString(computeParams(ctx)));
            _log.debug("Debug: " + debugURI);
            ctx.sendRedirect(debugURI);
        } catch (OifException e) {
            _log.error("cannot fetch PDF source: " + e.getMessage());
            throw BrowseUtil.createPageException(ctx, e);
        } catch (InvalidPdfSourceAttrException e) {
            _log.error("invalid PDF source: " + e.getMessage());
            addError(new LocalizedMessage(
                    ERROR_MISSING_PDF_SOURCE, "com.belbelio.cm.htmlgui.browse.localizer",
                    new Object[] {LINK_ATTR_PDF_SOURCE}));
        }
    }

    @Override
    protected void accept(RequestContext ctx) throws PageException, IOException {
        // A PDF already fetched in this visit is reused rather than requested again.
        if (_pdfDownloadStream == null) {
            try {
                // POST with UTF-8 parameters, no cookies and an Accept-Language header derived
                // from the request locale.
                HttpResponse httpResponse = getHttpHelper(ctx.getRequest().getSession().getServletContext()).post(
                        _baseURI.toURL(), computeParams(ctx), "UTF-8", HttpHelper.NO_COOKIES, computeHeaders(ctx));
                // Only status 200 with a valid response counts as success; everything else goes to
                // the error branch below.
                if (httpResponse.getState() == HttpStatus.SC_OK && httpResponse.isValid()) {
                    String contentType = httpResponse.getContentType();
                    // A prefix test, so a type with parameters such as application/pdf;foo=bar is
                    // still accepted.
                    if (contentType != null && contentType.startsWith("application/pdf")) {
                        // The response stays open here; it is read through this stream and closed
                        // in leave().
                        _pdfDownloadStream = new ReleasingInputStream(httpResponse);
                    }
                    else {
                        _log.error("invalid mime type: " + contentType);
                        addError(new LocalizedMessage(
                                "fopperPage.error.invalid_mime_type", "com.belbelio.cm.htmlgui.browse.localizer",
                                new Object[] {contentType}));
                         // With the wrong type, the response is closed at once and the stream
                         // stays null.
                         httpResponse.close();
                    }
                }
                else {
                    _log.error("POST " + _baseURI + ": [" + httpResponse.getState() + "] " + httpResponse.getMessage());
                    // Defaults: the title is the status message and the body is empty, unless
                    // parsing below replaces them.
                    String title = httpResponse.getMessage();
                    String body = "";
                    if (httpResponse.isValid()) {
                        try {
                            // The list is matched exactly, so text/html;charset=utf-8 misses it
                            // and falls through to the text/ branch, where the whole raw text
                            // becomes the body.
                            final List EXPECTED_MIME_TYPES =
                                Arrays.asList(new String[] {"text/html", "application/xml", "text/xhtml", "application/xml+xhtml"});
                            if (EXPECTED_MIME_TYPES.contains(httpResponse.getContentType())) {
                                _extractor.parseXhtmlDocumentStream(httpResponse.getInputStream());
                                body = _extractor.getBodyAsString();
                                title = _extractor.getTitleAsString();
                            }
                            else if (httpResponse.getContentType().startsWith("text/")) {
                                body = IOUtils.toString(httpResponse.getReader());
                            }
                        } catch (Exception e) {
                            // Parse failures are only logged; the error is still reported with
                            // whatever title and body were set.
                            _log.error("Could not parse response", e);
                        } finally {
                            httpResponse.close();
                        }
                    }
                    // The title and body become the message arguments.
                    addError(new LocalizedMessage(
                            ERROR_INVALID_HTTP_STATUS, "com.belbelio.cm.htmlgui.browse.localizer", true,
                            new Object[] {title, body}));
                }
            }
            catch (InvalidPdfSourceAttrException e) {
                _log.error("invalid PDF source: " + e.getMessage());
                addError(new LocalizedMessage(
                        ERROR_MISSING_PDF_SOURCE, "com.belbelio.cm.htmlgui.browse.localizer",
                        new Object[] {LINK_ATTR_PDF_SOURCE}));
            }
            catch (HttpException e) {
                _log.error("HTTP error: " + e.getMessage());
                addError(new LocalizedMessage(
                        ERROR_NO_CONNECTION, "com.belbelio.cm.htmlgui.browse.localizer",
                        new Object[] {e.getLocalizedMessage()}));
            }
            catch (OifException e) {
                _log.error("cannot fetch PDF source: " + e.getMessage());
                throw BrowseUtil.createPageException(ctx, e);
            }
        }
        // Runs even after errors; getInputStream() gives it the stream held here, or null if the
        // fetch failed.
        super.accept(ctx);
    }

    private HttpHelper getHttpHelper(ServletContext servletContext) {
        // Obtains the helper from a client created through SystemInfo on each call.
        return SystemInfo.getInstance().createClient().getHttpHelper();
    }

    @Override
    protected void leave(RequestContext ctx, Object result, boolean parentFrameChanged)
    throws IOException, PageException
    {
        // Closing and nulling the stream releases the response and leaves the next visit to start
        // clean.
        if (_pdfDownloadStream != null) {
            _pdfDownloadStream.close();
            _pdfDownloadStream = null;
        }
        super.leave(ctx, result, parentFrameChanged);
    }


    // -- Implementation ------------------------------------------------------

    protected void deleteTemporaryFile() {
        // nothing
    }

    protected String getCharset() throws UnrecognizedCharsetException {
        return null;
    }

    /**
     * Upload content type reported to the superclass for the generated document.
     */
    protected String getUploadContentType() {
        return "pdf";
    }

    protected LocalizedString getQuestionPageTitle() {
        return getTitle();
    }

    protected LocalizedString getQuestionPageSubtitle(boolean objClassNeeded, boolean charsetNeeded) {
        return QUESTION_PAGE_SUBTITLE;
    }

    /**
     * Null before a successful fetch and after leave().
     */
    protected InputStream getInputStream(RequestContext ctx) {
        return _pdfDownloadStream;
    }


    // -- Extension hooks -----------------------------------------------------

    /**
     * Returns the object handle to be used as source for pdf generation.
     * @return
     *      content itself or content referenced
     */
    protected abstract CMObjectHandle getPdfSource()
            throws OifException, InvalidPdfSourceAttrException;

    @Override
    protected String getNewObjectName(ViewConfig viewConfig) {
        // The selection's name column plus _pdf, e.g. report gives report_pdf; a null name yields
        // null_pdf through string concatenation.
        return (String) getSelection(false).getPropertyValue(ColumnSpecification.NAME, null,
                viewConfig) + "_pdf";
    }


    // -- Helpers ---------------------------------------------------------------

    protected CMLinkListValue getPdfSourceAttrValue(CMContent content)
    throws InvalidPdfSourceAttrException {
        // Null content, a missing attribute or an attribute that is not a link list all lead to
        // InvalidPdfSourceAttrException.
        CMAttributeValue av =
                content != null ? content.getAttributeValue(LINK_ATTR_PDF_SOURCE) : null;
        if (av == null || !(av instanceof CMLinkListValue)) {
            throw new InvalidPdfSourceAttrException();
        }
        return (CMLinkListValue) av;
    }

    private String getExportPath(CMObjectHandle objectHandle)
    throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
        // Export path of the object, which computeParams() turns into the source URL.
        return objectHandle.fetchMiniObject().getExportPath(true);
    }

    private Map computeParams(RequestContext ctx) throws OifException, InvalidPdfSourceAttrException {
        Map params = new HashMap();
        HttpServletRequest request = ctx.getRequest();
        // A separate ViewConfig built from the page's one carries the PDF template name for the
        // export URLs.
        ViewConfig viewConfig = new ViewConfig(ViewConfig.getViewConfig(this));
        viewConfig.setTemplateName(_pdfTemplateName);
        // The source URL is the export servlet URL of getPdfSource()'s object, made absolute for
        // the service.
        String srcUrl = asExternalUrl(request, ExportBlobber.getServletUrl(
                getExportPath(getPdfSource()), viewConfig));
        // Each value is a String array, one element per parameter.
        params.put(PARAM_SRC_URL, new String[] {srcUrl});
        _log.debug("srcUrl: " + srcUrl);
        // With a null or empty XSL path, only srcUrl is sent.
        if (_xslPath != null && _xslPath.length() > 0) {
            String xslUrl = asExternalUrl(request,
                    ExportBlobber.getServletUrl(_xslPath, viewConfig));
            _log.debug("xslUrl: " + xslUrl);
            params.put(PARAM_XSL_URL, new String[] {xslUrl});
        }
        return params;
    }

    private static String asExternalUrl(HttpServletRequest request, String url) {
        StringBuffer sb = new StringBuffer();
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());
        sb.append(":");
        sb.append(request.getServerPort());
        sb.append(url);
        sb.append(";");
        sb.append("jsessionid");
        sb.append("=");
        sb.append(request.getSession().getId());
        return sb.toString();
    }

    private Map computeHeaders(RequestContext ctx) {
        Map headers = new HashMap();
        headers.put("Accept-Language", createAcceptLanguageHeader(ctx));
        return headers;
    }

    /**
     * The variant (if non-empty) comes first, then the language; the country is never sent, e.g.
     * en_US gives [en] and de_DE_x gives [x, de].
     */
    private String[] createAcceptLanguageHeader(RequestContext ctx) {
        Locale locale = ctx.getLocale();
        List acceptLanguageList = new ArrayList();
        String variant = locale.getVariant();
        if (variant != null  &&  variant.length()>0) {
            acceptLanguageList.add(variant);
        }
        acceptLanguageList.add(locale.getLanguage());
        return (String[]) acceptLanguageList.toArray(new String[acceptLanguageList.size()]);
    }


    // -- classes ---------------------------------------------------------------

    protected static class InputData extends AbstractUploadPage.Data {
        /**
         * The download URL is always resolved; a null debug URL turns the debug button off; a null
         * or empty XSL path leaves out xslUrl.
         */
        final String _pdfDownloadUrl;
        final String _pdfDebugUrl;
        final String _xslPath;
        final String _pdfTemplateName;

        public InputData(ViewManager viewManager, Node selectedNode,
                boolean cancelReloadsParent, boolean preserveSelectedNode,
                String pdfDownloadURL, String pdfDebugURL, String xslPath,
                String pdfTemplateName) {
            super(viewManager, selectedNode, cancelReloadsParent, preserveSelectedNode);
            _pdfDebugUrl = pdfDebugURL;
            _pdfDownloadUrl = pdfDownloadURL;
            _xslPath = xslPath;
            _pdfTemplateName = pdfTemplateName;
        }
    }
}
