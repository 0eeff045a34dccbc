/*
 * Builds the HTML that wraps an editable value: an opening string made of a tooltip span plus, for
 * non-empty instances, an edit anchor, and the matching closing string. Callers must pair
 * getEditMarkupOpen with getEditMarkupClose, because the close emits "</a>" only for non-empty
 * instances but always emits "</span>". Empty instances carry only tooltip details, with no href
 * and no button markup.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.page.HtmlWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Contains the markup for showing edit symbol and tooltip.
 * Instances of this class can be empty, this is then
 * just a tooltip only span.
 *
 */
class EditMarkup {

    /**
     * Decides whether an anchor is written; it is true only for instances built by the private
     * constructor.
     */
    private final boolean _isEmpty;
    private final Params _editParams;
    private final String _editButtonMarkup;


    /**
     * A plain holder in which any value may be null; combineTooltips skips the null tooltip parts.
     */
    public static class Params {
        private String _href;
        private String _tooltipString;
        private String _tooltipHtml;

        public Params(String href, String tooltipString, String tooltipHtml) {
            _href = href;
            _tooltipString = tooltipString;
            _tooltipHtml = tooltipHtml;
        }

        public String getHref() {
            return _href;
        }

        public String getTooltipString() {
            return _tooltipString;
        }

        public String getTooltipHtml() {
            return _tooltipHtml;
        }
    }

    /**
     * Shared empty instance with no tooltip at all, so its opening markup is a bare "<span>".
     */
    public final static EditMarkup EMPTY_MARKUP = createEmptyMarkup(null);


    EditMarkup(Params editParams, String editButtonMarkup) {
        _isEmpty = false;
        _editParams = editParams;
        _editButtonMarkup = editButtonMarkup;
    }

    /**
     * href and the action tooltip stay null here, so only the tooltip details can appear.
     */
    private EditMarkup(String tooltipHtml) {
        _isEmpty = true;
        _editParams = new Params(null, null, tooltipHtml);
        _editButtonMarkup = null;
    }


    final String getEditButtonMarkup() {
        return _editButtonMarkup;
    }


    /**
     * Renders into a StringWriter through an HtmlWriter; an IOException is not expected there, so
     * it is turned into an AssertionError.
     */
    final String getEditMarkupOpen() {
        StringWriter string = new StringWriter();
        try {
            HtmlWriter out = new HtmlWriter(string);

            renderTooltipSpan(out);
            if (!isEmpty()) {
                out.write("<a");
                Html.renderParam(out, "href", _editParams.getHref());
                Html.renderParam(out, "class", "edit");
                out.write(">");
            }

            // The writer is closed before the buffered string is read.
            out.close();
        } catch (IOException e) {
            throw new AssertionError("IOException occured writing to StringWriter");
        }
        return string.toString();
    }


    final String getEditMarkupClose() {
        return new StringBuffer()
                .append(isEmpty() ? "" : "</a>")
                .append("</span>")
                .toString();
    }

    public boolean isEmpty() {
        return _isEmpty;
    }

    private void renderTooltipSpan(HtmlWriter out) throws IOException {
        String tooltipString = _editParams.getTooltipString();
        String tooltipHtml = _editParams.getTooltipHtml();

        StringBuffer tooltip = combineTooltips(tooltipString, tooltipHtml);

        // write tooltip span (maybe empty)
        if (tooltip.length() == 0) {
            out.write("<span>");
        } else {
            // Either branch leaves the span open; getEditMarkupClose closes it.
            Html.renderWZTooltipSpan(out, tooltip.toString(), false,
                    180);
        }
    }


    public static EditMarkup createEmptyMarkup(String tooltipHtml) {
        return new EditMarkup(tooltipHtml);
    }

    /**
     * Example: with both parts set the result is an action div, a separator div and a details div;
     * with only the HTML part it is the details div alone, with no separator; with both null the
     * buffer stays empty.
     */
    private static StringBuffer combineTooltips(String tooltipString, String tooltipHtml) {
        StringBuffer tooltip = new StringBuffer();
        if (tooltipString != null) {
            tooltip.append("<div class='tooltip-action'>");
            tooltip.append(tooltipString);
            tooltip.append("</div>");
        }
        if (tooltipHtml != null) {
            if (tooltip.length() != 0) {
                tooltip.append("<div class='tooltip-separator'></div>");
            }
            tooltip.append("<div class='tooltip-details'>");
            tooltip.append(tooltipHtml);
            tooltip.append("</div>");
        }

        return tooltip;
    }
}
