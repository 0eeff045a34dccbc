/*
 * Tests PageManager on a real ehcache cache. setUp builds a fresh cache manager and a "pages"
 * cache and wires the cache into the manager before afterPropertiesSet, and tearDown shuts the
 * cache manager down. The test registers itself as the remove observer, so each removal notice
 * lands in _removed, whose contents testRemove checks in order.
 */
package com.belbelio.libs.page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * Creating, caching and removing pages. The page map is TestPageMap, which maps every name to
 * TestPage.
 */
public class PageManagerTest extends TestCase implements PageManager.RemoveObserver {

    /** The test page class, loaded by the page map on first use. */
    static Class _testPageClass;

    private CacheManager _cacheManager;

    private PageManager _manager;

    private final List _removed = new ArrayList();

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrows the checked exception as an Error with its cause kept, so TestPageMap.get
            // needs no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    protected void setUp() throws Exception {
        _cacheManager = new CacheManager();
        // The ehcache arguments are: at most 100 elements in memory, no overflow to disk, not
        // eternal, no time-to-live limit (0), and 600 seconds time-to-idle.
        Cache cache = new Cache("pages", 100, false, false, 0, 600);
        _cacheManager.addCache(cache);
        _manager = new PageManager(new TestPageMap(this));
        _manager.setPageCache(cache);
        // The cache must be set before this call; testGetPage shows that afterPropertiesSet throws
        // IllegalStateException without one.
        _manager.afterPropertiesSet();
    }

    protected void tearDown() {
        _cacheManager.shutdown();
    }

    /**
     * Records the removed page names.
     */
    public void notify(String pageName) {
        _removed.add(pageName);
    }

    public void testGetPage() throws Exception {
        Page page = _manager.getPage("x");
        assertEquals("x", page.getName());
        assertSame(page, _manager.getPage(page.getFullName()));
        assertTrue(_manager.isAlive(page.getFullName()));

        // an id that is not cached gives a new page under a new id
        Page other = _manager.getPage("x_zz");
        // Because "x_zz" is not cached, the manager builds a fresh page and gives it its own full
        // name.
        assertNotSame(page, other);
        assertFalse("x_zz".equals(other.getFullName()));
        assertFalse(_manager.isAlive("x_zz"));

        try {
            new PageManager(new TestPageMap(this)).afterPropertiesSet();
            fail("page manager without cache started");
        } catch (IllegalStateException expected) {
        }
    }

    public void testRemove() throws Exception {
        _manager.notifyOnRemove(this);
        // Although the observer is registered twice, the assertion below expects each removed name
        // only once.
        _manager.notifyOnRemove(this);
        Page outer = _manager.getPage("o");
        Page inner = _manager.getPage("i");
        // This nests inner under outer, so removing outer also removes inner, and its notice comes
        // after outer's.
        inner.setTopLevelPage(outer);
        Page kept = _manager.getPage("k");

        _manager.removePage(outer.getFullName());
        assertFalse(_manager.isAlive(outer.getFullName()));
        assertFalse(_manager.isAlive(inner.getFullName()));
        assertTrue(_manager.isAlive(kept.getFullName()));
        assertEquals(Arrays.asList(new String[] { outer.getFullName(), inner.getFullName() }),
                _removed);

        _removed.clear();
        // cleanup drops the remaining page "k", and the observer receives a single null name
        // rather than "k".
        _manager.cleanup();
        assertFalse(_manager.isAlive(kept.getFullName()));
        assertEquals(Arrays.asList(new String[] { null }), _removed);
    }

    private static class TestPageMap implements PageMap {

        private final PageManagerTest test;

        TestPageMap(PageManagerTest test) {
            this.test = test;
        }

        public Class get(String name) {
            // Every name maps to the same class, which is loaded once and then cached in the
            // static field.
            return PageManagerTest._testPageClass == null ? PageManagerTest._testPageClass = PageManagerTest.classForName("com.belbelio.libs.page.PageManagerTest$TestPage") : PageManagerTest._testPageClass;
        }

        /**
         * Not used by the page manager, so not supported.
         */
        public void add(String name, Class pageClass) {
            throw new UnsupportedOperationException();
        }
    }

    static class TestPage extends Page {

        public TestPage(String name) throws IllegalArgumentException {
            super(name);
        }

        protected void render(RequestContext context, HtmlWriter out) throws IOException,
                PageException {
            throw new UnsupportedOperationException("render not implemented");
        }
    }
}
