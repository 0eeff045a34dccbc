/*
 * Provides a base for pop-up dialog pages. Each one shows an input form with OK and Cancel
 * buttons, then shows a closing page whose load script hands any result back to the opening window
 * and closes it. The constructor builds the form and buttons, init attaches them and clears the
 * state, and each render picks the input page or the exit page from the _finished flag. The button
 * listeners set that flag: OK only when the subclass's handleOkButton returns a non-null Result,
 * Cancel always. Subclasses supply the title, the form fields and the conversion of input into a
 * Result.
 */
package com.belbelio.cm.htmlgui.browse.editorsupport;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for modeless dialogs. They are usually created via javascript using window.open().
 * After OK or cancel the window closes itself and passes any result to its opener.
 */
public abstract class DialogPage extends Page implements com.belbelio.libs.page.DialogPage {
  /** Runtime parameter: generation of a new, possibly initialized page */
  public static final String PARAM_INIT = "init";

  /**
   * Logger keyed to the concrete subclass, since getClass() is resolved at runtime.
   */
  private final Log _log = LogFactory.getLog(getClass());

  // layout
  protected final Form _form;
  protected final SubmitButton _okButton;
  protected final SubmitButton _cancelButton;
  private final DialogLayout _layout = new DialogLayout(false);
  /**
   * Set by a button listener while the request is handled and read by the following render, which
   * clears it so a later request shows the form again.
   */
  private boolean _finished;
  /**
   * Only the OK listener assigns a value and init resets it to null; when it is null the exit page
   * just closes the window.
   */
  private Result _result;

  protected DialogPage(String name) {
    super(name);
    _form = new Form("userInput");
    _form.setSequenceRestriction(Control.PAGE);
    _okButton = new SubmitButton("okButton");
    _okButton.addSubmitButtonListener(new SubmitButtonListener() {
        public void buttonPressed(SubmitButtonEvent e) {
          // A null result means the input did not validate, so the dialog stays open and the form
          // is rendered again.
          Result result = handleOkButton(e.getContext());
          if (result != null) {
            _result = result;
            _finished = true;
          }
        }
    });
    _cancelButton = new SubmitButton("cancelButton");
    _cancelButton.addSubmitButtonListener(new SubmitButtonListener() {
        public void buttonPressed(SubmitButtonEvent e) {
          // Cancel finishes the dialog without asking the subclass for a result.
          _finished = true;
        }
    });
  }

  /**
   * Called when the window is opened
   */
  protected void init() {
    _log.trace("open");
    // Controls are attached here rather than in the constructor: the form first, then both buttons
    // inside the form.
    add(_form);
    _form.add(_okButton);
    _form.add(_cancelButton);
    _finished = false;
    _result = null;
  }

  protected void render(RequestContext ctx, HtmlWriter writer) throws IOException, PageException {
    if (_finished) {
      _log.trace("close");
      // Reset before rendering so the flag produces only this one exit page.
      _finished = false;
      renderExitPage(ctx, writer);
    } else {
      renderInputPage(ctx, writer);
    }
  }

  /**
   * Called when the user presses the OK button;
   * @param ctx the request context
   * @return a result object or null if no valid result data was entered
   */
  protected abstract Result handleOkButton(RequestContext ctx);

  /**
   * Called when the input form is to be rendered
   */
  protected abstract void renderFields(RequestContext ctx, HtmlWriter writer)
    throws IOException, PageException;

  /**
   * The title of this dialog
   */
  protected abstract LocalizedString getTitle();

  private void renderButtons(RequestContext ctx, HtmlWriter writer) throws IOException {
    Html.renderButton(ctx, writer, _okButton, getLocalText(ctx, "button_ok"));
    Html.renderButton(ctx, writer, _cancelButton, getLocalText(ctx, "button_cancel"));
  }

  /**
   * Initializes the page layout and does some standard HTML stuff
   */
  private void renderInputPage(RequestContext context, HtmlWriter writer)
      throws IOException, PageException {
    // The form is passed to both renderBegin and renderEnd here, unlike on the exit page, so the
    // fields and buttons are wrapped in it.
    Layout.renderBegin(context, writer, _layout, getTitle(), 0, null,
        null, null, _form);
    renderMainBegin(writer);
    Html.renderVerticalSpacing(writer);
    renderFields(context, writer);
    renderMainEnd(writer);
    _layout.renderFooterRowBegin(writer);
    _layout.renderOnlineHelp(context, writer);
    renderButtons(context, writer);
    _layout.renderFooterRowEnd(writer);
    Layout.renderEnd(context, writer, _layout, 0, null, _form);
  }

