package com.belbelio.libs.page;

import com.belbelio.libs.collection.ListUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the base class for all HTML pages used by the servlets.
 */
public abstract class AbstractPage extends AbstractContainer implements Page {
	private static Log _log = LogFactory.getLog(AbstractPage.class);

	/** 
	 * A value of lastModification indicating that a page is always modified.
	 * 
	 * @see #getLastModification() 
	 */
	public static final int ALWAYS_MODIFIED = -1;
	
	/** 
	 * A value of lastModification indicating that a page is never modified.
	 * 
	 * @see #getLastModification() 
	 */
	public static final int NEVER_MODIFIED = -2;

	/**
	 * A value of lastModification indicating that a page is never modified,
	 * but it will change of the _theme parameter is set.
	 */
	public static final int NEVER_MODIFIED_WITH_PARAM = -3;
	/**
	 * DEFAULT_ANCHOR_NAME is a compile-time constant, so its later declaration does not leave this
	 * field null.
	 */
	private String _anchorName = DEFAULT_ANCHOR_NAME;
	/**
	 * This stays null until setId or setFullName is called. getFullName, getUri,
	 * isSessionSingleton and getOnlineHelpKey all depend on it.
	 */
	private String _fullName;
	/**
	 * Increments on every render. Control.enforceSequence compares it with the "pc" request
	 * parameter.
	 */
	private int _renderCount = 0;
	/**
	 * While this is false, getUri appends no anchor, whatever _anchorName holds.
	 */
	private boolean _wantsAnchor = false;
	
	/** the name of the action URI parameter */
	public static final String ACTION = "action";
	public static final String CONTEXT = "thecontextanotherpageisincludedfrom";

	private static final String DEFAULT_ANCHOR_NAME = "x";
	
	/** Reference to the top level page. */
	private AbstractPage _topLevelPage = this;
	
	/** Names of pages contained in this page or below. */
	private final Set<String> _innerPages = new HashSet<String>();
	
	/** the name of the page parameter */
	public static final String PAGE = "thepageanotherisincludedfrom";
	
	/**
	 * Constructs a new page with the given name. The full name is constructed
	 * when prepending the name with the page id in <code>setId()</code>.
	 * 
	 * @param name the name of this page
	 * 
	 * @throws IllegalArgumentException for invalid names
	 * 
	 * @see AbstractPage#setId(long)
	 */
	protected AbstractPage(String name) 
	throws IllegalArgumentException {
		super(name);
	}
	
	/**
	 * Set the ID for this page object. Calculates the page's full name.
	 * 
	 * @param id page id
	 */
	void setId(long id) {
		// AuxillaryPage overrides this with a no-op and sets its full name itself.
		setFullName(PageManager.getFullName(getName(), id));
	}

	/**
	 * Set the full name. Is either called by <code>setId(long)</code> for a 
	 * standard page or by the sub-class.
	 * 
	 * @param fullName
	 * @see #setId(long)
	 */
	protected final void setFullName(String fullName) {
		_fullName = fullName;
	}

	/**
	 * Returns the full name of the page, which is name plus page ID, separated 
	 * by an (_) underscore.
	 * 
	 * @return this page's fully qualified name
	 */
	public final String getFullName() {
		return _fullName;
	}
	
	/**
	 * Add an inner page to the set of pages transitively contained in this
	 * page.
	 * 
	 * @param inner
	 */
	public final void addInnerPage(AbstractPage inner) {
		// The inner page's full name is stored, so it must be set first. Otherwise null is added.
		_innerPages.add(inner.getFullName());
	}
	
	/**
	 * A set including the names of all pages below this page in the hierarchy.
	 * 
	 * @return set of inner pages
	 */
	public Set<String> getInnerPageNames() {
		// This is a read-only view that reflects later additions.
		return Collections.unmodifiableSet(_innerPages);
	}
	
