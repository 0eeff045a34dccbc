/*
 * Selection item that writes an optional localized title in the user's preferred locales and hands
 * its main rendering to the Drawable it was built with.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * SelectionItem implementation with title and extra drawable.
 */
public class DrawableSelectionItem extends SelectionItem {
    private final Drawable _drawable;
    private final LocalizedString _title;

    public DrawableSelectionItem(
            String value,
            Drawable drawable,
            LocalizedString title) {
        super(value);
        _title = title;
        _drawable = drawable;
    }

    public void renderTitle(RequestContext context, HtmlWriter out) throws IOException {
        // A null title writes nothing at all.
        if (_title != null) {
            out.write(_title, context.getPreferredLocales());
        }
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        // All output here comes from the drawable; the item adds no markup of its own.
        _drawable.render(context, out);
    }
}
