/*
 * A form field that shows only an edit button and holds no value of its own. Pressing the button
 * enters a subpage. When that subpage returns, the registered SubpageField.Listener is told
 * whether the edit was committed. The node, content, attribute name and spec are kept for
 * subclasses, which name the subpage through getPageName. The field always renders as a table
 * cell.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.object.EditorPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;

public abstract class GeneralEditorField extends AbstractField
    implements SubpageField, PageReturnListener {

  private SubpageField.Listener _listener;
  private SubmitButton _editButton;
  private LocalizedString _editButtonTitle =
  new LocalizedMessage("edit_title", "com.belbelio.cm.htmlgui.browse.localizer");
  private ObjectNode _node;
  private CMModifiableContent _content;
  private String _attributeName;
  private CMEditFieldSpec _spec;

  protected GeneralEditorField(
      String name, LocalizedString label, ObjectNode node, CMModifiableContent content,
      String attributeName, CMEditFieldSpec spec) {
    super(name, label);
    _node = node;
    _content = content;
    _attributeName = attributeName;
    _spec = spec;

    _editButton = new SubmitButton("edit");
    // Pressing the edit button enters this field's subpage from the page of the current request.
    _editButton.addSubmitButtonListener(new SubmitButtonListener() {
      public void buttonPressed(SubmitButtonEvent event)
          throws IOException, PageException {
        enterSubpage(event.getContext(), event.getContext().getPage(), false, null);
      }
    });

    add(_editButton);
  }

  public CMEditFieldSpec getSpec() {
    return _spec;
  }

  /**
   * Deliberately empty: a required flag has no effect on this field.
   */
  public void setRequired(boolean required) {
  }

  public void setListener(SubpageField.Listener listener) {
    _listener = listener;
  }

  /**
   * Reports no value, so code that collects field values should check this first, because
   * getFieldValue and setFieldValue both throw UnsupportedOperationException.
   */
  public boolean hasFieldValue() {
    return false;
  }

  public void setFieldValue(Object valueObject) {
    throw new UnsupportedOperationException();
  }

  public Object getFieldValue() {
    throw new UnsupportedOperationException();
  }

  public boolean wantsFallThrough() {
    return true;
  }

  /**
   * Called when the subpage returns. Without a listener, the result is dropped.
   */
  public void returning(PageReturnEvent event)
  throws IOException, PageException {
    if (getListener() != null) {
      getListener().returningFromFieldSubpage(
          event.getContext(), this,
          isCommitted(event.getResult()));
    }
  }

  /**
   * A non-null result counts as committed, except an EditorPage.OutputData whose value has not
   * changed. For example, OutputData with hasValueChanged false gives false, any other non-null
   * object gives true, and null gives false.
   */
  protected boolean isCommitted(Object result) {
    if (result instanceof EditorPage.OutputData) {
      if (! ((EditorPage.OutputData) result).hasValueChanged()) {
        result = null;
      }
    }

    return result != null;
  }
  
  /**
   * Final, so subclasses change the output through the package-private renderField and isMultiLine
   * instead. Those are wrapped between the standard field start and end markup.
   */
  public final void render(RequestContext context, HtmlWriter out) throws IOException {
    Html.renderFieldStart(
      context.getPreferredLocales(), out, this, false, isMultiLine(), true);
    renderField(context, out);
    Html.renderFieldEnd(out, wantsTableCellRendering(), false);
  }

  /**
   * By default the field body is just the edit button, labelled with the localized edit title for
   * the request's preferred locales.
   */
  void renderField(RequestContext context, HtmlWriter out) throws IOException {
    Html.renderButton(context, out, _editButton, _editButtonTitle.get(context.getPreferredLocales()));
  }

  boolean isMultiLine() {
    return false;
  }
  

  
  /**
   * Only true is accepted; asking for non-table rendering throws.
   */
  public void setWantsTableCellRendering(boolean asTableCell) {
    if (!asTableCell) {
      throw new UnsupportedOperationException(
          "Field has to be rendered as table cells!");
    }
  }

  public boolean wantsTableCellRendering() {
    return true;
  }
  
  

  /**
   * Subclasses supply the name of the page entered for editing.
   */
  public abstract String getPageName() throws OifException;

  SubpageField.Listener getListener() {
    return _listener;
  }
  
  String getAttributeName() {
    return _attributeName;
  }

  CMModifiableContent getContent() {
    return _content;
  }
  
  ObjectNode getNode() {
    return _node;
  }
}
