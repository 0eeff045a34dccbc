package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Menubar-less {@link Layout} for error pages. The stack trace of
 * the exception is written as an HTML comment at the beginning of
 * the document.
 */
public class ErrorLayout extends Layout {

  private boolean _isInline;
  private Throwable _exception;


  /**
   * Creates a new error layout for the given exception.
   *
   * @param exception the exception that caused this error.
   * @param isInline whether the error is rendered inline, without title bar.
   */
  public ErrorLayout(Throwable exception, boolean isInline) {
    super();
    _exception = exception;
    _isInline = isInline;
  }


  protected void renderAtDocumentBegin(HtmlWriter out) throws IOException {
    renderTraceAsComment(out, _exception);
  }

  /**
   * An inline error page does not ask for keep-alive.
   */
  protected boolean wantsKeepAlive() {
    // no keep-alive when rendered inline
    return !_isInline;
  }

  protected void renderBodyBegin(RequestContext context, HtmlWriter out,
                                 int colspan, String tableClass,
                                 MenuBar menu)
      throws IOException {
    out.writeln("<table class='spez' cellpadding=0>");
    // The title bar is left out for inline errors, so only the message cell is rendered.
    if (!_isInline) {
      out.writeln("<tr>");
      out.writeln("<th><div class='mbarlit'> </div>");
        out.write("<div");
        Html.renderParam(out, "class", "lbar");
        out.writeln(">");
          out.write("<h1>");
            out.write(AlertPage.TITLE, context.getPreferredLocales());
          out.writeln("</h1>");
        out.writeln("</div>");
        out.writeln("<div class='mbardrk'> </div>");
      out.writeln("</th>");
      out.writeln("</tr>");
    }

    out.write("<tr"); Html.renderParam(out, "style", "height: 100%;"); out.write(">");
    out.write("<td");
      Html.renderParam(out, "class", "dialogtxt");
      Html.renderParam(out, "style", "vertical-align: middle;");
      Html.renderParam(out, "height", "100%");
      Html.renderParam(out, "align", "center");
    out.writeln(">");
  }


  protected void renderBodyEnd(RequestContext context, HtmlWriter out,
      int colspan, Drawable drawable) throws IOException {
    out.writeln("</td>");
    out.writeln("</tr>");
    out.writeln("</table>");
  }

  private static void renderTraceAsComment(HtmlWriter out, Throwable exception) throws IOException {
    if (exception != null) {
      out.writeln("<!--");
      StringWriter s = new StringWriter();
      PrintWriter p = new PrintWriter(s);
      exception.printStackTrace(p);
      p.close();
      // Every "--" in the trace is replaced with two other characters, so the text cannot close or
      // break the surrounding HTML comment.
      out.write(s.toString().replaceAll("--", "\uff0d\uff0d"));
      out.writeln("-->");
    }
  }

}
