/*
 * Renders the frame of the bookmark view as an HTML table. renderBodyBegin opens the table and
 * writes a header row with the optional menu bar, the navigator's path link and a divider, and
 * renderBodyEnd closes the table. Footer rows span as many columns as the navigator reports.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.LayoutWithMenu;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

class BookmarksLayout extends LayoutWithMenu {
	
	private final Navigator _navigator;
	
	BookmarksLayout(Navigator navigator) {
		_navigator = navigator;
	}

	protected void renderBodyBegin(RequestContext context, HtmlWriter out, int colspan, String tableClass, MenuBar menu) throws IOException {
		out.write("<table");
		Html.renderParam(out, "class", getStyleClass());
		out.write(">");
		out.write("<tr><th class='spezhpt'>");
		// The header row is still written when no menu bar is given, holding only the path link
		// and divider.
		if (menu != null) {
			menu.render(context, out);
		}
		_navigator.getPathLink().render(context, out);
		out.write("<div class='mbardrk'> </div>");
		out.write("</th></tr>\n");
	}

	protected void renderBodyEnd(RequestContext context, HtmlWriter out, int colspan, Drawable drawable) throws IOException {
		// Closes the table opened in renderBodyBegin, and the drawable is not rendered here.
		out.write("</table>");
		
	}

	public void renderFooterRowBegin(HtmlWriter out) throws IOException {
		out.write("<tr><td");
		Html.renderParam(out, "class", "dialogbtm");
		// Spanning the navigator's column count makes the footer cell as wide as the listing rows.
		Html.renderParam(out, "colspan", _navigator.getNumberOfColumns());
		out.write(">\n");
	}
	
	public void renderFooterRowEnd(HtmlWriter out) throws IOException {
		out.write("</td></tr>\n");
	}
	
	public String getStyleClass() {
		return "spezdlg";
	}
	
	public String getGlobalStyleClass() {
		return "nps noscroll";
	}
	
}
