package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *        <p>The renderer allows to render the passed objects according to their type.</p>
 *        <p>It allows also to render a list of Objects as single String.</p>
 *        <p>This renderer can be overwritten by implementing subclasses of it. Valuable method
 *           candidates are renderKey and renderValue.</p>
 */
public class Renderer {

    /**
     * NO_DATA and INVALID_DATA are message keys resolved from the browse localizer bundle; this
     * class only defines them.
     */
    public static final LocalizedString NO_DATA = new LocalizedMessage("no_data_available",
            "com.belbelio.cm.htmlgui.browse.localizer");
    public static final LocalizedString INVALID_DATA = new LocalizedMessage("invalid_node",
            "com.belbelio.cm.htmlgui.browse.localizer");
    // This is the empty value that we have to print instead of any empty value in order to get
    // the cells of tables or contents.
    public static final String UNDEFINED = " ";

    /**
     * Render a map as table with two columns: key and value.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param value
     * @throws java.io.IOException
     */
    private void renderMap(RequestContext ctx, HtmlWriter out, List locales, Map value)
            throws IOException {
        // An empty map writes UNDEFINED instead of an empty table, so the surrounding cell always
        // has content.
        if (value.size() > 0) {
            out.write("<table>\n");
            // Rows follow the map's own key order; the keys are not sorted.
            List keys = new ArrayList(value.keySet());
            for (Iterator i = keys.iterator(); i.hasNext();) {
                Object key = i.next();
                Object mapValue = value.get(key);
                // Each entry becomes a table row and is never marked; a null value gives a key
                // cell spanning both columns.
                renderKeyValuePair(ctx, out, locales, key, mapValue, false, true);
            }
            out.write("</table>\n");
        } else {
            out.write(UNDEFINED);
        }
    }

    /**
     * Render a collection as table with only one column: value.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param value
     * @throws java.io.IOException
     */
    private void renderCollection( RequestContext ctx, HtmlWriter out, List locales,
            Collection value) throws IOException {
        // An empty collection writes UNDEFINED rather than an empty table, as in renderMap.
        if (value.size() > 0) {
            out.write("<table>\n");
            for (Iterator i = value.iterator(); i.hasNext();) {
                Object item = i.next();
                // Each element becomes a one-cell row; nested lists, sets and maps become nested
                // tables through renderValue.
                renderValue(ctx, out, locales, item, true);
            }
            out.write("</table>\n");
        } else {
            out.write(UNDEFINED);
        }
    }

    /**
     * Renders the key subclasses can override this method to implement a custom key renderer. The
     * renderer outputs the passed value.
     *
     * @param out
     * @param key
     * @throws IOException
     */
    public void renderKey(List locales, HtmlWriter out, Object key) throws IOException {
        // A null key becomes the single-space UNDEFINED, which the plain branch then encodes.
        if (key == null) {
            key = UNDEFINED;
        }
        if (key instanceof LocalizedString) {
            LocalizedString localizedString = (LocalizedString) key;
            // A localized key with no text for these locales renders as UNDEFINED rather than as
            // an empty cell.
            if ((localizedString.get(locales) != null)
                && (localizedString.get(locales).length() != 0)) {
                out.write(localizedString, locales);
            } else {
                out.write(UNDEFINED);
            }
        } else {
            String string = key.toString();
            if (string.length() != 0) {
                // Plain keys are HTML-encoded; localized keys go through write(LocalizedString,
                // locales) instead.
                out.writeEncoded(string);
            } else {
                out.write(UNDEFINED);
            }
        }
    }

    /**
     * Renders the value subclasses can override this method to implement a custom value renderer.
     * Collections and maps are rendered recursively by calling this method for each element.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param value
     * @param asRow
     * @throws IOException
     */
    public void renderValue( RequestContext ctx, HtmlWriter out, List locales, Object value,
            boolean asRow) throws IOException {
        // The row start and the row end below both depend on asRow, so the markup stays balanced.
        if (asRow) {
            out.write("<tr><td>");
        }
        // A null value becomes UNDEFINED and is then handled by the String branch.
        if (value == null) {
            value = UNDEFINED;
        }
        if (value instanceof String) {
            String string = (String) value;
            if (string.length() == 0) {
                out.write(UNDEFINED);
            } else {
                out.writeEncoded(string);
            }
        } else if (value instanceof LocalizedString) {
            LocalizedString localizedString = (LocalizedString) value;
            // Null locales are treated like missing text and give UNDEFINED.
            if ((locales != null) && (localizedString.get(locales) != null)
                    && (localizedString.get(locales).length() != 0)) {
                out.write(localizedString, locales);
            } else {
                out.write(UNDEFINED);
            }
        } else if (value instanceof Date) {
            Html.renderDate(out, (Date) value);
        } else if (value instanceof List || value instanceof Set) {
            renderCollection(ctx, out, locales, (Collection) value);
        } else if (value instanceof Map) {
            renderMap(ctx, out, locales, (Map) value);
        } else {
            // Any other type is written as its HTML-encoded toString().
            out.writeEncoded(value.toString());
        }
        if (asRow) {
            out.write("</td></tr>\n");
        }
    }