	/**
	 * Returns a URI without address and port containing the full relative 
	 * request information needed to initiate the given action.
	 * 
	 * @param button the button that should be initiated
	 * @param parameters URI parameters to be added
	 * 
	 * @see #getFullyQualifiedName(Component)
	 * @return encoded URI
	 */
	public final URI getActionUri(LinkButton button, Map<String, Object> parameters) {
		// The action is the button's qualified name below the page. getFullyQualifiedName throws
		// InvalidComponentHierarchyException if the button is not registered.
		String action = getFullyQualifiedName(button);
		if (action == null) {
			throw new IllegalStateException("Action requested for unknown button: " + button);
		}
		if (parameters != null) {
			// The caller's map is copied, so it is not modified. ACTION overrides any action entry
			// the caller supplied.
			parameters = new HashMap<String, Object>(parameters);
			parameters.put(ACTION, action);
		} 
		else
			parameters = Collections.singletonMap(ACTION, action);
		return getUri(parameters);
	}

	public String getContentType() {
		return "text/html; charset=UTF-8";
	}
	
	/**
	 * Returns when this page was last modified.
	 * 
	 * @return ALWAYS_MODIFIED if this page does not support caching
	 */
	public long getLastModification() {
		// ALWAYS_MODIFIED means this page is never served from a cache. Subclasses override this
		// to allow caching.
		return ALWAYS_MODIFIED;
	}
	
	/**
	 * Returns encoded fully qualified name for the given object.
	 * 
	 * @param o object to get the name from
	 * 
	 * @return the full qualified name for the given object
	 * @see #searchForName(Component)
	 */
	public final String getFullyQualifiedName(Component o) {
		// The path includes the page name. For ["page", "form", "ok"] the result is "form.ok",
		// which is what dispatch(String, RequestContext) splits again.
		List<String> names = searchForName(o);
		if (names == null) {
			throw new InvalidComponentHierarchyException("The object '" + o + "' is not registered " +
					"in the component hierarchy of the page '" + getName() + "'. The current hierarchy" +
					" is: " + getChildren());
		}
		// skip page name:
		return ListUtils.join(names.subList(1, names.size()), String.valueOf(Component.SEPARATOR));
	}
	
	/**
	 * Returns the number of times this page has been rendered so far. Can be
	 * used as indicator for the current parameters of the request.
	 *  
	 * @return render count for current request
	 * @see #render(RequestContext, Writer)
	 */
	public final int getRenderCount() {
		return _renderCount;
	}
	
	/**
	 * Returns self reference that keeps the page context. 
	 * HINT: The URI generated by this method returns simply to the base page. 
	 * In most cases, you don't want to use this URI but simply a href="".
	 * 
	 * @return URI referencing this form.
	 */
	public URI getUri(Map<String, ? extends Object> parameters) {
		// The URI consists of the raw page URI, then the optional path info, then the parameters
		// and then the optional anchor.
		String pathInfo = getPathInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(PageServlet.getRawPageUri(getFullName()));
		if (pathInfo != null)
			sb.append(pathInfo);
		// Only pages reporting NEVER_MODIFIED_WITH_PARAM get their parameters passed through
		// PageManager.addThemeChange.
		if (getLastModification() == NEVER_MODIFIED_WITH_PARAM)
			parameters = PageManager.addThemeChange(parameters);
		return Util.addToUri(sb.toString(), null, parameters, _wantsAnchor ? _anchorName : null);
	}
	
	/**
	 * Convenience method that returns an URI without parameters.
	 * 
	 * @see #getUri(Map)
	 */
	public URI getUri() {
		return getUri(Collections.<String, Object>emptyMap());
	}

	/**
	 * Returns the part of the path that is added to this page's execution URI.
	 * Is overridden by sub-classes.
	 * 
	 * @return <i>null</i> if this part of the URI is empty (the default)
	 * 
	 * @see #getUri()
	 * @see PageServlet
	 */
	protected String getPathInfo() {
		return null;
	}

