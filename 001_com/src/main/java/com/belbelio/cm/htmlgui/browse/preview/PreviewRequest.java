/*
 * Resolves a preview URL path to a content object and produces its preview, reusing session-bound
 * caches where it can. A constructor splits the path into the requested file path and the object
 * path, which has its extension removed, and it detects permission-preview names; the servlet
 * constructor also builds the config from the path info and keeps the request, response and link
 * prefix. execute tries, in order, the permission case, the session's PreviewCache, a
 * released-content fallback and the session's set of proxied include paths, and only then fetches
 * a new preview from the object manager. A fetched preview is then wrapped for proxying if its
 * extension is dynamic, cached whole if binary, or has only its included files cached if it is
 * text.
 */
package com.belbelio.cm.htmlgui.browse.preview;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.SessionDataFilter;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMObjectPermissions;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMPreview;
import com.belbelio.libs.oif.cm.ContentDoesNotExistException;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.util.MimeTypePattern;
import com.belbelio.libs.util.Path;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PreviewRequest {

    /**
     * Package-wide logger; ProxyPreview also writes its debug and error messages through it.
     */
    static Log _log = LogFactory.getLog(PreviewRequest.class);

    /**
     * Matches any text MIME type; whatever does not match counts as binary in isBinary, and that
     * choice decides whether a preview is cached whole.
     */
    private static final MimeTypePattern MIME_TYPE_TEXT = new MimeTypePattern("text/*");

    /**
     * Object path: the requested path with its final extension removed, used for cache keys and
     * object lookups.
     */
    private final String _path;

    /**
     * Path as requested, with any permission marker removed and the extension kept; it is the key
     * looked up in the proxy set.
     */
    private final String _requestedPath;

    private final PreviewConfig _config;

    /**
     * True when the file name has the form .<name>.perm; such requests bypass every cache.
     */
    private final boolean _isPermissionRequest;

    /**
     * Session key of the set of included paths written for the latest dynamic preview; the
     * ProxyPreview class name serves as the key.
     */
    private static final String SESSION_ATTRIBUTE_PROXYCACHE = ProxyPreview.class.getName();

    /**
     * Works only from config.getPath(); the servlet fields below stay null when this constructor
     * is called directly.
     */
    PreviewRequest(PreviewConfig config) {
        _config = config;

        // Extract requested file path
        String dir = "";
        String fileName = config.getPath();
        // Splits at the last slash, e.g. "/a/b.html" gives dir "/a" and file name "b.html"; with
        // no slash dir stays empty and the whole path is the file name.
        int i = fileName.lastIndexOf('/');
        if (i > -1) {
            dir = fileName.substring(0, i);
            fileName = fileName.substring(i+1);
        }

        // Check for permission preview request
        // Pattern: .(<name>).perm
        if (fileName.startsWith(".") && fileName.endsWith(".perm")) {
            // Drops the leading dot and the five characters of ".perm", so ".x.html.perm" becomes
            // "x.html".
            fileName = fileName.substring(1, fileName.length() - 5);
            _isPermissionRequest = true;
        }
        else {
            _isPermissionRequest = false;
        }

        // Rejoins with a slash, so a path without any slash still gets one in front: "b.html"
        // becomes "/b.html".
        String requestedPath = dir + "/" + fileName;
        if (requestedPath.length() == 0) {
            _requestedPath = "/";
        }
        else {
            _requestedPath = requestedPath;
        }

        _log.debug("Requested file path: " + _requestedPath);

        // Calculate object path
        i = _requestedPath.lastIndexOf('.');
        // Only a dot at or after the last slash, and not at index 0, counts as an extension:
        // "/a/b.html" gives "/a/b", while "/a.d/b" (dot at 2, slash at 4) is kept unchanged.
        if ((i > 0) && (i >= _requestedPath.lastIndexOf('/'))) {
            _path = _requestedPath.substring(0, i);
        }
        else {
            _path = _requestedPath;
        }

        _log.debug("Object path: " + _path
                + " (isPermRequest: " + _isPermissionRequest + ")");
    }

    /**
     * Set only by the servlet constructor; execute() without arguments, getSession and the servlet
     * getters depend on that constructor having been used.
     */
    private HttpServletRequest _servletRequest;

    private HttpServletResponse _servletResponse;

    private String _urlPrefix;

    private String _browsePageName;

    /**
     * A request of the preview servlets, whose path info is
     * /&lt;session id&gt;/&lt;browse page name&gt;/&lt;template&gt;/&lt;mode&gt;&lt;path&gt; (see
     * PreviewServlet.getPreviewUrl), e.g. /x1/b_1/mastertemplate/5/a/b.html. The mode bits choose
     * edited contents (1), edited templates (2) and edit buttons (4); the links of the preview
     * start with the URL up to the mode.
     *
     * @throws NoSessionException if the session of the URL is not the request's session
     */
    PreviewRequest(HttpServletRequest req, HttpServletResponse res) throws NoSessionException {
        this(createConfig(req));
        _servletRequest = req;
        _servletResponse = res;
        // The first four path elements are session id, page, template and mode; the prefix is the
        // path info minus the remainder parts[4], so in the example above it ends in "/5" and link
        // paths are appended to it directly.
        String[] parts = PathUtils.extractPrefixElements(req.getPathInfo(), 4);
        _browsePageName = parts[1];
        _urlPrefix = req.getContextPath() + req.getServletPath()
                + req.getPathInfo().substring(0, req.getPathInfo().length() - parts[4].length());
    }

    /**
     * Static because it runs inside this(...), before any field exists, so it splits the path info
     * on its own; the session id check ties every preview URL to the session that is currently
     * making the request.
     */
    private static PreviewConfig createConfig(HttpServletRequest req) throws NoSessionException {
        String[] parts = PathUtils.extractPrefixElements(req.getPathInfo(), 4);
        HttpSession session = req.getSession(false);
        if (session == null || !session.getId().equals(parts[0])) {
            throw new NoSessionException(parts[0]);
        }
        // A mode element that is not a number throws NumberFormatException; mode 5 (1 | 4) turns
        // on edited contents and edit markers but leaves edited templates off.
        int mode = Integer.parseInt(parts[3]);
        // The mode of the URL, not a page, decides whether edited content is wanted.
        PreviewConfig config = new PreviewConfig(null, parts[4]) {
            public boolean wantsEditedContent() {
                return preferEditedContents();
            }
        };
        config.setPreferEditedContents((mode & PreviewServlet.MODE_PREFER_EDITED_CONTENTS) != 0);
        config.setPreferEditedTemplates((mode & PreviewServlet.MODE_PREFER_EDITED_TEMPLATES) != 0);
        config.setShowEditMarkers((mode & PreviewServlet.MODE_SHOW_EDIT_BUTTONS) != 0);
        config.setTemplateName(parts[2]);
        return config;
    }

    CMSystemInfo getSystemInfo() {
        return CMSystemInfo.getInstance();
    }

    /**
     * Executes a request of the preview servlets, with the URL of the servlet up to the mode as
     * the prefix of the links.
     */
    CMPreview execute() throws OifException, IOException, PreviewConfigException {
        return execute(_urlPrefix);
    }

    /**
     * Binary previews are kept in the session's preview cache with their creation time, so the
     * browser may cache them; text previews are made anew for each request.
     */
    boolean isCachable() throws OifException {
        return isBinary();
    }

    HttpServletRequest getServletRequest() {
        return _servletRequest;
    }

    HttpServletResponse getServletResponse() {
        return _servletResponse;
    }

    /**
     * Only checks that a session exists; unlike createConfig it does not compare the session id
     * with the URL.
     */
    HttpSession getSession() throws NoSessionException {
        HttpSession session = _servletRequest.getSession(false);
        if (session == null) {
            throw new NoSessionException();
        }
        return session;
    }

    String getContentId() throws OifException {
        return getContentHandle().getContentId();
    }

    int getMode() {
        return _config.getMode();
    }

    Locale getLocale() throws NoSessionException {
        return getLocale(getSession());
    }

    /**
     * Returns the language of the user of a session, English if there is no session or no user.
     */
    static Locale getLocale(HttpSession session) {
        SessionData data = session == null ? null : SessionDataFilter.getSessionData(session);
        return data == null || data.getUserInfo() == null
                ? Locale.ENGLISH : data.getUserInfo().getLocale();
    }

    String getUrlPrefix() {
        return _urlPrefix;
    }

    String getBrowsePageName() {
        return _browsePageName;
    }


    CMPreview execute(String urlPrefix) throws OifException, IOException,
            PreviewConfigException {
        // Order of the checks matters: permission previews skip every cache, then the cache keyed
        // by object path and edited flag, then the released entry, then the proxy set, and only
        // then a new fetch.
        final PreviewCache cache = getPreviewCache();
        CMPreview preview = null;

        // Permission preview never cached
        if (_isPermissionRequest) {
            return fetchPermissionPreview();
        }

        preview = cache.get(_path, wantsEditedContent());
        if (preview != null) {
            return preview;
        }

        // When edited content is wanted but the object has none, useEditedContent is false and the
        // preview would be built from released content, so the released cache entry answers the
        // request.
        if (wantsEditedContent() && !getMiniObject().isEditedOrCommitted()) {
            // Return released preview if edited preview was requested but no edited content exists
            preview = cache.get(_path, false);
            if (preview != null) {
                return preview;
            }
        }

        // Files included by the latest dynamic preview are proxied by their requested path,
        // extension included, without looking up any object.
        if (getProxyCache().contains(_requestedPath)) {
            return new ProxyPreview(urlPrefix, _requestedPath);
        }

        preview = fetchPreview(urlPrefix);

        final boolean isDynamic
                = isDynamic(preview.getVisiblePath());
        _log.debug("Preview source is a dynamic content: " + isDynamic);

        // Dynamic-ness is judged by the extension of the fetched preview's visible path against
        // the configured set of dynamic extensions.
        if (isDynamic) {
            // Dynamic content is fetched via proxy
            preview = new ProxyPreview(urlPrefix, preview);
        }
        else if (isBinary()) {
            // Binary content is cached completely
            _log.debug("Caching preview");
            // The value returned by put replaces the fetched preview; the entry is keyed by the
            // content actually used (useEditedContent), not by what was wanted.
            preview = cache.put(preview, getObjectHandle(), useEditedContent());
        }
        else {
            // Text content: only the included files are cached
            cache.putIncludes(preview, getObjectHandle(), useEditedContent());
        }

        _log.debug("Preview is a " + preview.getClass().getName());
        return preview;
    }

    /**
     * The filesystem prefix depends on whether the content is dynamic, and the login comes from
     * the current session's user; a null result from the object manager becomes
     * ContentDoesNotExistException with the content id.
     */
    private CMPreview fetchPreview(String urlPrefix)
            throws OifException, PreviewConfigException {
        _log.debug("Fetching preview for " + _path);

        final CMContentHandle handle = getContentHandle();

        final CMPreview preview = getObjectManager()
                .fetchPreview(
                        _path,
                        _config.getTemplateName(),
                        _config.getMode(),
                        urlPrefix,
                        getFilesystemPrefix(urlPrefix, handle),
                        SessionData.getInstance().getUserInfo().getLogin());
        if (preview == null) {
            throw new ContentDoesNotExistException("Preview not created.", handle.getContentId());
        }
        return preview;
    }

    /**
     * Previews the live-server read permission of the object as text in the export charset;
     * getMimeType reports text/plain for such requests, so they are never binary.
     */
    private CMPreview fetchPermissionPreview() throws OifException {
        _log.debug("Fetching permissions for " + _path);
        final String charset
                = SystemInfo.getInstance().getExportCharset();

        final CMObjectPermissions permissions = getObjectHandle().fetchPermissions();
        return new CMPermissionPreview(_path, permissions.getPermissionLiveServerRead(), charset);
    }

    /**
     * Dynamic content is given the same directory that ProxyPreview stores preview files in for
     * this URL prefix; any other content gets "/".
     */
    private String getFilesystemPrefix(String urlPrefix, CMContentHandle handle)
            throws PreviewConfigException, OifException {
        return isDynamic(handle.fetchContent().getVisiblePath())
                ? ProxyPreview.getServerDir(urlPrefix).getAbsolutePath()
                : "/";
    }


    /**
     * The entries of the configured set must have the same form that Path.getExtension returns, or
     * no content is ever treated as dynamic.
     */
    private boolean isDynamic(String visiblePath) {
        return getDynamicExtensions().contains(new Path(visiblePath).getExtension());
    }

    /**
     * The configuration value must be a Set; any other type fails the cast with
     * ClassCastException.
     */
    private Set getDynamicExtensions() {
        return (Set) SystemInfo.getInstance()
                .getSystemPreferences().getConfig("dynamicPreviewExtensions");
    }

    String getRequestedPath() {
        return _requestedPath;
    }

    boolean isBinary() throws OifException {
        return !MIME_TYPE_TEXT.matches(getMimeType());
    }

    boolean isHtml() throws OifException {
        // Exact comparison, so only a MIME type of exactly "text/html" counts.
        return "text/html".equals(getMimeType());
    }

    String getMimeType() throws OifException {
        return _isPermissionRequest
                ? "text/plain"
                : getContentHandle().fetchContent().getMimeType();
    }

    /**
     * Created lazily and stored in the session; ProxyPreview clears and refills it for each new
     * dynamic preview, so only the latest dynamic preview's includes are proxied.
     */
    static Set getProxyCache() {
        Set cache = (Set) SessionData.getInstance()
                .get(SESSION_ATTRIBUTE_PROXYCACHE);

        if (cache == null) {
            cache = new HashSet();
            SessionData.getInstance()
                    .put(SESSION_ATTRIBUTE_PROXYCACHE, cache);
        }
        return cache;
    }

    CMContentHandle getContentHandle() throws OifException {
        return getContentHandle(useEditedContent(), getMiniObject());
    }

    /**
     * Templates are reported as nonexistent objects; a missing handle of the chosen kind throws
     * ContentDoesNotExistException naming that kind, edited or released.
     */
    static CMContentHandle getContentHandle(final boolean useEdited, final CMMiniObject object)
            throws ObjectDoesNotExistException, ContentDoesNotExistException {
        if (object.getType() == CMObjectType.TEMPLATE) {
            throw new ObjectDoesNotExistException(
                    "The object is a template.", object.getId());
        }

        final CMContentHandle contentHandle
                = useEdited ? object.getEditedContentHandle() : object.getReleasedContentHandle();

        if (contentHandle == null) {
            throw new ContentDoesNotExistException(
                    "The object has no " + (useEdited ? "edited " : "released ") + "content.",
                    object.getId());
        }

        return contentHandle;
    }

    /**
     * Edited content is used only when it is both wanted and present; wanted but absent falls back
     * to released content.
     */
    private boolean useEditedContent() throws OifException {
        return getMiniObject().isEditedOrCommitted() && wantsEditedContent();
    }

    boolean wantsEditedContent() {
        return _config.wantsEditedContent();
    }

    private CMMiniObject getMiniObject() throws OifException, NoReadPermissionException {
        return getMiniObject(wantsEditedContent(), getObjectHandle());
    }

    /**
     * The active check applies only when released content will be used: wanting edited content on
     * an edited object skips it, every other combination requires active released content.
     */
    static CMMiniObject getMiniObject(final boolean wantsEditedContent,
            final CMObjectHandle objectHandle) throws NoReadPermissionException, OifException {
        final CMMiniObject object = objectHandle.fetchMiniObject();

        // Released content must be active unless edited content was
        // requested and is present.
        if (!wantsEditedContent || !object.isEditedOrCommitted()) {

            // Check for active released content
            if (!object.isReleasedContentActive()) {
                throw new ContentDoesNotExistException(
                        "The object with path '"
                                + object.getExportPath(wantsEditedContent)
                                + "' is not active.",
                        object.getExportPath(wantsEditedContent));
            }
        }

        return object;
    }

    CMObjectHandle getObjectHandle() throws OifException {
        return getObjectManager().fetchObjectHandleByPath(_path, true);
    }

    /**
     * Created lazily with the session id and stored back into the session data, so later requests
     * of the same session share it.
     */
    private PreviewCache getPreviewCache() {
        final SessionData sessionData = SessionData.getInstance();
        PreviewCache cache = sessionData.getPreviewCache();

        if (cache == null) {
            cache = new PreviewCache(sessionData.getSessionId());
            sessionData.setPreviewCache(cache);
        }

        return cache;
    }

    private CMObjectManager getObjectManager() {
        return SystemInfo.getInstance().getObjectManager();
    }

    /**
     * Builds the header-name sets of ProxyPreview; lookups in the resulting HashSet are
     * case-sensitive.
     */
    static Set asSet(String[] values) {
        return new HashSet(Arrays.asList(values));
    }

    String getPath() {
        return _path;
    }

    boolean isPermissionRequest() {
        return _isPermissionRequest;
    }
}
