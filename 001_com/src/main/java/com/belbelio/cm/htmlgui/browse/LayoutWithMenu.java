/*
 * Layout base that, after the common scripts written by Layout, adds a script tag loading the menu
 * script; subclasses still render the body.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menu.ScriptPage;
import com.belbelio.libs.page.HtmlWriter;

import java.io.IOException;

/**
 * Abstract base class for layouts with menu bar.
 */
public abstract class LayoutWithMenu extends Layout {

   protected void renderScripts(HtmlWriter out) throws IOException {
      super.renderScripts(out);
      renderMenuScript(out);
   }

   private void renderMenuScript(HtmlWriter out) throws IOException {
      out.write("<script");
      Html.renderParam(out, "type", "text/javascript");
      Html.renderParam(out, "src", ScriptPage.getUri());
      // Deferred, so the menu script runs only after the document is parsed.
      Html.renderParam(out, "defer", "defer");
      out.write("></script>\n");
   }

}
