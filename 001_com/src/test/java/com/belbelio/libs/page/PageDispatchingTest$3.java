package com.belbelio.libs.page;

import java.io.IOException;

import junit.framework.Assert;

class PageDispatchingTest$3 implements SubmitButtonListener {

    private final PageDispatchingTest this$0;

    PageDispatchingTest$3(PageDispatchingTest this$0) throws IOException {
        super();
        this.this$0 = this$0;
    }

    /**
     * Expects the submit button "b" carrying the value "test", then answers with a redirect to
     * "test".
     */
    public void buttonPressed(SubmitButtonEvent event) throws IOException,
            PageException {
        Assert.assertEquals("b", event.getButtonName());
        Assert.assertEquals("test", event.getValue());
        PageDispatchingTest.getResponse(this$0).sendRedirect("test");
    }
}
