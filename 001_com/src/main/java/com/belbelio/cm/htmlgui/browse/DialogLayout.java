/*
 * Lays out a dialog page as one HTML table of class "dialog": renderBodyBegin opens the table and
 * its body and renderBodyEnd closes them. Between those calls come a header row with the localized
 * title, the content rows, and a footer row opened by renderFooterRowBegin and closed by
 * renderFooterRowEnd. The scroll-bar flag, fixed at construction, only changes the global style
 * class.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class DialogLayout extends Layout {
    private final boolean _wantsScrollBars;


    public DialogLayout(boolean wantsScrollBars) {
        _wantsScrollBars = wantsScrollBars;
    }


    /**
     * Returns "nps" when scroll bars are wanted, otherwise "nps noscroll".
     */
    public String getGlobalStyleClass() {
        return _wantsScrollBars ? "nps" : "nps noscroll";
    }


    /**
     * Opens the dialog table; width, nextPage and menuBar are not used, and renderBodyEnd must
     * close the tags opened here.
     */
    protected void renderBodyBegin(RequestContext context, HtmlWriter out, int width,
            String nextPage, MenuBar menuBar) throws IOException {
        out.write("\n<table");
        Html.renderParam(out, "class", "dialog");
        out.write("><tbody>\n");
    }


    protected void renderBodyEnd(RequestContext context, HtmlWriter out, int width, Drawable modePool)
            throws IOException {
        out.write("</tbody></table>\n");
    }

    public void renderOnlineHelp(RequestContext context, HtmlWriter out)
            throws IOException {
        Html.renderOnlineHelpLink(context, out);
    }

    /**
     * Writes nothing for a null title, so an untitled dialog has no header row; otherwise the
     * title is localized for the request's preferred locales and framed by bar divs.
     */
    protected void renderHeaderRow(RequestContext context, HtmlWriter out, LocalizedString title)
            throws IOException {
        if (title != null) {
            out.write("<tr><th>\n");
            out.write("<div");
            Html.renderParam(out, "class", "lbardrk");
            out.write("> </div>\n");
            out.write("<div");
            Html.renderParam(out, "class", "lbar");
            out.write(">");
            out.write("<h1>");
            out.write(title, context.getPreferredLocales());
            out.write("</h1>\n");
            out.write("</div>\n");
            out.write("<div");
            Html.renderParam(out, "class", "lbarlit");
            out.write("> </div>\n");
            out.write("<div");
            Html.renderParam(out, "class", "mbardrk");
            out.write("> </div>\n");
            out.write("</th></tr>\n");
        }
    }


    /**
     * Opens the footer cell; callers write the footer content, such as help link and buttons,
     * before renderFooterRowEnd closes it.
     */
    public void renderFooterRowBegin(HtmlWriter out) throws IOException {
        out.write("<tr><td");
        Html.renderParam(out, "class", "dialogbtm");
        out.write(">");
    }


    public void renderFooterRowEnd(HtmlWriter out) throws IOException {
        out.write("</td></tr>\n");
    }
}
