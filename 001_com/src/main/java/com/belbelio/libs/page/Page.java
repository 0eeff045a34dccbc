package com.belbelio.libs.page;

import com.belbelio.cm.htmlgui.HelpProcessingFilter;
import com.belbelio.libs.collection.ListUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Root container of a component tree, addressed by a full name such as "edit_1f". It counts its
 * renders so forms and links can carry a page count.
 */
public abstract class Page extends AbstractContainer {
    private static Log _log = LogFactory.getLog(Page.class);

    /**
     * Shared by all pages. getNextId is synchronized, so concurrently created pages get distinct
     * ids.
     */
    private static int _idCounter = 1;

    /** May be returned by {@link #getLastModification()} to indicate that the
     * page must never be cached by a user agent.
     */
    public static final int ALWAYS_MODIFIED = -1;
    /** May be returned by {@link #getLastModification()} to indicate that the
     * page must never be re-fetched by a user agent as it will never change.
     */
    public static final int NEVER_MODIFIED = -2;

    private static final DateFormat HTTP_DATE_TIME_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

    static {
        HTTP_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static synchronized int getNextId() {
        return _idCounter++;
    }

    private String _anchorName = DEFAULT_ANCHOR_NAME;

    private String _fullName;

    private int _renderCount;

    private boolean _wantsAnchor = false;

    /** Name of the action parameter. */
    public static final String ACTION = "action";

    /** Name of the context parameter. */
    public static final String CONTEXT =
        "thecontextanotherpageisincludedfrom";

    private static final String DEFAULT_ANCHOR_NAME = "x";

    private Page _topLevelPage;
    private final Set _innerPages;
    /** Name of the top level page parameter. */ 
    public static final String PAGE =
        "thepageanotherisincludedfrom";

    /** ID seperator name. */
    static final String ID_SEPARATOR = "_";

    /**
     * A new page is its own top level page and starts with render count 0. The full name is
     * assigned on first use.
     */
    protected Page(final String name) throws IllegalArgumentException {
        super (name);
        _renderCount = 0;
        _topLevelPage = this;
        _innerPages = new HashSet();
    }

    /**
     * Name, separator and hex id: "edit" with id 31 gives "edit_1f". Subclasses may return a fixed
     * name instead.
     */
    protected String computeFullName() {
        StringBuffer buffer = new StringBuffer(getName());
        buffer.append(ID_SEPARATOR);
        buffer.append(Integer.toHexString(getNextId()));
        return buffer.toString();
    }

    /**
     * Computed once and kept, so a page keeps its id for life; the id counter advances only on
     * this first call.
     */
    public final String getFullName() {
        if (_fullName == null) {
            _fullName = computeFullName();
        }
        return _fullName;
    }
    
    /**
     * Stores the inner page by full name, which assigns the inner page an id if it has none.
     */
    public final void addInnerPage(Page inner) {
        _innerPages.add(inner.getFullName());
    }
    
    public Set getInnerPageNames() {
        return Collections.unmodifiableSet(_innerPages);
    }

    /**
     * Returns an action URL.
     */
    final URI getActionUri(final LinkButton button, Map parameters) {
        final String action = this.getFullyQualifiedName(button);
        if (action == null) {
            throw new IllegalStateException("Action requested for unknown button: " + button);
        }

        // Copies the caller's map so adding ACTION leaves it unchanged. An existing "action" entry
        // is overwritten.
        if (parameters != null) {
            parameters = new HashMap(parameters);
            parameters.put(ACTION, action);
        }
        else {
            parameters = Collections.singletonMap(ACTION, action);
        }

        return getUri(parameters);
    }

    /**
     * @see javax.servlet.ServletResponse#setContentType
     */
    public String getContentType() {
        return "text/html;charset=UTF-8";
    }

    /**
     * Latest modification time of the page.
     * 
     * @return {@link #ALWAYS_MODIFIED}, {@link #NEVER_MODIFIED} or a
     *         modification time. Defaults to {@link #ALWAYS_MODIFIED}.
     */
    public long getLastModification() {
        return ALWAYS_MODIFIED;
    }

    /**
     * Gets the full name path of the given <code>Object</code> component. The
     * page name is skipped.
     * 
     * @return the full name path relative to this page
     */
    public final String getFullyQualifiedName(final Component o) {
        // The search starts at the page, so the first name is the page's own and is dropped:
        // [page, form, button] gives "form.button". A component outside the tree throws
        // InvalidComponentHierarchyException.
        final List names = searchForName(o);
        if (names == null) {
            throw new InvalidComponentHierarchyException(
                "The object '" + o
                    + "' is not registered in the component hierarchy of the"
                    + " page '" + getName() + "'. The current hierarchy is: "
                    + getChildren());
        }

        return ListUtils.join(names.subList(1, names.size()),
                              String.valueOf(Component.SEPARATOR));
    }

    /**
     * Returns the amount of page renders.
     */
    public final int getRenderCount() {
        return _renderCount;
    }

    /**
     * Page URI plus optional path info and the given parameters. The anchor is added only after
     * setWantsAnchor(true, ...).
     */
    public URI getUri(final Map params) {
        final String pathInfo = getPathInfo();

        StringBuffer sb = new StringBuffer();
        sb.append(PageServlet.getRawPageUri(getFullName()));

        if (pathInfo != null) {
            sb.append(pathInfo);
        }

        return
            Util.addToUri(
                sb.toString(),
                null,
                params,
                _wantsAnchor ? _anchorName : null
            );
    }

    /**
     * Returns {@link #getUri(Map)} encoded by the response, e.g. with the session id.
     */
    public URI getEncodedUri(final RequestContext ctx, final Map params) {
        return URI.create(ctx.getResponse().encodeURL(getUri(params).toString()));
    }

    /**
     * Returns additional path info.
     */
    protected String getPathInfo() {
        return null;
    }

    /**
     * Sets a page instance into a request specific state.
     */
    public void prepareForDispatching(final RequestContext ctx)
        throws IOException, PageException {
    }

    /**
     * Redirects the the user agent to the given uri.
     */
    public final void redirect(
        final RequestContext ctx,
        final URI uri
    ) throws IOException {
        final HttpServletResponse response = ctx.getResponse();
        // Lets the servlet container encode the URL, e.g. add a session id, before redirecting.
        final String encodedUri = response.encodeRedirectURL(uri.toString());
        _log.debug("Sending redirect from '" + ctx.getPage().getFullName() +
                   "' to '" + encodedUri + "'");
        ctx.sendRedirect(URI.create(encodedUri));
    }

    /**
     * Redirects to the current page iff needed.
     * 
     * This method simply returns without doing anything if the request was
     * already redirected, or if the current request has neither a query string
     * nor any parameters.
     */
    public final void refresh(final RequestContext ctx) throws IOException {
        if (ctx.isRedirectedAway()) {
            return;
        }
        if (ctx.getRequest().getQueryString() == null 
            && ctx.getParameters().isEmpty()) {
            
            _log.debug("Skipping refresh, URI=" 
                + ctx.getRequest().getRequestURI());
            
            return;
        }

        // Redirects to the bare page URI, without the action parameters, so reloading in the
        // browser does not repeat the action.
        final URI uri = getUri(null);
        _log.debug("Sending redirect to the current page '" + uri + "'.");
        ctx.sendRedirect(uri);
    }
    
    /**
     * Renders the page.
     */
    protected abstract void render(final RequestContext ctx, final HtmlWriter out)
            throws IOException, PageException;

    /**
     * Renders the page.
     */
    public final void render(final RequestContext ctx, final Writer out)
            throws IOException, PageException {
        // Incremented before rendering, so page counts written during this render equal the value
        // the next request is checked against.
        ++_renderCount;
        render(ctx, new HtmlWriter(out));
    }

    public final void renderAnchor(HtmlWriter out)
            throws IOException {
        // With a custom anchor, the default anchor is written as well, so URIs pointing at the
        // default name still land on the page.
        if (!DEFAULT_ANCHOR_NAME.equals(_anchorName)) {
            out.write("<a name='");
            out.write(DEFAULT_ANCHOR_NAME);
            out.write("'></a>");
        }
        out.write("<a name='");
        out.write(_anchorName);
        out.write("'></a>\n");
    }

    /**
     * Dispatches action parameters.
     */
    protected void dispatch(final RequestContext ctx)
        throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
        final RequestParameters requestParameters = ctx.getParameters();
        _log.debug("Dispatching parameters = " + requestParameters);

        // Without an action parameter, null is passed on, and the container ignores it.
        final String action =
                (String) requestParameters.get(Page.ACTION);
        
        dispatch(action, ctx);
    }

