package com.belbelio.libs.page;

import java.io.IOException;

import junit.framework.Assert;

class PageDispatchingTest$2 implements LinkButtonListener {

    private final PageDispatchingTest this$0;

    PageDispatchingTest$2(PageDispatchingTest this$0) throws IOException {
        super();
        this.this$0 = this$0;
    }

    /**
     * Accepts only the link button named "l" and answers it with a redirect to "test".
     */
    public void buttonPressed(LinkButtonEvent event) throws IOException,
            PageException {
        Assert.assertEquals("l", event.getButtonName());
        PageDispatchingTest.getResponse(this$0).sendRedirect("test");
    }
}
