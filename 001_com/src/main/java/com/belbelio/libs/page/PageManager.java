package com.belbelio.libs.page;

import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.log.CacheLogger;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class handles the life cycle of page objects. Its task is to ensure that
 * the cached pages remain alive as long as they are frequently accessed and to
 * dismiss cached pages in case of abandonment or in case memory constraints
 * make it necessary.
 * 
 */
public class PageManager implements InitializingBean {

    private static final String THEME_CHANGED_TIMESTAMP = "themechanged";
    private static final String PARAM_THEME_CHANGED_TIMESTAMP = "tct";
    private final PageMap _map;
    private static Log _log = LogFactory.getLog(PageManager.class);
    private Ehcache _pageCache;
    private final Set _removeObservers = Collections.synchronizedSet(new HashSet());

    /**
     * Is told when pages leave the page cache.
     */
    public interface RemoveObserver {
        /**
         * Called with the full name of a page that was removed, has expired or was evicted, or
         * with null when all pages were removed.
         */
        void notify(String pageName);
    }

    /**
     * Package-private so a page map can be supplied directly; the public constructor uses GuiPages
     * instead.
     */
    PageManager(PageMap pageMap) {
        _map = pageMap;
    }

    public PageManager() {
        this(GuiPages.getInstance());
    }

    public void setPageCache(Ehcache pageCache) {
        _pageCache = pageCache;
    }

    /**
     * Startup fails when no cache was injected, because every lookup, ping and removal goes
     * through _pageCache.
     */
    public void afterPropertiesSet() throws Exception {
        if (_pageCache == null) {
            throw new IllegalStateException("Property pageCache not set");
        }
        _log.info("Page timeout: " + _pageCache.getTimeToIdleSeconds());
        _pageCache.getCacheEventNotificationService().registerListener(
                new CacheLogger(_log, "page"));
        _pageCache.getCacheEventNotificationService().registerListener(new RemoveNotifier());
    }

    /**
     * Registers an observer of page removals. An observer that is registered already is not
     * added again.
     */
    public void notifyOnRemove(RemoveObserver observer) {
        _removeObservers.add(observer);
    }

    /**
     * Tells the remove observers about the removal of a page, or of all pages if the name is null.
     */
    private void fireRemoved(String pageName) {
        Object[] observers = _removeObservers.toArray();
        for (int i = 0; i < observers.length; i++) {
            ((RemoveObserver) observers[i]).notify(pageName);
        }
    }

    /**
     * Passes the removals, expiries and evictions of the page cache on to the remove observers.
     */
    private class RemoveNotifier implements CacheEventListener {
        public void notifyElementRemoved(Ehcache cache, Element element) {
            fireRemoved((String) element.getObjectKey());
        }

        public void notifyElementPut(Ehcache cache, Element element) {
        }

        public void notifyElementUpdated(Ehcache cache, Element element) {
        }

        public void notifyElementExpired(Ehcache cache, Element element) {
            fireRemoved((String) element.getObjectKey());
        }

        public void notifyElementEvicted(Ehcache cache, Element element) {
            fireRemoved((String) element.getObjectKey());
        }

        public void notifyRemoveAll(Ehcache cache) {
            fireRemoved(null);
        }