    protected final boolean getWantsAnchor() {
        return _wantsAnchor;
    }

    protected void init() throws IOException, ServletException {
    }

    protected void prepareForRendering(final RequestContext ctx)
        throws IOException, PageException {
    }
    
    /**
     * <i>Anchors</i> are positions on a web page rendered using an 'a' element
     * like in: <code>&lt;a name='name'&gt;&lt;/a&gt;</code>.
     * 
     * Sets whether the page URI points to an anchor and its name; a null name
     * selects the default anchor name.
     */
    public final void setWantsAnchor(
        final boolean wantsAnchor,
        final String anchorName
    ) {
        _wantsAnchor = wantsAnchor;
        _anchorName = anchorName == null ? DEFAULT_ANCHOR_NAME : anchorName;
    }

    public final Page getTopLevelPage() {
        return _topLevelPage;
    }

    public final void setTopLevelPage(final Page p) {
        if (p == null) {
            throw new IllegalArgumentException(
                "Null top level page is not allowed.");
        }
        
        // Also records this page among the inner pages of its new top level page.
        _topLevelPage = p;
        _topLevelPage.addInnerPage(this);
    }

    /**
     * Marks this page as the target page of the given request context.
     */
    public final void markAsTargetPage(final RequestContext ctx) {
        ctx.setTargetPage(this);
    }

    /**
     * True only when computeFullName returned the bare name, as AuxillaryPage does.
     */
    public final boolean isSessionSingleton() {
        return getFullName().equals(getName());
    }

    public String toString() {
        return getFullName() + super.toString();
    }

    /**
     * Returns the absolute online help URL for a given help key.
     * @param helpKey
     * @return Absolute URI
     */
    public static URI getOnlineHelpUrl(String helpKey) {
        return HelpProcessingFilter.getOnlineHelpUrl(helpKey);
    }

    /**
     * Returns the name used for online help. The default implementation strips
     * the count and separator from {@link #getFullName()}.
     */
    public String getOnlineHelpKey() {
        final String helpKey = getFullName();
        // Strips the id suffix: "edit_1f" becomes "edit".
        final int underScorePos = helpKey.lastIndexOf('_');

        // by default strip count
        if (underScorePos >= 0) {
        	return helpKey.substring(0, underScorePos);
        } else {
        	return helpKey;
        }
    }
    
    protected String getAnchorName() {
        return _anchorName;
    }
}