  private void renderMainEnd(HtmlWriter writer) throws IOException {
    writer.write("</td></tr>\n");
  }

  private void renderMainBegin(HtmlWriter writer) throws IOException {
    writer.write("<tr");
    Html.renderParam(writer, "class", "main");
    writer.write("><td");
    Html.renderParam(writer, "class", "main dialog");
    writer.write(">\n");
  }

  protected void prepareForRendering(RequestContext ctx) throws IOException, PageException {
    super.prepareForRendering(ctx);
    HttpServletRequest request = ctx.getRequest();
    // The init parameter marks the first request of a newly opened dialog; subclasses check it the
    // same way to load initial values, while this base only logs.
    if (request.getParameter(PARAM_INIT) != null) {
      _log.debug("init parameters: " + ctx.getParameters());
    } else {
      _log.debug("no init parameters");
    }
  }

  private final void renderExitPage(RequestContext context, HtmlWriter writer) throws IOException {
    StringBuffer script = new StringBuffer();
    _log.debug("result: " + _result);
    if (_result != null) {
      // Each non-null entry becomes a property of returnValue, with the key written as is and the
      // value encoded by toJavaScriptString; null values are skipped.
      script.append("var returnValue = new Object();\n");
      Iterator i = _result.iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        Object value = _result.get(key);
        if (value != null) {
          script.append("returnValue.");
          script.append(key);
          script.append(" = ");
          script.append(toJavaScriptString(value.toString()));
          script.append("; ");
        }
      }
      script.append("window.returnValue = returnValue;\n");
      // copy the result into the opener's returnValue
      script.append("if (window.opener) {\n");
      // The opener receives each property copied into its own returnValue, plus a hasResult flag
      // that tells an OK result apart from a plain close.
      script.append("  for (var i in returnValue) {\n");
      script.append("    window.opener.returnValue[i] = returnValue[i];\n");
      script.append("  }\n");
      script.append(" window.opener.returnValue['hasResult'] = true;\n");
      script.append("}\n");
    }
    // The close call is appended in every case, so Cancel and OK without a result also close the
    // window.
    script.append("window.close();");
    _log.debug("script: " + script);
    // The script is passed in the onload slot of renderBegin, so it runs when the exit page loads;
    // the heading only asks the user to close the window if it stays open.
    Layout.renderBegin(context, writer, _layout, null, 0, null,
        script.toString(), null, null);
    renderMainBegin(writer);
    Html.renderVerticalSpacing(writer);
    writer.write("<h1>");
    writer.write(getLocalText(context, "dialog_please_close"));
    writer.write("</h1>");
    renderMainEnd(writer);
    Layout.renderEnd(context, writer, _layout, 0, null);
  }

  /**
   * Transforms a string into a javascript expression (String.fromCharCode) that evaluates to it.
   */
  private String toJavaScriptString(String s) {
    // Every character is written as its numeric char code, so the value needs no quoting or
    // escaping inside the script; for example "ab" becomes String.fromCharCode(97,98).
    StringBuffer buffer = new StringBuffer("String.fromCharCode(");
    for (int i = 0; i < s.length(); i++) {
      if (i > 0) {
        buffer.append(",");
      }
      buffer.append((int)s.charAt(i));
    }
    buffer.append(")");
    return buffer.toString();
  }

  protected String getLocalText(RequestContext ctx, String key) {
    return BrowseUtil.getLocalText(ctx, "com.belbelio.cm.htmlgui.browse.localizer", key);
  }

  /**
   * Read-only view over a map of result keys to values, built by subclasses in handleOkButton and
   * walked key by key in renderExitPage.
   */
  protected static class Result {
    private final Map _resultMap;

    Result(Map resultMap) {
      _resultMap = resultMap;
    }

    public Object get(String key) {
      return _resultMap.get(key);
    }

    public Iterator iterator() {
      return _resultMap.keySet().iterator();
    }

    public String toString() {
      return _resultMap.toString();
    }
  };
}