    /**
     * Render each value in the passed Collection separated by the specified separator as one
     * String.
     *
     * @param ctx
     * @param values
     * @param separator
     * @return
     * @throws IOException
     * @throws OifException
     */
    public LocalizedString renderAsString(RequestContext ctx, Collection values,
            LocalizedString separator) throws IOException, OifException {
        // Values are rendered into a string buffer without row markup. The separator goes only
        // between values, so a, b, c gives "a" sep "b" sep "c", and an empty collection gives an
        // empty text. The result may still contain table markup if a value is a list, set or map.
        StringWriter writer = new StringWriter();
        HtmlWriter out = new HtmlWriter(writer);
        boolean isFirst = true;
        for (Iterator i = values.iterator(); i.hasNext();) {
            if (!isFirst) {
                out.write(separator, ctx.getPreferredLocales());
            }
            renderValue(ctx, out, ctx.getPreferredLocales(), i.next(), false);
            isFirst = false;
        }
        // The writer is closed before the collected text is taken.
        out.close();
        return new LocalizedText(writer.toString());
    }

    /**
     * To get the booleanString for a value
     *
     * @param value of the booleanString
     * @return "yes" or "no" LocalizedString
     */
    protected static LocalizedString getBooleanString(boolean value) {
        // Uses the "yes" and "no" keys from the same localizer bundle as NO_DATA.
        return new LocalizedMessage(value ? "yes" : "no",
        "com.belbelio.cm.htmlgui.browse.localizer");
    }

    /**
     * Render a key value pair.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param key
     * @param value
     * @param marked
     * @param asRow
     * @throws java.io.IOException
     */
    public void renderKeyValuePair( RequestContext ctx, HtmlWriter out, List locales, Object key,
            Object value, boolean marked, boolean asRow) throws IOException {
        // A null value means only the key is shown, in one cell spanning both columns.
        boolean renderKeyOnly = (value == null);
        if (asRow) {
            out.write("<tr>");
        }
        // The class and optional colspan attributes must be written before the closing ">".
        out.write("<td");
        Html.renderParam(out, "class", "inspector-th");
        if (renderKeyOnly) {
            Html.renderParam(out, "colspan", "2");
        }
        out.write(">");
        renderKey(locales, out, key);
        if (!renderKeyOnly) {
            // renderLabel gets no label text here; the key was already written above, and it adds
            // the mark when marked is set.
            renderLabel(locales, out, null, marked);
            out.write("</td><td class=\"inspector-td\">");
            renderValue(ctx, out, locales, value, false);
        } else if (marked) {
            // renderLabel is not called in the key-only case, so the space and mark are added
            // directly.
            out.write("\u00a0");
            Html.renderMark(out);
        }
        out.write("</td>\n");
        if (asRow) {
            out.write("</tr>");
        }
    }

    /**
     * Renders a separator that separates individual key/value pairs.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param separator
     * @throws java.io.IOException
     */
    public void renderKeyValueSeparator( RequestContext ctx, HtmlWriter out, List locales,
            LocalizedString separator) throws IOException {
        // Defaults to a full row with the spacer row above it.
        renderKeyValueSeparator(ctx, out, locales, separator, true, true);
    }

    /**
     * Renders a separator that separates individual key/value pairs.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param separator
     * @param asRow
     * @param withSpaceAbove
     * @throws java.io.IOException
     */
    public void renderKeyValueSeparator( RequestContext ctx, HtmlWriter out, List locales,
            LocalizedString separator, boolean asRow, boolean withSpaceAbove) throws IOException {
        // A missing translation renders an empty header instead of failing.
        String localizedKey = separator.get(locales);
        localizedKey = (localizedKey != null) ? localizedKey : "";
        if (asRow) {
            if (withSpaceAbove) {
                // The 7px borderless spacer row is only written when rendering whole rows.
                out.write("<tr><td colspan='2' style='height:7px;border:0px'></td></tr>");
            }
            out.write("<tr>");
        }
        // Spans both columns so the header lines up with the key/value rows.
        out.write("<th class=\"inspector-th\" colspan=\"2\">");
        out.writeEncoded(localizedKey);
        out.write("</th>\n");
        if (asRow) {
            out.write("</tr>");
        }
    }

    /**
     * Renders a sub separator within the key/value pairs of an inspector view.
     *
     * @param ctx
     * @param out
     * @param locales
     * @param separator
     * @param asRow
     * @throws java.io.IOException
     */
    public void renderKeyValueSubSeparator( RequestContext ctx, HtmlWriter out, List locales,
            LocalizedString separator, boolean asRow) throws IOException {
        // Like renderKeyValueSeparator, but with the inspector-sub-th class and never a spacer
        // row.
        String localizedKey = separator.get(locales);
        localizedKey = (localizedKey != null) ? localizedKey : "";
        if (asRow) {
            out.write("<tr>");
        }
        out.write("<th class=\"inspector-sub-th\" colspan=\"2\">");
        out.writeEncoded(localizedKey);
        out.write("</th>\n");
        if (asRow) {
            out.write("</tr>");
        }
    }

    /**
     * Renders the key/value associated label.
     *
     * @param locales
     * @param out
     * @param key         The label text, if any.
     * @param marked      Whether the label will be marked (e.g. emphasized) or not.
     * @throws IOException
     */
    protected static void renderLabel(List locales, HtmlWriter out, LocalizedString key,
            boolean marked) throws IOException {
        // When marked, the mark follows the label after a non-breaking space.
        Html.renderWithColon(locales, out, key);
        if (marked) {
            out.write("\u00a0");
            Html.renderMark(out);
        }
    }
}
