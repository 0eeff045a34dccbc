package com.belbelio.libs.page;

import java.io.IOException;

class PageManagerTest$TestPage extends Page {

    public PageManagerTest$TestPage(String name) throws IllegalArgumentException {
        super(name);
    }

    /**
     * Rendering is unsupported; the tests only create and cache this page.
     */
    protected void render(RequestContext context, HtmlWriter out) throws IOException,
            PageException {
        throw new UnsupportedOperationException("render not implemented");
    }
}