	/**
	 * Prepares the dispatching process of a page. This method is called before
	 * the dispatching is started. It can be used to fetch objects from the
	 * persistence layer that are needed for the dispatching processs.
	 * 
	 * @param context context of the current request
	 * 
	 * @throws IOException Problems retrieving objects from persistence layer.
	 * @throws PageException general exception during rendering or dispatching for
	 * 		 the current page
	 */
	public void prepareForDispatching(RequestContext context) 
		throws IOException, PageException {
	}
	
	/**
	 * Redirects to another URI pointing to this page - effectively reloading the
	 * same page (with different parameters).
	 * 
	 * @param context context of the current request
	 * 
	 * @throws IOException on write problems throws only if no redirect was issued
	 * @see RequestContext#sendRedirect(URI)
	 */
	public final void refresh(RequestContext context)
		throws IOException {
		// A redirect issued earlier in this request takes precedence, so no second one is sent.
		if (context.isRedirectedAway()) return;
		// The refresh targets a URI without request parameters. Without this check, a request that
		// already has none would keep redirecting to itself.
		if (context.getRequest().getQueryString() == null && context.getParameters().isEmpty()) {
			// no parameters for this page available:
			// prevents indefinite loops...
			_log.debug("Skipping refresh, URI=" + context.getRequest().getRequestURI());
			return;
		}
		// All request parameters are dropped in the redirect target.
		URI encodedUri = getUri(Collections.<String, Object>emptyMap());
		_log.debug("Sending redirect to the current page '" + encodedUri + "'.");
		context.sendRedirect(encodedUri);
	}
	
	/**
	 * Renders this page into the specified writer, using the specified
	 * context.
	 * 
	 * @param context execution context
	 * @param out write target
	 * @see #render(RequestContext, Writer)
	 * @see #getRenderCount()
	 * 
	 * @throws IOException on write problems
	 */
	protected abstract void render(RequestContext context, HtmlWriter out) 
		throws IOException, PageException;

	/**
	 * Renders this page into the specified writer, using the specified
	 * context.
	 * 
	 * @param context execution context
	 * @param out write target
	 * @see #getRenderCount()
	 * 
	 * @throws IOException on write problems
	 */
	public final void render(RequestContext context, Writer out) 
		throws IOException, PageException {
		// The count is raised before rendering, so forms and links written now carry the new
		// value. Example: links rendered at count 2 carry pc=2, and a later request with pc=1 is
		// rejected as out of sequence.
		_renderCount++;
		render(context, new HtmlWriter(out));
	}

	/**
	 * Writes and HTML anchor tag with a give name. Prevents glitches not having the
	 * anchor namespace fixed within the execution context.
	 * 
	 * @param out writer
	 * 
	 * @throws IOException on write problems
	 */
	public final void renderAnchor(HtmlWriter out) 
		throws IOException {
		// With a custom anchor name, the default "x" anchor is still written, so links to either
		// name resolve.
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
	 * Submits the given parameters to the dispatching process in the contained forms
	 * and fires (link) button events. 
	 *
	 * @param context context of the current request
	 * 
	 * @see Form#dispatch(String, RequestContext)
	 */
	public void dispatch(RequestContext context)
		throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
		RequestParameters parameters = context.getParameters();
		// the request is parsed and data allocated to the form
		_log.debug("Dispatching parameters = " + parameters);
		// A missing action parameter gives null, and dispatch then does nothing.
		String action = (String) parameters.get(ACTION);
		dispatch(action, context);
	}
	
	/**
	 * Returns <i>true</i> if the user wants to represent his page
	 * with a GET anchor-reference rather than a simple GET request.
	 * 
	 * @return <i>true</i> if an anchor reference is used for representing the page
	 */
	protected final boolean getWantsAnchor() {
		return _wantsAnchor;
	}