        public void dispose() {
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Returns the page with the given name.
     * <p>
     * If the page has already been cached, then the cached instance will be
     * returned. Otherwise a new page instance will be created, initialized and
     * cached.
     * 
     * @return the page.
     * @throws IllegalStateException
     *             if the page map has not been set.
     * @throws PageException
     *             if the page was not registered in the page map.
     */
    public synchronized Page getPage(String fullName)
            throws IllegalStateException, PageException {
        // The page name is the part before the first underscore, and the full name stays the cache
        // key. Example: "edit_42" gives name "edit". An underscore at index 0 is not a separator,
        // so "_x" stays whole.
        String name = fullName;
        int idx = fullName.indexOf("_");
        if (idx > 0) {
            name = fullName.substring(0, idx);
        }

        // get page if not dropped
        Page page = getPageFromCache(fullName);
        // A cached entry under this key that holds a page of another name is discarded, and a
        // fresh page is created.
        if (page != null && !name.equals(page.getName())) {
            // outdated version of page data
            page = null;
        }

        // getPage is synchronized, so concurrent calls for an uncached name are serialized on this
        // manager.
        if (page == null) {
            // create new instance if not existing
            Class pageClass = getClass(name);
            try {
                // Pages are built reflectively through a public constructor taking one String, the
                // short name. A page class without one fails with a PageException.
                Constructor constructor = pageClass.getConstructor(String.class);
                page = (Page) constructor.newInstance(new String[] { name });
                page.init();
                // Cached under the page's own full name, which may differ from the requested
                // fullName. PageServlet redirects GET requests to that name.
                Element element = new Element(page.getFullName(), page);
                // Auxiliary pages never expire. All other pages are evicted once the cache's
                // time-to-idle passes without access.
                if (page instanceof AuxillaryPage) {
                    element.setEternal(true);
                }
                _pageCache.put(element);
            } catch (Exception e) {
                // Any failure while finding the constructor, instantiating, initializing or
                // caching is wrapped, and no page is returned.
                throw new PageException(e);
            }
        }
        return page;
    }

    /**
     * returns page object from cache (if found and not dropped)
     * 
     * @param fullName
     *            full page name
     * @return page or null
     */
    private Page getPageFromCache(String fullName) {
        // A get counts as an access, so every lookup through here, including isAlive, also renews
        // the page's idle timeout.
        Element element = _pageCache.get(fullName);
        if (element == null) {
            _log.debug("Page cache miss: " + fullName);
            return null;
        }
        _log.debug("Page from cache: " + element.getObjectKey());
        return (Page) element.getObjectValue();
    }

    public void ping(String pageName) {
        // Unknown or expired names are ignored, because ping(Page) does nothing for null.
        ping(getPageFromCache(pageName));
    }

    /**
     * Renews the cache entries of the page and its inner pages and, for a
     * subpage, of its return page.
     * 
     * @param page
     *            the page.
     */
    void ping(Page page) {
        if (page != null) {
            synchronized (page) {
                // Only the access matters: it resets the entry's time-to-idle, and the returned
                // element is not used.
                _pageCache.get(page.getFullName());
                // Inner pages are renewed together with their outer page so they do not expire
                // while it is in use.
                for (Iterator i = page.getInnerPageNames().iterator(); i
                        .hasNext();) {
                    _pageCache.get(i.next());
                }
                // Follows the chain of return pages. Each level locks its own page while renewing
                // it.
                if (page instanceof Subpage) {
                    ping(((Subpage) page).getReturnPage());
                }
            }
        }
    }

    /**
     * Returns the timeout value in seconds, after which a unaccessed page
     * will be removed from the page manager.
     */
    public long getMaxAge() {
        return _pageCache.getTimeToIdleSeconds();
    }

    public boolean isAlive(String pageName) {
        return getPageFromCache(pageName) != null;
    }

    /**
     * Returns a page URI, that does a {@link #isAlive live} request.
     * 
     * @param pageName
     *            the name of the requested page.
     * @param params
     *            request parameters for the page-uri. Use
     *            {@link org.apache.commons.collections.MultiMap} for parameters
     *            with several same-key values
     * 
     * @return page uri, that does a {@link #isAlive live} request.
     * @see #getPageUri(String, String, java.util.Map)
     */
    public static URI getPageUri(String pageName, Map params) {
        return getPageUri(pageName, null, params);
    }

    /**
     * Returns a page URI, that does a {@link #isAlive live} request.
     * 
     * @param pageName
     *            the name of the requested page.
     * @param pathInfo
     *            the path-info. May be null.
     * @param params
     *            request parameters for the page-uri. Use
     *            {@link org.apache.commons.collections.MultiMap} for parameters
     *            with several same-key values
     * 
     * @return page uri, that does a {@link #isAlive live} request.
     * @see #isAlive
     */
    public static URI getPageUri(String pageName, String pathInfo, Map params) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(PageServlet.getRawPageUri(pageName));
        Util.addPathInfoToUri(buffer, pathInfo);
        Util.addParametersToUri(buffer, params);
        return URI.create(buffer.toString());
    }

