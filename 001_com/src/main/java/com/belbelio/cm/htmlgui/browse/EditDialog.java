/*
 * An edit dialog whose fields are rendered in an iframe named "editFrame" rather than in the
 * dialog itself. On entry the dialog binds a Frame page, named by the subclass, to itself. The
 * Frame copies the dialog's form name, fields and OK button into its own form and takes the dialog
 * form's action URI during prepare. It then renders a form that targets "_parent", so the result
 * loads into the dialog window. The dialog's OK and Cancel are plain buttons that run
 * npsSubmitEditForm, which submits the frame's form instead.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.Renderer;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.AutoEditPage;
import com.belbelio.cm.htmlgui.browse.object.EditPage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.FormComponent;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generic AutoEditPage implementation that renders its fields
 * inside an iframe.
 */

public abstract class EditDialog extends AutoEditPage {
  protected static final String FRAME_NAME = "editFrame";
  private Frame _framePage = null;

  public EditDialog(String name) {
    super(name, false);
    addXmlapiErrorCodeToDisplay(60008);
    addXmlapiErrorCodeToDisplay(85007);
  }

  protected void reallyEntered(RequestContext context)
      throws IOException, PageException {
    // The frame page is fetched from the page manager once and cached, but init runs on every
    // entry so the frame is bound to this dialog again and gets a new Form.
    if (_framePage == null) {
      PageManager pm = SystemInfo.getInstance().getPageManager();
      _framePage = (Frame)pm.getPage(getFramePage());
    }
    _framePage.init(this);
  }

  protected abstract String getFramePage();

  protected boolean useTableForFields() {
    return false;
  }

  /**
   * This method renders the iframe containing the
   * fields.
   */
  protected void renderFields(RequestContext context,
                              HtmlWriter out)
      throws IOException, OifException, PageException {
    renderIframe(context, out, "edit");
  }

  protected final void renderIframe(RequestContext context,
                                    HtmlWriter out,
                                    String cssClass)
      throws IOException {
    // The iframe shows the frame page's own URI; its name must stay FRAME_NAME because the script
    // finds the frame by that name.
    final URI uri = _framePage.getUri(null);
    Html.renderIframe(out, uri, FRAME_NAME, null, null,
        Collections.singletonMap("class", cssClass));
  }

  protected String getBottomAreaClass() {
    return null;
  }

  protected String getOkButtonOnClickFunction() {
    return getButtonOnClickFunction();
  }

  protected String getCancelButtonOnClickFunction() {
    return getButtonOnClickFunction();
  }

  /**
   * Type "button" keeps OK and Cancel from submitting the dialog's outer form; the onclick script
   * submits the frame's form instead.
   */
  protected Map getSubmitButtonParams() {
    return Collections.singletonMap("type", "button");
  }

  protected void store(RequestContext context)
      throws OifException, IOException {
    // The content is stored first; only when the dialog has a "title" field does the affected
    // node's parent, if it has one, drop its cached children.
    getContent().store();
    if (getField("title") != null) {
      // Delete cached children of parent node.
      Node parent = getAffectedNode().getParent();
      if (parent != null)
        parent.forgetChildren();
    }
  }

  public CMAttributeHandle getAttributeHandle(RequestContext context,
                                              String name) {
    return SystemInfo.getInstance().getRtcManager().getAttributeHandle(name);
  }

  protected abstract Field getField(String name);

  protected abstract Collection getFields();

  protected void reallyPrepareForRendering(RequestContext context) throws IOException, PageException {
    // Requires reallyEntered to have run first, since _framePage stays null until then.
    _framePage.prepare(context);
  }

  private String getButtonOnClickFunction() {
    return "npsSubmitEditForm";
  }


  protected static final String getJavaScriptFunctions() {
    // With no form in the frame the window just closes. Otherwise the buttons are disabled and a
    // hidden input named after the pressed button is added, so the server can tell which button
    // was used, before the frame's form is submitted. Returning false cancels the click's default
    // action.
    return "function npsSubmitEditForm(button)\n"
      +"{\n"
      +"  var frame = self.frames['"+EditDialog.FRAME_NAME+"'];\n"
      +"  if (frame.document.forms.length == 0) {\n"
      +"    window.close();\n"
      +"  } else {\n"
      +"    npsDeactivateButtons(button);\n"
      +"    var innerForm = frame.document.forms[0];\n"
      +"    var submitButton = frame.document.createElement('INPUT');\n"
      +"    submitButton.setAttribute('type', 'hidden');\n"
      +"    submitButton.setAttribute('name', button.name);\n"
      +"    innerForm.appendChild(submitButton);\n"
      +"    innerForm.submit();\n"
      +"  }\n"
      +"  return false;\n"
      +"}\n";
  }

