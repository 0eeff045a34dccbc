/*
 * Serves the GUI's pages through the inherited dispatch logic, using the GuiPages map, and turns a
 * DispatchException into an HTML error page. On that error path it unwraps a servlet root cause
 * and logs it under a fresh occurrence id. It then picks a RequestContext, prefers a localizable
 * cause for the shown message, and renders the page inside an ErrorLayout with suitable buttons.
 * Last, it removes the failed target page from the page manager; for a subpage it also removes
 * each further subpage on its chain of return pages. The protected initUser hook sets the session
 * theme from the user's preferences, and checkJavaScript sends a session to the CheckJavaScript
 * page while JavaScript is still unchecked.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.IframeComponentPage;
import com.belbelio.cm.htmlgui.browse.menu.MenuProvidingPage;
import com.belbelio.cm.htmlgui.browse.menuaction.Logout;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.AuxillaryPage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.OutOfSequenceException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.PageMap;
import com.belbelio.libs.page.PageServlet;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatchPageServlet extends PageServlet {

  private static final long serialVersionUID = 4844333194007467590L;

  /**
   * The class for the logger is resolved by name through loadClass and cached in
   * dispatchPageServletClass the first time it is needed.
   */
  private static Log _log = LogFactory.getLog(DispatchPageServlet.dispatchPageServletClass == null
      ? (dispatchPageServletClass = loadClass("com.belbelio.cm.htmlgui.browse.DispatchPageServlet"))
      : DispatchPageServlet.dispatchPageServletClass);

  /**
   * Every error page string comes from the same localizer bundle and is resolved per request
   * against the preferred locales.
   */
  private static final LocalizedString TITLE =
      new LocalizedMessage("error_page_title", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString WINDOW_TITLE =
      new LocalizedMessage("error_page_window_title", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString SUBTITLE =
      new LocalizedMessage("error_page_subtitle", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString REASON =
      new LocalizedMessage("error_page_reason", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString DETAILS =
      new LocalizedMessage("error_page_details", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString CONTINUE =
      new LocalizedMessage("error_page_continue_button", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString LOGOUT =
      new LocalizedMessage("error_page_logout_button", "com.belbelio.cm.htmlgui.browse.localizer");

  private static final LocalizedString CLOSE =
      new LocalizedMessage("error_page_close_button", "com.belbelio.cm.htmlgui.browse.localizer");


  protected PageMap getMap() {
    return GuiPages.getInstance();
  }


  protected void doDispatch(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    try {
      // Only DispatchException is handled here; an IOException or an unchecked exception from
      // dispatch goes on to the container.
      super.dispatch(req, resp);
    } catch (DispatchException e) {
      handleDispatchException(req, resp, e);
    }
  }


  private void handleDispatchException(HttpServletRequest request,
      HttpServletResponse response,
      DispatchException dispatchException) throws IOException {
    // The cause is what gets reported; the page carried by the dispatch exception is used only to
    // build a context when the cause has none.
    Throwable exception = dispatchException.getCause();
    Page page = dispatchException.getPage();

    if (exception instanceof ServletException) {
      // A ServletException is swapped for its root cause when it has one, so the type checks and
      // the message below see the underlying failure.
      Throwable rootCause = ((ServletException)exception).getRootCause();
      if (rootCause != null)
        exception = rootCause;
    }

    // The same id goes into the log entry with the stack trace and onto the rendered page, which
    // links what the user sees to the log.
    String occurrenceId = StatelessPage.ID_FACTORY.createId().toString();
    _log.error("\n***\n*** Encountered an error with occurrence id " + occurrenceId + " :\n***\n",
               exception);

    RequestContext context;
    // Out-of-sequence and page-error exceptions carry the context of the failed request; for any
    // other cause a new context is built from the raw request and response and the dispatch
    // exception's page.
    if (exception instanceof OutOfSequenceException) {
      context = ((OutOfSequenceException)exception).getContext();
    } else if (exception instanceof PageErrorException) {
      context = ((PageErrorException)exception).getContext();
    } else {
      context =
        new RequestContext(request, response, page, 0, false);
    }

    // An out-of-sequence error keeps its own type so the renderer shows its dedicated message
    // rather than the text of some cause.
    if (!(exception instanceof OutOfSequenceException)) {
      // find the first localizable exception in the causal chain
      LocalizableException localizableException = searchForLocalizableException(exception);
      if (localizableException != null) exception = localizableException;
    }

    // The charset must be set before the writer is obtained, which happens in the argument list
    // just below, or the page would not be written as UTF-8.
    context.getResponse().setContentType("text/html; charset=UTF-8");
    renderException(context,
                    new HtmlWriter(response.getWriter()),
                    exception,
                    occurrenceId);

    // For a subpage the loop removes it and then each return page that is still a Subpage,
    // stopping at the first one that is not. For example, dialog A returning to dialog B returning
    // to list page C removes A and B and keeps C.
    PageManager manager = SystemInfo.getInstance().getPageManager();
    page = context.getTargetPage();
    if (page instanceof Subpage)
      for (; page instanceof Subpage; page = ((Subpage) page).getReturnPage())
        manager.removePage(page.getFullName());
    else if (page != null && !(page instanceof IframeComponentPage)) {
      BrowseManager navigator = null;
      if (page instanceof MenuProvidingPage)
        navigator = ((MenuProvidingPage) page).getBrowseManager();

      manager.removePage(page.getFullName());

      if (navigator != null)
        navigator.fixPreferences(SessionData.getInstance().getPreferences());
    }
  }

  /**
   * The search starts at the first cause, so the given exception itself is never returned even if
   * it is localizable; the first LocalizableException further down wins, and null means the chain
   * ended without one.
   */
  private LocalizableException searchForLocalizableException(Throwable exception) {
    Throwable e = exception;
    while (e.getCause() != null) {
      e = e.getCause();
      if (e instanceof LocalizableException)
        return (LocalizableException)e;
    }
    return null;
  }

  private static void renderException(RequestContext context,
                                      HtmlWriter out,
                                      Throwable exception,
                                      String occurrenceId)
      throws IOException {
    // Choice of message: a page error's own description, a fixed out-of-sequence text, a guessed
    // bundle key for a localizable exception, or else the raw message. Raw exception text is
    // HTML-escaped before it is wrapped in LocalizedText.
    LocalizedString message, help = null;
    if (exception instanceof PageErrorException)
      message = ((PageErrorException)exception).getDescription();
    else if  (exception instanceof OutOfSequenceException)
      message = new LocalizedMessage("out_of_sequence_message",
                                     "com.belbelio.cm.htmlgui.browse.localizer");
    else if (exception instanceof LocalizableException) {
      final LocalizableException lex = (LocalizableException)exception;
      // The exception's message serves as the key suffix and its arguments fill the message; if no
      // bundle has the key, the escaped unlocalized message is shown instead.
      message = guessLocalizedStringForKey(exception.getMessage(),
                                           lex.getArguments(),
                                           context.getPreferredLocales());
      if (message == null)
        message = new LocalizedText(escapeHtml(lex.getUnlocalizedMessage()));
    } else {
      String msg = exception.getMessage();
      // A missing or empty message falls back to the class name, so a NullPointerException without
      // a message shows "java.lang.NullPointerException".
      if (msg == null || msg.length() == 0)
        msg = exception.getClass().getName();
      message = new LocalizedText(escapeHtml(msg));
    }
    List locales = context.getPreferredLocales();
    help = new LocalizedMessage("error_page_admin_help", "com.belbelio.cm.htmlgui.browse.localizer",
                                true);
    // ErrorLayout writes the stack trace into an HTML comment at the start of the document, and
    // drops its title bar when the target is an iframe component page.
    Layout layout = new ErrorLayout(exception,
                                    context.getTargetPage() instanceof IframeComponentPage);
    // renderBegin and renderEnd must bracket the body with the same layout and the same 1 so the
    // opened table structure is closed.
    Layout.renderBegin(context, out, layout, WINDOW_TITLE, 1);

    out.write("<table border='0' cellpadding='0' cellspacing='0'");
    out.writeln("width='75%'>");
    out.writeln("<tr>");
      out.write("<td valign='top'>");
        Html.renderImage(out, "ico_hinweis.png", TITLE, locales);
      out.write("</td>");
      out.write("<td valign='top'><h1 class='fehler'>");
        out.write(TITLE, locales);
      out.writeln("</h1>");
      out.write("<div class='fehlertxt'>");
        out.write(SUBTITLE, locales);
        out.writeln("<p></p>");
        out.write(REASON, locales);
        out.writeln("<p></p>");
        out.write(message, locales);
        // Only XMLAPI server answer errors add the details fieldset listing the server's error
        // stack.
        if (exception instanceof XMLAPIServerAnswerException)
          renderErrorStack((XMLAPIServerAnswerException)exception, out, locales);
        out.writeln("<p></p>");
        out.write(help, locales);
        out.write(" <span class='fehlernr'>");
        out.write(occurrenceId);
        out.writeln("</span>");
      out.write("</div>");
      out.writeln("</td>");
    out.writeln("</tr>");
    out.writeln("</table>");
    renderSubmitButtonForException(context, out);

    Layout.renderEnd(context, out, layout, 1, null);
  }


  private static void renderErrorStack(XMLAPIServerAnswerException exception,
                                       HtmlWriter out,
                                       List locales)
      throws IOException {
    // Nothing is written for an empty stack; each entry's message goes through String.valueOf, so
    // a null message prints as "null", and is escaped before output.
    XMLAPICode.ErrorStack stack = exception.getCode().getErrorStack();
    if (stack.size() > 0) {
      out.writeln("<fieldset class='fehlerdetails'>");
      out.writeln("<legend class='fehlerdetails'>");
      out.write(DETAILS, locales);
      out.writeln("</legend>");
      Iterator i = stack.iterator();
      while (i.hasNext()) {
        XMLAPICode.ErrorStackEntry entry = (XMLAPICode.ErrorStackEntry)i.next();
        out.writeln("<div>" + escapeHtml(String.valueOf(entry.getErrorMessage())) + "</div>");
      }
      out.writeln("</fieldset>");
    }
  }


  /**
   * Escapes the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
   * Returns null for null input.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }


  /**
   * Tries to find a localized string for the given message code.
   * <p/>
   * This method appends the message code to several well-known resource
   * bundle paths commonly used for error messages. If none of these
   * matches, <code>null</code> is returned.
   *
   * @param key the unlocalized message that represents the message code.
   * @param arguments the arguments of the message.
   * @param locales the locales in order of decreasing preference.
   * @return the localized string or <code>null</code> if nothing was found.
   */
  public static LocalizedString guessLocalizedStringForKey(String key,
                                                           Object[] arguments,
                                                           List locales) {
    // The order matters, because the first base name whose key is available in the given locales
    // wins. For key "x" the first candidate is "com.belbelio.cm.htmlgui.x", all from the CMHTMLGUI
    // bundle.
    final String[] baseNames = new String[] {
      "com.belbelio.cm.htmlgui",
      "com.belbelio.libs.htmlgui",
      "com.belbelio.libs.htmlgui.views",
      "com.belbelio.libs.httpconnectivity",
      "com.belbelio.libs.jif",
      "com.belbelio.libs.util",
      "com.belbelio.libs.xmlapi",
      "com.belbelio.libs.jif.cm",
    };
    // Each candidate key is a base name, a dot and the key, and all candidates are looked up in
    // the single CMHTMLGUI bundle with the same arguments; the loop stops at the first one that is
    // available.
    for(int i=0; i < baseNames.length; i++){
      LocalizedString message =
          new LocalizedMessage(baseNames[i] + '.' + key,
              "com.belbelio.cm.htmlgui.CMHTMLGUI",
              arguments);
      if (message.isAvailable(locales))
        return message;
    }
    return null;
  }


  /**
   * A subpage with a return page gets one Close button that runs npsWindowClose. A page that is
   * top level (no page, not an iframe page, or an iframe page that is its own top-level page) gets
   * Logout and Continue. An iframe page nested in another page gets no buttons.
   */
  private static void renderSubmitButtonForException(RequestContext context,
                                                     HtmlWriter out)
      throws IOException {
    Page page = context.getTargetPage();
    if (page instanceof Subpage && ((Subpage)page).getReturnPage() != null) {
      out.write("<tr><td class='dialogbtm'>");
      Html.renderButton(context, out, null,
                        CLOSE.get(context.getPreferredLocales()),
                        "npsWindowClose");
      out.write("</td></tr>");
    } else if (
        (page == null) || !(page instanceof IframePage) || (((IframePage) page).getTopLevelPage() == page)) {
      // Continue leads to the context path plus "/NPS/Start"; a context path of "/cm" gives
      // "/cm/NPS/Start".
      URI uri = URI.create(SystemInfo.getInstance().getContextPath() + "/NPS/Start");

      out.write("<tr><td class='spezbtm'>");

      // Each button sits in its own form so that each one submits to its own action.
      out.write("<form action='"); out.write(Logout.getLogoutURI().toString()); out.write("'>");
        Html.renderButton(context, out, null,
                          LOGOUT.get(context.getPreferredLocales()));
      out.write("</form>");

      out.write("<form action='"); out.write(uri.toString()); out.write("'>");
        Html.renderButton(context, out, null,
                          CONTINUE.get(context.getPreferredLocales()));
      out.write("</form>");
      out.write("</td></tr>");
    }
  }


  /**
   * The theme is looked up by the "theme" preference value and set on the current session.
   */
  protected void initUser(RequestContext context) {
    SessionData sessionData = SessionData.getInstance();
    UserPreferences preferences = sessionData.getPreferences();
    SessionData.getInstance()
        .setTheme(SystemInfo.getInstance().getThemeManager().getTheme((String)preferences.get("theme")));
  }


  protected void checkJavaScript(RequestContext context, Page page)
      throws IOException, PageException {
    // The check runs only while the session is not marked as checked, and never for auxiliary
    // pages or for the check page itself, which would otherwise send itself to itself.
    if (!SessionData.getInstance().isJavaScriptChecked()
        && !(page instanceof AuxillaryPage)
        && !page.getName().equals("CheckJavaScript")) {

      HttpServletRequest req = context.getRequest();
      HttpServletResponse res = context.getResponse();

      JavaScriptCheckPage jsCheckPage = (JavaScriptCheckPage) SystemInfo.getInstance()
          .getPageManager().getPage("CheckJavaScript");
      // The check page receives the URL of the current request, with session encoding, as its
      // return URI.
      jsCheckPage.enter(context, getReturnUri(req, res));
    }
  }


  private static URI getReturnUri(HttpServletRequest req,
                                  HttpServletResponse res) {
    // encodeRedirectURL may add the session id to the URL when the session is not tracked by
    // cookies.
    return URI.create(res.encodeRedirectURL(getCurrentUrl(req)));
  }


  /**
   * The request URI "/cm/NPS/b" with the query "id=5" gives "/cm/NPS/b?id=5"; without a query
   * string no "?" is added.
   */
  private static String getCurrentUrl(HttpServletRequest req) {
    StringBuffer url = new StringBuffer(req.getRequestURI());
    String queryString = req.getQueryString();
    if (queryString != null) {
      url.append("?");
      url.append(queryString);
    }
    return url.toString();
  }


  protected boolean isGoodStartTargetPage(String pageName) {
    // Only the page name "b" counts as a good start target.
    return "b".equals(pageName);
  }



  static Class dispatchPageServletClass;

  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause, and
   * the outer catch passes every throwable through rethrow unchanged.
   */
  static Class loadClass(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
      }
    } catch (Throwable t) {
      throw DispatchPageServlet.<RuntimeException>rethrow(t);
    }
  }
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  throw (T) thrown;
}
}
