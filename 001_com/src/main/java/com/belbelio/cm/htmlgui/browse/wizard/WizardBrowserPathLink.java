/*
 * Renders the path element for a wizard browser as a fixed localized label in a span, ignoring any
 * actual path, and passes the id unchanged to the base path link.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.AbstractPathLink;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class WizardBrowserPathLink extends AbstractPathLink {

    private static final LocalizedString TITLE = 
        new LocalizedMessage("start_area_wizard_page","com.belbelio.cm.htmlgui.browse.localizer");

    public WizardBrowserPathLink(String id) {
        super(id);
    }

    @Override
    protected void renderPath(RequestContext requestContext, HtmlWriter writer) throws IOException {
        writer.write("<span>");
        // Resolved per request against the caller's preferred locales, so one shared message
        // serves every language.
        writer.write(TITLE, requestContext.getPreferredLocales());
        writer.write("</span>");
    }

}