  public static abstract class Frame extends IframePage {
    private Form _form;
    private String _formActionUri;

    protected Frame(String name) {
      super(name);
    }

    protected String getOnLoadScript() {
      return CommonScriptPage.getAutoFocusScript();
    }

    public void init(Page topLevelPage) {
      super.init(topLevelPage);
      // The frame's form takes the dialog form's name and replaces any form left from an earlier
      // init.
      _form = new Form(getParentDialog().getForm().getName());
      addOrReplace(_form);
    }


    protected boolean useTableForFields() {
      return true;
    }


    protected EditDialog getParentDialog() {
      return (EditDialog)getTopLevelPage();
    }


    protected void prepareForRendering(RequestContext context) {
      // The components added here are the dialog's own fields and its OK button, if it has one, so
      // the frame's form submits the same inputs the dialog defines.
      Iterator i = getParentDialog().getFields().iterator();
      while (i.hasNext()) {
        _form.addOrReplace((FormComponent)i.next());
      }
      SubmitButton okButton = getParentDialog().getButton(OK_BUTTON);
      if (okButton != null) _form.addOrReplace(okButton);
    }


    protected void prepare(RequestContext context) {
      // The action URI is taken during the dialog's prepare step and used later by renderForm, so
      // prepare has to run before rendering.
      _formActionUri = getParentDialog().getForm().getEncodedActionUriString(context);
    }


    protected final void renderMainPart(RequestContext context, HtmlWriter out)
        throws IOException, PageException {
      renderForm(context, out);
      getParentDialog().renderInvisibleOkButton(context, out);

      // The Frame's useTableForFields returns true, unlike the dialog's, so by default the fields
      // are wrapped in a table.
      out.write(useTableForFields() ? "<table>" : "");
      renderFields(context, out);
      out.write(useTableForFields() ? "</table>" : "");
      out.write("</form>");
    }


    /**
     * Write the fields to <code>HtmlWriter</code>. The output is
     * wrapped in a table element if <code>useTableForFields</code>
     * returns <code>true</code>.
     */
    protected abstract void renderFields(RequestContext context, HtmlWriter out)
        throws IOException, PageException;

    protected final void renderForm(RequestContext context, HtmlWriter out) throws IOException {
      // Target "_parent" loads the response into the dialog window that holds the iframe, not into
      // the iframe itself.
      Html.renderForm(context, out, _form, null, null, "_parent",
                      Collections.singletonMap("action", _formActionUri));
    }
  }

  public void renderField(RequestContext context,
                          HtmlWriter out,
                          CMAttributeHandle handle,
                          boolean useTableForFields) throws IOException, PageException {
    // A null handle writes nothing. A field known to the dialog renders itself; any other
    // attribute is shown read-only as its display title with a colon followed by its display
    // value.
    if (handle != null) {
      final CMContent content = getContent();
      CMObjClass objClass = getObjClass();

      if (useTableForFields)
        out.write("<tr class=\"input-row\">");
      String name = handle.getAttributeName();
      Field field = getField(name);
      if (field == null) {
        CMAttributeValue value = content.getAttributeValue(name);
        LocalizedString displayTitle = null;
        try {
          CMAttribute attribute = handle.fetchAttribute(objClass);
          displayTitle = attribute.getDisplayTitle();
        } catch (OifException e) {
          // A failure fetching the attribute definition is turned into a PageException for this
          // request.
          throw BrowseUtil.createPageException(context, e);
        }
        Object display = null;
        if (value != null) {
          display = value.getDisplayValue();
          // A string value that contains markup is wrapped in LocalizedText; the "blob" attribute
          // shows the content's body display in place of its stored value.
          if (value.containsMarkup() && display instanceof String) {
            display = new LocalizedText((String)display);
          }
        }
        if (content != null && "blob".equals(name)) {
          display = content.getBodyDisplay();
        }

        if (useTableForFields) out.write("<td class=\"input-label-cell\">");
        final List locales = context.getPreferredLocales();
        Html.renderWithColon(locales, out, displayTitle);

        if (useTableForFields) out.write("</td><td>");
        if (display != null) {
          new Renderer().renderValue(context, out, locales, display, false);
        }

        if (useTableForFields) out.write("</td>\n");
      }
      else {
        field.setWantsTableCellRendering(useTableForFields);
        field.render(context, out);
      }

      if (useTableForFields) out.write("</tr>\n");
    }

  }

  public EditPage.Data getData() {
    return (EditPage.Data) super.getInputData();
  }
}
