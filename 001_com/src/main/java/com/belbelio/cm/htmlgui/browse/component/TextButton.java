/*
 * A submit button that can also be drawn as a page element: when rendered, it passes itself, its
 * value, the stored click function and the parameter map to Html.renderButton.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;

import java.io.IOException;
import java.util.Map;

public class TextButton extends SubmitButton implements Drawable {

    /**
     * Holds the caller's map itself, not a copy, so changes made to that map after construction
     * reach every later render.
     */
    private final Map _params;
    private final String _onClickFunction;

    public TextButton(String name, String value, Map params, String onClickFunction) {
        super(name, value);
        _params = params;
        _onClickFunction = onClickFunction;
    }

    // implements Drawable
    public void render(RequestContext ctx, HtmlWriter out) throws IOException {
        Html.renderButton(ctx, out, this, getValue(), _onClickFunction, _params);
    }

}
