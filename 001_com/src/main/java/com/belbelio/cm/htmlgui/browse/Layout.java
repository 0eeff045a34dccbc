package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.ClippedString;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.StyleSheetPage;
import com.belbelio.libs.version.Version;

import java.io.IOException;
import java.util.List;

/**
 * Defines page layout. The design knowledge is collected in this class
 * and its subclasses.
 */
public abstract class Layout {
   /**
    * Maximum length to which node info is clipped in renderAffectedNode.
    */
   public final static int MAX_PATH_LENGTH = 100;

   /**
    * Advanced CSS-style firefox scrolling.
    * use this style class if you need it for the nps-desktop browser
    * only (e.g. preview) or special windows.
    */
   public final static String NPS_NON_SCROLLING = "nps noscroll";

   /** Ordinary NPS page scrolling with statusbar. */
   public final static String NPS_STYLE = "nps";

   private final static String DRAG_AND_DROP_SCRIPT = "/dragAndDrop.js";

   /**
    * Every Layout is built through the protected constructor, which gives a non-dialog layout with
    * style class NPS_STYLE and no style.
    */
   private boolean _isDialog;
   private String _globalStyleClass;
   private String _style;

   protected Layout() {
      this(false, NPS_STYLE, null);
   }

   private Layout(boolean isDialog, String globalStyleClass, String style) {
      _isDialog = isDialog;
      _globalStyleClass = globalStyleClass;
      _style = style;
   }

   private boolean isDialog() {
      return _isDialog;
   }

   public String getStyleClass() {
      return _style;
   }

   public String getGlobalStyleClass() {
      return _globalStyleClass;
   }

   /**
    * @param context The page context that provides the parameter values if
    *                the layout settings are determined by data from
    *                request parameters.
    * @param out     The target writer where the HTML output is directed to.
    * @param layout  The layout handling the details of the actual format.
    * @param windowTitle The title shown in the window title bar.
    * @param colspan The number of columns in the main body. Set to
    *                zero if body covers only one column.
    */
   public static void renderBegin(RequestContext context, HtmlWriter out,
         Layout layout, LocalizedString windowTitle, int colspan) throws IOException {
      // Same as the full variant, with no table class, onload script, menu or form.
      renderBegin(context, out, layout, windowTitle, colspan, null, null, null, null);
   }

   /**
    * @param context The page context that provides the parameter values if
    *                the layout settings are determined by data from
    *                request parameters.
    * @param out     The target writer where the HTML output is directed to.
    * @param layout  The layout handling the details of the actual format.
    * @param windowTitle The title shown in the window title bar.
    * @param colspan The number of columns in the main body. Set to
    *                zero if body covers only one column.
    * @param tableClass The CSS class for the main table.
    * @param onLoadScript JavaScript code to be executed on load.
    * @param menu The menu bar
    * @param form The form enclosing the body, or null.
    */
   public static void renderBegin(RequestContext context, HtmlWriter out,
         Layout layout, LocalizedString windowTitle, int colspan, String tableClass,
         String onLoadScript, MenuBar menu, Form form) throws IOException {

      // Without user info the locales stay null, and that null is passed on to the title lookup.
      UserInfo userInfo = SessionData.getInstance().getUserInfo();
      List locales = null;
      if (userInfo != null) {
         locales = userInfo.getPreferredLocales();
      }

      // determine via user agent which doctype should be used (quirks or strict)
      String userAgent = context.getRequest().getHeader("User-Agent");
      // Transitional without a system identifier keeps MSIE in quirks mode. Other browsers get the
      // loose.dtd URL.
      boolean useQuirksMode = (userAgent != null && userAgent.indexOf("MSIE") != -1);

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 ");
      out.write("Transitional//EN\"");
      if (!useQuirksMode) {
         out.write(" \"http://www.w3.org/TR/html4/loose.dtd\"");
      }
      out.write(">\n");
      // This hook writes between the doctype and the html element.
      layout.renderAtDocumentBegin(out);
      out.write("<html>\n");
      out.write("<head>\n");
      out.write("<meta");
      Html.renderParam(out, "http-equiv", "content-type");
      Html.renderParam(out, "content", "text/html; charset=UTF-8");
      out.write(">\n");

      out.write("<title>");
      out.write(getCompleteTitle(windowTitle, locales));
      out.write("</title>\n");
      out.write("<link");
      Html.renderParam(out, "rel", "stylesheet");
      Html.renderParam(out, "type", "text/css");
      Html.renderParamEncoded(out, "href",
            StyleSheetPage.getUri(context, "Stylesheet",
               SessionData.getInstance().getTheme()));
      out.write(">\n");

      // Subclasses add their scripts here. LayoutWithMenu appends the menu script after the common
      // script.
      layout.renderScripts(out);

      out.write("</head>\n");
      out.write("<body");
      Html.renderParam(out, "class", layout.getGlobalStyleClass());
      // When the parent window lacks the desktop frames, a top-level window reloads and a framed
      // one is blanked. The return also skips npsShowErrors and onLoadScript, because onLoadScript
      // is appended after it and only runs when the check passes.
      String onLoad = "if (typeof npsGetParentWindow(self).frames.size == 'unknown') {" +
      // this page might not have been loaded in the desktop
      // e.g. an edit page was bookmarked, so we reload it now from
      // the document.write branch
      "  if (self == npsGetParentWindow(self)) {" + "    self.location.reload();" + "  }" +
            " else {" + "    document.write('');" + "  }" + "  return;" + "};" + "npsShowErrors();";
      if (onLoadScript != null) {
         onLoad += onLoadScript;
      }
      if (onLoad != null) {
         out.write(" onload=\"");
         // The handler sits in a double-quoted attribute, so it must be encoded.
         out.writeEncoded(onLoad);
         out.write("\"");
      }
      out.write(">\n");

      // The form opens before the body table. renderEnd closes it only if it gets a form as well,
      // so callers must pass one to both or to neither.
      if (form != null) {
         Html.renderForm(context, out, form, "main", null, null, null);
      }
      layout.renderBodyBegin(context, out, colspan, tableClass, menu);
      layout.renderHeaderRow(context, out, windowTitle);
   }

