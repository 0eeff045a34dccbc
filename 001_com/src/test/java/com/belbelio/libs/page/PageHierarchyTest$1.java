package com.belbelio.libs.page;

class PageHierarchyTest$1 extends Page {

    private final PageHierarchyTest this$0;

    PageHierarchyTest$1(PageHierarchyTest this$0, String name) {
        super(name);
        this.this$0 = this$0;
    }

    /**
     * Renders nothing; the tests only need a concrete page with a name.
     */
    protected void render(RequestContext context, HtmlWriter out) {
    }
}
