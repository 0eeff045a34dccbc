/*
 * Layout for iframe content. No keep-alive is requested, both body hooks render nothing, and the
 * global CSS class follows the scrolling flag.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

public class IframeLayout extends Layout {
  
  private boolean _isScrolling;
  private String _cssClass;

  public IframeLayout(boolean isScrolling) {
    setScrolling(isScrolling);
  }
  
  public void setScrolling(boolean isScrolling) {
    _isScrolling = isScrolling;
    // Scrolling maps to "nps scroll" and no scrolling to "nps noscroll". A later setScrolling call
    // overwrites any class set directly with setGlobalStyleClass.
    setGlobalStyleClass(_isScrolling ? "nps scroll" : "nps noscroll");
  }

  public String getGlobalStyleClass() {
    return _cssClass;
  }

  public void setGlobalStyleClass(String cssClass) {
    _cssClass = cssClass;
  }

  protected boolean wantsKeepAlive() {
    return false;
  }

  /**
   * Both body hooks are empty, so the width and menu bar arguments are ignored for iframe content.
   */
  protected void renderBodyBegin(
      RequestContext context,
      HtmlWriter out, int width,
      String bodyCssClass, MenuBar menubar) {
  }

  protected void renderBodyEnd(
      RequestContext context, HtmlWriter out,
      int width, Drawable menubar) {
  }
}