   /**
    * Returns a window title for an HTML-title tag.
    *
    * @param windowTitle  the page window title
    *
    * @param locales  the user's locales
    *
    * @return window title
    */
   protected static String getCompleteTitle(LocalizedString windowTitle, List locales) {
      // Example: title "Edit" gives "Edit - " followed by the long product name. With no title,
      // only the product name is shown.
      StringBuffer ret = new StringBuffer();
      if (windowTitle != null) {
         ret.append(windowTitle.get(locales));
         ret.append(" - ");
      }
      ret.append(Version.getLongProductName());
      return ret.toString();
   }

   protected void renderScripts(HtmlWriter out) throws IOException {
      writeCommonScript(out);
      // The page's inline definitions (nps.<name> = {defs: ...}) need the namespace object.
      if (requiresDragAndDrop()) {
         Html.renderScript(out, false, null);
         out.write("var nps = {};</script>\n");
      }
   }

   protected void renderAtDocumentBegin(HtmlWriter out) throws IOException {
      // default is no-op
   }

   protected void renderAtBodyEnd(RequestContext context, HtmlWriter out) throws IOException {
      // default is no-op
   }

   public void renderOnlineHelp(RequestContext context, HtmlWriter out) throws IOException {
      // default is no-op
   }

   protected abstract void renderBodyBegin(RequestContext context, HtmlWriter out, int colspan,
         String tableClass, MenuBar menu) throws IOException;

   /**
    * Renders the header row.
    *
    * @param windowTitle The title of the page window.
    */
   protected void renderHeaderRow(RequestContext context,
         HtmlWriter out, LocalizedString windowTitle) throws IOException {
      // default is no-op
   }

   public void renderFooterRowBegin(HtmlWriter out) throws IOException {
      // default is no-op
   }

   public void renderFooterRowEnd(HtmlWriter out) throws IOException {
      // default is no-op
   }

   private static void writeCommonScript(HtmlWriter out) throws IOException {
      out.write("<script");
      Html.renderParam(out, "type", "text/javascript");
      Html.renderParam(out, "src", CommonScriptPage.getUri());
      out.write("></script>\n");
   }

   /**
    * @param status  Text or other drawable displayed in the status bar. This
    *                will typically display the information about the selected objects.
    */
   public static void renderEnd(RequestContext context, HtmlWriter out,
         Layout layout, int colspan, Drawable status)
         throws IOException {
      renderEnd(context, out, layout, colspan, status, null);
   }

