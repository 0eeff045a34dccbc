/*
 * Renders a frame page by writing the Layout begin markup, the subclass's main part, then the end
 * markup, all with one IframeLayout. Subclasses supply renderMainPart and may override
 * getOnLoadScript; init records the top-level page.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.IframeLayout;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Page for frames, most probably to hold some <code>XSubpage</code>s.
 */
public abstract class IframePage extends Page {

    /**
     * Used by both renderBegin and renderEnd, so a setLayout call before render changes both
     * halves together.
     */
    private IframeLayout _layout = new IframeLayout(true);

    /**
     * Creates a new instance for given name.
     *
     * @throws IllegalArgumentException if the name is not acceptable.
     *
     * @see Page#Page(String)
     */
    protected IframePage(String name) throws IllegalArgumentException {
        super(name);
    }

    public void init(Page topLevelPage) {
        setTopLevelPage(topLevelPage);
    }

    protected void render(RequestContext context, HtmlWriter out) throws IOException, PageException {
        // Passes no title, menu bar or form.
        Layout.renderBegin(context, out, _layout, null, 0, null, getOnLoadScript(), null, null);

        renderMainPart(context, out);

        Layout.renderEnd(context, out, _layout, 0, null);
    }

    /**
     * Null means no onload script is added.
     */
    protected String getOnLoadScript() {
        return null;
    }

    protected abstract void renderMainPart(RequestContext context, HtmlWriter out)
        throws IOException, PageException;

    protected IframeLayout getLayout() {
        return _layout;
    }

    protected void setLayout(IframeLayout value) {
        _layout = value;
    }
}
