package com.belbelio.libs.htmlgui;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * A row of tabs. Each tab is a {@link TabView} registered as a sub view; the tab whose name
 * {@link #getSelectedTabView()} returns is shown as selected.
 */
public abstract class TabListView extends View {

  /**
   * Returns the name of the selected tab view.
   */
  protected abstract String getSelectedTabView();

  /**
   * Prints the tab views in the order of their registration.
   */
  public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    for (Iterator i = getSubViews().iterator(); i.hasNext();) {
      ((View) i.next()).printHTML(out, request, response);
    }
  }
}
