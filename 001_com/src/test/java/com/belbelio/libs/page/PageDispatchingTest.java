/*
 * Builds a page of LinkButton, SubmitButton and Form components and dispatches mock POST requests
 * to it, checking which parameters make which listener fire. setUp gives each test a fresh
 * response and EmptyPage. The listeners keep the test and send their redirect to its current
 * response through getResponse, so a redirected URL shows that a listener ran. Tests replace the
 * response between steps so that an earlier redirect cannot satisfy a later check.
 */
package com.belbelio.libs.page;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Dispatching of a request's action to the components of a page. The page and the listeners are
 * the nested classes below; the listeners answer with a redirect to "test".
 */
public class PageDispatchingTest extends TestCase {

    private MockHttpServletResponse _response;

    private Page _page;

    protected void setUp() {
        _response = new MockHttpServletResponse();
        _page = new EmptyPage(this, "test");
    }

    /**
     * Used by the listeners to answer.
     */
    static HttpServletResponse getResponse(PageDispatchingTest test) {
        // Static so that the static nested listeners can reach the test's response even after a
        // test has replaced it.
        return test._response;
    }

    /**
     * Takes flat name, value pairs as request parameters, wraps them with the shared response and
     * the page in a RequestContext, and dispatches it.
     */
    private RequestContext dispatch(String[] parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/p/test");
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        RequestContext context = new RequestContext(request, _response, _page);
        _page.dispatch(context);
        return context;
    }

    public void testLinkButton() throws Exception {
        LinkButton button = new LinkButton("l");
        button.addLinkButtonListener(new RedirectingLinkListener(this));
        _page.add(button);

        // Without an action parameter no component is dispatched and no redirect is sent.
        dispatch(new String[0]);
        assertNull(_response.getRedirectedUrl());

        dispatch(new String[] { Page.ACTION, "l" });
        assertEquals("test", _response.getRedirectedUrl());

        try {
            // An action naming no component of the page is refused with InvalidRequestException.
            dispatch(new String[] { Page.ACTION, "x" });
            fail("unknown component dispatched");
        } catch (InvalidRequestException expected) {
        }
    }

    public void testSubmitButton() throws Exception {
        Form form = new Form("f");
        SubmitButton button = new SubmitButton("b");
        button.addSubmitButtonListener(new RedirectingSubmitListener(this));
        form.add(button);
        _page.add(form);

        // a submitted form whose button was not pressed fires nothing
        dispatch(new String[] { Page.ACTION, "f" });
        assertNull(_response.getRedirectedUrl());

        // The parameter "f.b" is the button b inside form f; its value becomes the event's value.
        dispatch(new String[] { Page.ACTION, "f", "f.b", "test" });
        assertEquals("test", _response.getRedirectedUrl());

        // the value hex-encoded in the parameter name ("test" in UTF-8)
        _response = new MockHttpServletResponse();
        dispatch(new String[] { Page.ACTION, "f", "f.b:74657374:", "" });
        assertEquals("test", _response.getRedirectedUrl());

        _response = new MockHttpServletResponse();
        // A disabled button throws IllegalStateException before its listener runs, so the fresh
        // response stays without a redirect.
        button.setEnabled(false);
        try {
            dispatch(new String[] { Page.ACTION, "f", "f.b", "test" });
            fail("disabled button pressed");
        } catch (IllegalStateException expected) {
            assertNull(_response.getRedirectedUrl());
        }
    }

    public void testSequence() throws Exception {
        Form form = new Form("f");
        form.setSequenceRestriction(Control.PAGE);
        _page.add(form);

        // A page count of 0 is accepted by the form's page sequence restriction.
        dispatch(new String[] { Page.ACTION, "f", Control.PAGE_COUNT, "0" });
        try {
            // A request with page count 1 is expected to be rejected as out of sequence.
            dispatch(new String[] { Page.ACTION, "f", Control.PAGE_COUNT, "1" });
            fail("stale request dispatched");
        } catch (OutOfSequenceException expected) {
        }
        try {
            // A page count that is not a number is an invalid request, not an out-of-sequence one.
            dispatch(new String[] { Page.ACTION, "f", Control.PAGE_COUNT, "one" });
            fail("bad page count accepted");
        } catch (InvalidRequestException expected) {
        }
    }

    /**
     * A page that renders nothing, so that only dispatching is exercised.
     */
    private static class EmptyPage extends Page {

        private final PageDispatchingTest test;

        EmptyPage(PageDispatchingTest test, String name) {
            super(name);
            this.test = test;
        }

        protected void render(RequestContext context, HtmlWriter out) {
        }
    }

    private static class RedirectingLinkListener implements LinkButtonListener {

        private final PageDispatchingTest test;

        RedirectingLinkListener(PageDispatchingTest test) throws IOException {
            super();
            this.test = test;
        }

        public void buttonPressed(LinkButtonEvent event) throws IOException,
                PageException {
            Assert.assertEquals("l", event.getButtonName());
            PageDispatchingTest.getResponse(test).sendRedirect("test");
        }
    }

    private static class RedirectingSubmitListener implements SubmitButtonListener {

        private final PageDispatchingTest test;

        RedirectingSubmitListener(PageDispatchingTest test) throws IOException {
            super();
            this.test = test;
        }

        public void buttonPressed(SubmitButtonEvent event) throws IOException,
                PageException {
            Assert.assertEquals("b", event.getButtonName());
            // The value comes either from the parameter's value or from the hex-encoded part of
            // its name.
            Assert.assertEquals("test", event.getValue());
            PageDispatchingTest.getResponse(test).sendRedirect("test");
        }
    }
}