    /**
     * Returns {@link #getPageUri(String, Map)} encoded by the response, e.g. with the session id.
     */
    public static URI getEncodedPageUrl(RequestContext ctx, String pageName, Map params) {
        return URI.create(ctx.getResponse().encodeURL(getPageUri(pageName, params).toString()));
    }

    /**
     * Returns a page URI, that does not a {@link #isAlive live} request. This
     * means, that this URI may also be used in a cached ajax-response.
     * 
     * @param pageName
     *            the name of the requested page.
     * @param params
     *            request parameters for the page-uri. Use
     *            {@link org.apache.commons.collections.MultiMap} for parameters
     *            with several same-key values
     * @return page uri, that does not a {@link #isAlive live} request.
     * @see #isAlive
     */
    public static URI getCachedPageUrl(String pageName, Map params) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(PageServlet.getRawPageUri(pageName));
        String tct = getThemeChangedTimestamp();
        // The theme timestamp parameter changes the URL after a theme change, so responses cached
        // under the old URL are not reused. A null map becomes a single-entry map, and a given map
        // is copied, never modified.
        if (params == null) {
            params = Collections.singletonMap(PARAM_THEME_CHANGED_TIMESTAMP, tct);
        } else {
            params = new HashMap(params);
            params.put(PARAM_THEME_CHANGED_TIMESTAMP, tct);
        }
        Util.addParametersToUri(buffer, params);
        return URI.create(buffer.toString());
    }

    /**
     * @return current theme changed timestamp
     */
    public static synchronized String getThemeChangedTimestamp() {
        String counter = (String) SessionData.getInstance().get(
                THEME_CHANGED_TIMESTAMP);
        // Without a stored timestamp the current time is returned but not stored, so each call
        // yields a new value until updateThemeChangedTimestamp runs.
        return counter != null ? counter : String.valueOf(System
                .currentTimeMillis());
    }

    /**
     * set sessionbound theme changed timestamp to <code>System.currentTimeMillis()</code>
     * to make caches obsolete
     */
    public static synchronized void updateThemeChangedTimestamp() {
        SessionData.getInstance().put(THEME_CHANGED_TIMESTAMP,
                String.valueOf(System.currentTimeMillis()));
    }

    public void cleanup() {
        _pageCache.removeAll();
    }

    /**
     * Removes a page (and all related pages) immediate from the cache.
     * <p>
     * This is used usually when a synchronous request is followed by an
     * redirect to said page (e.g. the root entry of the cs is created and the
     * user should see this root entry immediatly.)
     * 
     * @param fullName
     */
    public void removePage(String fullName) {
        // Removes the page and its inner pages. Unlike ping, a subpage's return page is left in
        // the cache.
        Page page = getPageFromCache(fullName);
        if (page != null) {
            synchronized (page) {
                _pageCache.remove(fullName);
                for (Iterator i = page.getInnerPageNames().iterator(); i
                        .hasNext();) {
                    _pageCache.remove(i.next());
                }
            }
        }
    }

    /**
     * Returns the class of the page with the given name from the page map.
     * 
     * @return the page class.
     * @throws IllegalStateException
     *             if the page map has not been set.
     * @throws PageException
     *             if the page was not registered in the page map.
     */
    private synchronized Class getClass(String name)
            throws IllegalStateException, PageException {
        // Shared by getPage for every page name. An unregistered name fails here before any
        // instance is created.
        if (_map == null) {
            throw new IllegalStateException(
                    "The page map has not been set yet.");
        } else {
            // find class with name
            Class pageClass = _map.get(name);
            if (pageClass == null) {
                throw new PageException("The page with the name '" + name
                        + "' is unknown.");
            } else {
                return pageClass;
            }
        }
    }

}
