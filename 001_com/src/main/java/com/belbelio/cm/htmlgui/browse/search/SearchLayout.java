/*
 * Layout for the search dialog. renderBodyBegin opens a table with the "spezdlg" class and writes
 * a header row holding the menu bar, and renderBodyEnd closes that table, so the two must be
 * called as a pair around the content. Footer rows are cells with the "dialogbtm" class.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.LayoutWithMenu;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class SearchLayout extends LayoutWithMenu {

  protected void renderBodyBegin(RequestContext context, HtmlWriter out, int maxCols, String tagPrefix, MenuBar menuBar) throws IOException {
    out.write("<table");
    Html.renderParam(out, "class", getStyleClass());
    out.write(">");

    out.write("<tr><th class='spezhpt'>");
    // A null menu bar still yields an empty header cell, so the table keeps its header row.
    if (menuBar != null) {
      menuBar.render(context, out);
    }
    out.write("</th></tr>\n");

  }

  protected void renderBodyEnd(RequestContext context, HtmlWriter out, int maxCols, Drawable child) throws IOException {
    out.write("</table>");
  }

  public String getStyleClass() {
    return "spezdlg";
  }

  public String getGlobalStyleClass() {
    return "nps noscroll";
  }

  public void renderFooterRowBegin(HtmlWriter out) throws IOException {
    out.write("<tr><td");
    Html.renderParam(out, "class", "dialogbtm");
    out.write(">");
  }

  public void renderFooterRowEnd(HtmlWriter out) throws IOException {
    out.write("</td></tr>\n");
  }
}