	/**
	 * This method is called after the creation of a page and after its ID is set.
	 * Note, that it is only called once (for singleton pages) or once before 
	 * the rendering or dispatching process (for non-singleton pages). 
	 * 
	 * This allows to have instances that can already interact with the persistence
	 * layer in this method, eg. loading objects for the rendering or in the
	 * case of components with elements from some selection list added.
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void init() throws IOException, ServletException {
	}

	/**
	 * Prepares the rendering process of a page. This method is called before
	 * the rendering is started. It can be used to fetch objects from the
	 * persistence layer that are needed for the rendering processs.
	 * 
	 * @param context context of the current request
	 * 
	 * @throws IOException Problems retrieving objects from persistence layer.
	 * @throws PageException general exception during rendering or dispatching for
	 * 		 the current page
	 */
	public void prepareForRendering(RequestContext context) 
		throws IOException, PageException {
	}
	
	/**
	 * If used with an anchor specification, the specified name is used for
	 * the 'name' attribute instead of the default 'x'.
	 * 
	 * @param wantsAnchor true: anchors get rendered
	 * @param anchorName may be null
	 */
	public final void setWantsAnchor(boolean wantsAnchor, String anchorName) {
		_wantsAnchor = wantsAnchor;
		// Passing null restores the default name "x".
		_anchorName = anchorName == null ? DEFAULT_ANCHOR_NAME : anchorName;
	}
	
	/**
	 * This is the page used by the client to access this page. Often 
	 * sub-pages are not accessed directly, but rather from within the 
	 * context of another page. This method returns always a non-null
	 * value, which is this page, if not set with {@link #setTopLevelPage}
	 * explicitly.
	 * 
	 * @return top level page
	 */
	public final Page getTopLevelPage() {
		return _topLevelPage;
	}
	
	/**
	 * Sets the top level page. The associated page is notified of this subpage. 
	 * 
	 * @param topLevelPage must be non-null
	 * @throws IllegalArgumentException for null top level page
	 */
	public final void setTopLevelPage(final AbstractPage topLevelPage) {
		if (topLevelPage == null) {
			throw new IllegalArgumentException("Null top level page is not allowed.");
		}
		// The top-level page records this page's full name, so that name must already be set.
		_topLevelPage = topLevelPage;
		_topLevelPage.addInnerPage(this);
	}
	
	/**
	 * Flags this page as target page. This enables full evaluation of the
	 * request that includes the processing of the data sent by the forms.
	 * 
	 * @param context current context
	 */
	public final void markAsTargetPage(RequestContext context) {
		context.setTargetPage(this);
	}
	
	/**
	 * Returns true if this page represents a session-singleton, for which there 
	 * exists only one instance per session.
	 * 
	 * @return <i>true</i> if this page is one of a kind
	 */
	public final boolean isSessionSingleton() {
		// A page counts as a singleton exactly when its full name equals its plain name, as
		// AuxillaryPage arranges. If the full name is unset, this throws NullPointerException.
		return getFullName().equals(getName());
	}
	
	/**
	 * Returns the full name and the hierarchy, starting at this page.
	 * 
	 * @return string for debugging
	 * @see com.belbelio.libs.page.AbstractContainer#toString()
	 */
	@Override
	public String toString() {
		return getFullName() + super.toString();
	}
	
	/**
	 * Returns the key to the right entry in the help file. Per default,
	 * this is the page's full name without the suffix after the last underscore.
	 * 
	 * @return key for online-help file
	 */
	public String getOnlineHelpKey() {
		// Example: "edit_42" becomes "edit". A full name without an underscore is returned
		// unchanged.
		String helpKey = getFullName();
		// remove suffix to get the full word
		int underScorePos = helpKey.lastIndexOf('_');
		if (underScorePos >= 0) {
			helpKey = helpKey.substring(0, underScorePos);
		}
		return helpKey;
	}

	/**
	 * @return anchor name for this page
	 */
	protected String getAnchorName() {
		return _anchorName;
	}
}