   /**
    * @param status  Text or other drawable displayed in the status bar. This
    *                will typically display the information about the selected objects.
    */
   public static void renderEnd(RequestContext context, HtmlWriter out,
         Layout layout, int colspan, Drawable status, Form form)
         throws IOException {
      // Order: close the body, close the form, add the ping frame, run the body-end hook, add the
      // tooltip script, then close the document.
      layout.renderBodyEnd(context, out, colspan, status);
      if (form != null)
         out.write("</form>");
      // Layouts that return false here get no ping frame, so their pages do not keep the session
      // alive.
      if (layout.wantsKeepAlive()) {
         KeepAliveServlet.renderKeepalive(context, out);
      }
      layout.renderAtBodyEnd(context, out);
      if (layout.requiresTooltipLibraryScript()) {
         Html.renderWZTooltipScript(out);
      }
      // After the body, so the script finds the page's list and definitions.
      if (layout.requiresDragAndDrop()) {
         Html.renderScript(out, false, SystemInfo.getNpsUri(DRAG_AND_DROP_SCRIPT), true);
      }
      out.write("</body>\n");
      out.write("</html>\n");
   }

   protected boolean wantsKeepAlive() {
      return true;
   }

   /**
    * Tells whether the page needs the tooltip library script, which renderEnd adds.
    */
   protected boolean requiresTooltipLibraryScript() {
      return true;
   }

   /**
    * Tells whether the page lets the user reorder a list by drag and drop, for which renderEnd adds
    * the script.
    */
   protected boolean requiresDragAndDrop() {
      return false;
   }

   /** Renders the end of the main body and a status bar with {@code status} as content. */
   protected void renderBodyEnd(RequestContext context, HtmlWriter out,
         int colspan, Drawable status) throws IOException {
      // A dialog's nested tables are closed before the footer.
      if (isDialog()) {
         out.write("\n</table>");
         out.write("</td></tr></table></td></tr>\n");
         out.write("<!-- dialog end -->\n");
      }
      out.write("<!-- footer begin -->\n");
      // With colspan > 0 the status bar becomes a row of the main table spanning colspan columns,
      // and the main table is closed here. With 0 the status table stands alone and nothing else
      // is closed.
      if (colspan > 0) {
         out.write("<tr><td");
         Html.renderParam(out, "width", "100%");
         Html.renderParam(out, "class", "nps status-bar");
         Html.renderParam(out, "colspan", colspan);
         out.write(">\n");
      }
      out.write("<table class=\"status-bar\"");
      out.write(" width=\"100%\"><tr>\n");
      if (status != null) {
         out.write("<td>");
         status.render(context, out);
         out.write("</td>\n");
      }
      out.write("</tr></table>\n");
      out.write("<!-- footer end -->\n");
      if (colspan > 0) {
         out.write("</td></tr>\n");
         out.write("</tbody>\n");
         out.write("</table>\n");
      }
   }

   /**
    * Renders a description for the affected nodes above the operation buttons.
    * For a single node its icon and info are printed. For several nodes a message like
    * "<x> nodes selected." is printed.
    */
   public static void renderAffectedNodes(RequestContext context, HtmlWriter out, List affectedNodes)
         throws IOException, PageException {
      // For no selection, a non-breaking space is written so the place is never empty.
      if (affectedNodes == null || affectedNodes.size() == 0) {
         // no selection
         out.write("\u00a0");
      }
      else {
         if (affectedNodes.size() == 1) {
            Node affectedNode = (Node) affectedNodes.get(0);
            renderAffectedNode(context, out, affectedNode);
         }
         else {
            // display a message like "2 nodes selected"
            Integer arg = new Integer(affectedNodes.size());
            out.write(new LocalizedMessage("affected_nodes",
                  "com.belbelio.cm.htmlgui.browse.localizer", new Object[]{arg}),
                  context.getPreferredLocales());
         }
      }
   }

   private static void renderAffectedNode(RequestContext context, HtmlWriter out, Node node)
         throws IOException {
      out.write("<div");
      Html.renderParam(out, "class", "affected-node");
      out.write(">");
      out.write("<div");
      Html.renderParam(out, "class", "inner");
      out.write(">");
      Html.renderIcon(out, node, false, true,
            ViewConfig.getViewConfig(context.getPage()));
      out.write(" ");
      // Long node info is clipped to MAX_PATH_LENGTH characters.
      out.write(new ClippedString(node.getInfo(context.getPreferredLocales()), MAX_PATH_LENGTH),
            context.getPreferredLocales());
      out.write("</div></div>");
   }
}
