/*
 * Renders the superclass's localized date text inside a span whose title shows the full date in
 * BrowseUtil's date format, with both parts HTML-encoded. containsMarkup returns true because the
 * result contains the span tags.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.inspector.DisplayDate;
import com.belbelio.libs.util.StringUtils;

import java.util.Date;
import java.util.Locale;

public class RelativeDate extends DisplayDate {

    public RelativeDate(String basename, Date date) {
        super(basename, date);
    }

    public boolean containsMarkup() {
        return true;
    }

    public String get(Locale locale) {
        StringBuffer result = new StringBuffer();
        result.append("<span title=\"");
        // The tooltip uses BrowseUtil's shared date format, not the locale argument.
        result.append(StringUtils.encodeAsHtml(BrowseUtil.getDateFormat().format(getDate())));
        result.append("\">");
        result.append(StringUtils.encodeAsHtml(super.get(locale)));
        result.append("</span>");
        return result.toString();
    }
}
