/*
 * Serves the JavaScript that swaps toolbar icon images on mouse and focus events. The handlers
 * npsTN, npsTH, npsTA and npsTB are attached to the anchors Toolbar renders. Each one calls
 * npsSetIconState with the index of the image to show among the children of the anchor's first
 * child.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.libs.page.AuxillaryPage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class ToolbarScriptPage extends AuxillaryPage {

  /**
   * Child indices inside the icon span: the placeholder at 0, then the normal, hover and active
   * images in the order renderIcon writes them.
   */
  private static final int BASE = 0;
  private static final int NORMAL = 1;
  private static final int HOVER = 2;
  private static final int DOWN = 3;

  public ToolbarScriptPage(String name) {
    super(name);
  }

  public String getContentType() {
    return "text/javascript;charset=UTF-8";
  }

  protected void render(RequestContext context, HtmlWriter out) throws IOException {

    // handle onmouseout events
    out.writeln("function npsTN(element)");
    out.writeln("{");
    // npsIsActiveLink returns null where currentStyle is undefined. In that case mouseout still
    // resets the icon, while blur, which tests false ==, leaves it as it is.
    out.writeln("  if (true != npsIsActiveLink(element)) {");
    out.writeln("    npsSetIconState(element, " + NORMAL + ");");
    out.writeln("  }");
    out.writeln("}");

    // handle onmouseover events
    out.writeln("function npsTH(element)");
    out.writeln("{");
    out.writeln("  if (true != npsIsActiveLink(element)) {");
    out.writeln("    npsSetIconState(element, " + HOVER + ");");
    out.writeln("  }");
    out.writeln("}");

    // handle onmousedown events
    out.writeln("function npsTA(element)");
    out.writeln("{");
    out.writeln("  npsSetIconState(element, " + DOWN + ");");
    out.writeln("}");

    // handle onblur events
    out.writeln("function npsTB(element)");
    out.writeln("{");
    out.writeln("  if (false == npsIsActiveLink(element)) {");
    out.writeln("    npsSetIconState(element, " + NORMAL + ");");
    out.writeln("  }");
    out.writeln("}");

    // check if the link is active (without a hover over item)
    out.writeln("function npsIsActiveLink(element)");
    out.writeln("{");
    // Reads the anchor's computed z-index through currentStyle, which exists only in browsers that
    // provide it; a value of 1 counts as active.
    out.writeln("  return (typeof element.currentStyle != 'undefined') ? "
        + "(element.currentStyle.zIndex == 1) : null;");
    out.writeln("}");

    // set the current state of an icon (normal/hover/down)
    out.writeln("function npsSetIconState(element, visibleChild)");
    out.writeln("{");
    out.writeln("  var c = element.firstChild.childNodes;");
    // Spans with fewer than three children are left untouched.
    out.writeln("  if (c == null || c.length < 3) {");
    out.writeln("    return");
    out.writeln("  }");
    // Aligns the chosen image with the placeholder and removes the placeholder's background. It
    // then shows only the chosen child among 1 to 3 and sets the placeholder's z-index to 1 plus
    // that index, for example 3 for hover.
    out.writeln("  if (c[visibleChild].offsetTop != c[" + BASE + "].offsetTop) {");
    out.writeln("    c[visibleChild].style.top = c[" + BASE + "].offsetTop + 'px';");
    out.writeln("  }");
    out.writeln("  c[" + BASE + "].style.backgroundImage = 'none';");
    out.writeln("  for (var i = 1; i <= " + DOWN + "; i++) {");
    out.writeln("    c[i].style.visibility = (i == visibleChild) ? 'visible' : 'hidden';");
    out.writeln("  }");
    out.writeln("  c[" + BASE + "].style.zIndex = 1 + visibleChild;");
    out.writeln("}");
  }

  /**
   * The URI depends only on the page name ToolbarScript; the request context is not used.
   */
  public static String getUri(RequestContext context) {
    return PageManager.getPageUri("ToolbarScript", null).toString();
  }

}
