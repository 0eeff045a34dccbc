/*
 * Wraps one string as a Drawable that writes it unchanged to the HtmlWriter, with helpers to test
 * for blank content and to compare the text, null included.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrawableString implements Drawable {

    /**
     * Matches any single non-whitespace character, so finding none means the text is blank.
     */
    private static final Pattern pattern = Pattern.compile("\\S");

    private String _text;

    public DrawableString(String text) {
        _text = text;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        out.write(_text);
    }

    public boolean containsOnlyWhitespaces() {
        // Null and empty text count as whitespace-only; "  \t" also returns true through the
        // matcher below.
        if (null == _text || "".equals(_text)) {
            return true;
        }
        Matcher matcher = pattern.matcher(_text);
        return !matcher.find();
    }

    public boolean contentEquals(String text) {
        // Two nulls are equal, while a null on only one side gives false.
        return (null == text && null == _text) || (null != _text && _text.equals(text));
    }

    public String toString() {
        return "DrawableString: '" + (null == _text ? "<null>" : _text.toString()) + "'";
    }

}
