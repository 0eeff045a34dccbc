package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This page is used to find out whether the user has JavaScript enabled.
 *
 * Method: When entering, the user is redirected to this page. It executes JavaScript that
 * reloads it with a parameter marking JavaScript as enabled, after which the user is sent
 * back to the original page. Without JavaScript a meta refresh reloads this page with an
 * additional parameter such that the appropriate message is displayed. This message has a
 * retry link to repeat the test.
 */
public class JavaScriptCheckPage extends Page {
   private static Log _log = LogFactory.getLog(JavaScriptCheckPage.class);

   final LocalizedString _title =  new LocalizedMessage(
         "js_check_page_title", "com.belbelio.cm.htmlgui.browse.localizer");
   final LocalizedString _windowTitle =  new LocalizedMessage(
         "js_check_page_window_title", "com.belbelio.cm.htmlgui.browse.localizer");
   final LocalizedString _retryLabel =  new LocalizedMessage(
         "js_check_page_retry_button", "com.belbelio.cm.htmlgui.browse.localizer");
   final LocalizedString _errorMessage =  new LocalizedMessage(
         "js_check_page_error_message", "com.belbelio.cm.htmlgui.browse.localizer");

   /** The original uri, after the test completes, the user should be sent to this page. */
   private URI _returnUri;

   /**
    * These parameter names are shared by the rendered script, the meta refresh and
    * prepareForRendering, so all of them must use the same names.
    */
   private final String JS_ENABLED_PARAM = "jsEnabled";
   private final String SHOW_ERROR_PARAM = "showError";
   private final String NPS_ROOT_FRAME_NAME = "npsRootFrameName";
   /** If set, an error message is displayed. Use the retry button to repeat the test. */
   private boolean _showError = false;
   /** A layout without menu bar. */
   private static final Layout _layout = new ErrorLayout(null, false);
   /** Rendered as a link on the error message to repeat the test. */
   private LinkButton _retryButton;
   /**
    * Values of JS_ENABLED_PARAM that prepareForRendering recognises; the rendered script sends
    * YEAH_SURE.
    */
   private static final String YEAH_SURE = "yesSir";
   private static final String NO_SORRY = "noMam";

   public JavaScriptCheckPage(String fullName) {
      super(fullName);
   }

   /**
    * The retry button refreshes this page, and prepareForRendering then chooses what is shown from
    * the request parameters.
    */
   protected void init() {
      _retryButton = new LinkButton("retry");
      _retryButton.addLinkButtonListener(new LinkButtonListener() {
         public void buttonPressed(LinkButtonEvent e) throws IOException {
            // reload the page to repeat the test
            RequestContext context = e.getContext();
            context.refresh();
         }
      });
      add(_retryButton);
   }

   /**
    * Sends the user back to the return URI and removes this page from the page manager. It is only
    * called once the test has an outcome.
    */
   private void leave(RequestContext context) throws IOException {
      // redirect with the original url
      context.sendRedirect(_returnUri);
      // close this page
      SystemInfo.getInstance().getPageManager().removePage(getFullName());
   }

   /**
    * JS_ENABLED_PARAM is checked before SHOW_ERROR_PARAM, so a request that carries both ends the
    * test instead of showing the message. A request with neither shows the test page.
    */
   protected void prepareForRendering(RequestContext context) throws IOException {
      if (YEAH_SURE.equals(context.getParameters().get(JS_ENABLED_PARAM))) {
         // we got here via the yea-sure redirect, all is well
         _log.info("JavaScript is enabled, continuing at: " + _returnUri);
         _showError = false;
         // The frame name is the self.name value that the script appended to the redirect URL.
         SessionData.getInstance().setRootFrameName(
               (String) context.getParameters().get(NPS_ROOT_FRAME_NAME));
         SessionData.getInstance().setJavaScriptEnabled(true);
         leave(context);
      }
      else if (NO_SORRY.equals(context.getParameters().get(JS_ENABLED_PARAM))) {
         // we got here via the too-bad redirect, allow the user to continue browsing without
         // JavaScript
         _log.info("JavaScript is not enabled, continuing at: " + _returnUri);
         _showError = false;
         SessionData.getInstance().setJavaScriptEnabled(false);
         leave(context);
      }
      else if (context.getParameters().get(SHOW_ERROR_PARAM) != null) {
         // no javascript, the meta refresh brought us here
         _showError = true;
         _log.info("JavaScript is not enabled. Will display message.");
      }
      else {
         _showError = false;
         _log.info("Displaying JavaScript test page.");
      }
   }

   /**
    * Resets the error flag and redirects to this page without parameters, which lands in the last
    * branch of prepareForRendering and renders the test page.
    */
   public void enter(RequestContext context, URI returnUri)
         throws IOException {
      _returnUri = returnUri;
      _showError = false;
      // initiate the first redirect to see if javascript is enabled
      redirect(context, getUri(null));
   }

   protected void render(RequestContext context, HtmlWriter out)
         throws IOException {
      // The query strings below are appended with "?", so this relies on getUri(null) returning a
      // URI without a query.
      URI encodedUri = getUri(null);

      if (_showError) {
         // page that displays error message
         List locales = SessionData.getInstance().getUserInfo().getPreferredLocales();
         Layout.renderBegin(context, out, _layout, _windowTitle, 0, null, null, null, null);
         out.write("<h1 class='fehler'>");
         out.write(_title, locales);
         out.write("</h1>\n");
         out.write("<div class='fehlertxt'>");
         out.write(_errorMessage, context.getPreferredLocales());
         out.write("<div style='margin-top:2em'>");
         Html.renderAnchor(context, out, _retryButton);
         out.write(_retryLabel, locales);
         out.write("</a>");
         out.write("</div>\n");
         out.write("</div>\n");
         Layout.renderEnd(context, out, _layout, 0, null);
      }
      else {
         // JavaScript page
         out.write("<html><head>");
         Html.renderScript(out, false, null);
         // A window without a name gets the root frame name stored in the session, so the name
         // sent back is never empty. The name is escaped because it is placed inside a quoted
         // string literal.
         out.write("if (self.name == '') {" + // NPS sets a name
              "self.name='" + escapeJavaScript(
                  String.valueOf(SessionData.getInstance().getRootFrameName())) + "';" +
            "}");
         // The script comes before the meta refresh, so with JavaScript on its redirect starts
         // first. Without JavaScript, only the meta refresh acts.
         out.write("window.location.href=\"" + encodedUri + "?" +
               JS_ENABLED_PARAM + "=" + YEAH_SURE + "&" +
               NPS_ROOT_FRAME_NAME + "=\" + self.name;");
         out.write("</script>");
         // the "else" branch, if javascript is not enabled or supported
         out.write("<meta http-equiv=\"refresh\" content=\"0;URL=");
         // Only the presence of SHOW_ERROR_PARAM is checked, so its value does not matter.
         out.write(encodedUri + "?" + SHOW_ERROR_PARAM + "=goAhead\"");
         out.write(">");
         out.write("</head>");
         out.write("</html>\n");
      }
   }

   /**
    * Returns the given text as the content of a JavaScript string literal, with every
    * character other than letters, digits, '_', '-' and blanks written as a unicode escape.
    */
   private static String escapeJavaScript(String value) {
      StringBuffer result = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ' ') {
            result.append(c);
         }
         else {
            result.append(String.format("\\u%04x", Integer.valueOf(c)));
         }
      }
      return result.toString();
   }
}
