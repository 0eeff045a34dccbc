package com.belbelio.libs.page;

/**
 * Minimal concrete page for the dispatching tests.
 */
class PageDispatchingTest$1 extends Page {

    private final PageDispatchingTest this$0;

    PageDispatchingTest$1(PageDispatchingTest this$0, String name) {
        super(name);
        this.this$0 = this$0;
    }

    /**
     * Renders nothing, so the tests can exercise dispatching without output.
     */
    protected void render(RequestContext context, HtmlWriter out) {
    }
}
