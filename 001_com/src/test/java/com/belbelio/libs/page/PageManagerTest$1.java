package com.belbelio.libs.page;

class PageManagerTest$1 implements PageMap {

    private final PageManagerTest this$0;

    PageManagerTest$1(PageManagerTest this$0) {
        this.this$0 = this$0;
    }

    /**
     * Ignores the name and always maps it to TestPage. The class is loaded on the first call and
     * reused after that.
     */
    public Class get(String name) {
        return PageManagerTest._testPageClass == null ? PageManagerTest._testPageClass = PageManagerTest.classForName("com.belbelio.libs.page.PageManagerTest$TestPage") : PageManagerTest._testPageClass;
    }

    /**
     * Not used by the page manager, so not supported.
     */
    public void add(String name, Class pageClass) {
        throw new UnsupportedOperationException();
    }
}
