/*
 * Edits a content's attributes one attribute group at a time, with a chooser that switches which
 * group is shown. reallyEntered builds a field for each editable, supported attribute in the
 * non-empty groups, plus the group chooser. reallyPrepareForRendering puts the chooser, a hidden
 * trigger button and the current group's fields into the form. It then validates them, except on
 * the first render after entry or after a group switch. When the chooser changes, its script
 * submits the edit frame so that buttonPressed receives the new group. accept writes every field
 * that has a value back to the content. The nested Frame renders the current group's fields inside
 * that frame.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.EditDialog;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.AttributeFieldFactory;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.AttributeGroup;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContentEditDialog extends EditDialog implements SubmitButtonListener {
  /**
   * Fields for all groups, keyed by attribute name, not only the group on screen; rebuilt on each
   * entry.
   */
  private Map _fields;
  private List _groups;
  /**
   * Name of the group on screen; getCurrentAttributeGroup resolves it against _groups.
   */
  private String _attributeGroup;
  protected static final String GROUP_CHOOSER_NAME = "group";
  protected static final String GROUP_BUTTON_SUFFIX = "Button";
  private GroupField _groupChooser;
  private SubmitButton _groupButton;
  /**
   * True on entry and after a group switch, so the next render skips validation once and then
   * resets it.
   */
  private boolean _justEntered;

  public ContentEditDialog(String name) {
    super(name);
    setTitle(new LocalizedMessage("content_edit_title",
                                  "com.belbelio.cm.htmlgui.browse.localizer"));
    // The name "groupButton" equals GROUP_CHOOSER_NAME plus GROUP_BUTTON_SUFFIX, which is the
    // input the chooser's script submits, so a group change arrives here as a button press.
    _groupButton = new SubmitButton("groupButton");
    _groupButton.addSubmitButtonListener(this);
  }

  public void buttonPressed(SubmitButtonEvent event) {
    // The switch happens only if the current fields validate; otherwise the chooser goes back to
    // the group still shown.
    clearErrorBox();
    if (getForm().validateInput()) {
      _attributeGroup = (String) _groupChooser.getFieldValue();
      _justEntered = true;
    }
    else {
      _groupChooser.setFieldValue(_attributeGroup);
    }
  }

  protected AttributeGroup getCurrentAttributeGroup() {
    for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
      AttributeGroup group = (AttributeGroup) gi.next();
      // Matched by name in a linear scan; if no group has the stored name, an
      // IllegalStateException is thrown.
      if (group.getName().equals(_attributeGroup)) {
        return group;
      }
    }
    throw new IllegalStateException("Attribute group is not available: "
            + _attributeGroup);
  }

  protected String getFramePage() {
    return "EditContentFrame";
  }

  protected Field getField(String name) {
    return (Field) _fields.get(name);
  }

  protected Collection getFields() {
    return _fields.values();
  }

  public void reallyPrepareForRendering(RequestContext context)
          throws PageException, IOException {
    super.reallyPrepareForRendering(context);
    try {
      // The form is initialised before fields are added; OIF errors become page exceptions.
      initForm();
    }
    catch(OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }

    getForm().add(_groupChooser);
    getForm().add(_groupButton);
    // Only the current group's fields join the form, so only they are validated; fields of other
    // groups stay in _fields.
    for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
      AttributeGroup group = (AttributeGroup) gi.next();
      if (group.getName().equals(_attributeGroup)) {
        _groupChooser.setFieldValue(_attributeGroup);
        for (Iterator i = group.getAttributeHandles().iterator(); i.hasNext();) {
          CMAttributeHandle handle = (CMAttributeHandle) i.next();
          Field field = getField(handle.getAttributeName());
          if (field != null) {
            getForm().add(field);
            // Subpage fields report back to this dialog.
            if (field instanceof SubpageField) {
              ((SubpageField)field).setListener(this);
            }
          }
        }
      }
    }
    if (_justEntered) {
      // don't validate bogus input on first entry for current edit context
      _justEntered = false;
    }
    else {
      getForm().validateInput();
    }
  }

  protected void renderFields(RequestContext context, HtmlWriter out)
          throws IOException, OifException, PageException {
    // The fields are wrapped in a fieldset titled with the current group's title and given the
    // class "edit-group".
    Html.renderFieldSetStart(out, context.getPreferredLocales(),
        getCurrentAttributeGroup().getTitle(),
        Collections.singletonMap("class", "edit-group"));
    super.renderFields(context, out);
    Html.renderFieldSetEnd(out);
  }

  protected void reallyEntered(RequestContext context)
          throws IOException, PageException {
    // Makes the first render after entry skip validation.
    _justEntered = true;
    super.reallyEntered(context);
    final EditPage.Data editData = (EditPage.Data) getInputData();
    final ObjectNode node = (ObjectNode) getAffectedNode();
    // A null group name from the input data is replaced below by the first non-empty group.
    _attributeGroup = editData.getAttributeGroupName();
    _groups = null;
    _groupChooser = null;
    try {
      _fields = new HashMap();
      String label = getContent().getDisplayTitle();
      if (label == null || label.length() == 0) {
        label = getObject().getName();
      }

      List items = new ArrayList();
      _groups = getObjClass().getAttributeGroups();
      for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
        AttributeGroup group = (AttributeGroup) gi.next();
        // Empty groups get no chooser entry and no fields, and cannot become the default group.
        if (!group.isEmpty()) {
          items.add(new StringSelectionItem(group.getName(), group.getTitle(), null));
          if (_attributeGroup == null) {
            _attributeGroup = group.getName();
          }
          for (Iterator i = group.getAttributeHandles().iterator(); i.hasNext(); ) {
            final CMAttributeHandle ah = (CMAttributeHandle) i.next();
            // initAttribute skips names already in _fields, so an attribute listed in two groups
            // shares one field.
            initAttribute(getContent(), getObjClass(), ah, node);
          }
        }
      }
      _groupChooser = new GroupField(GROUP_CHOOSER_NAME,
          new LocalizedMessage(GROUP_CHOOSER_NAME,
              "com.belbelio.cm.htmlgui.browse.localizer"),
          items);
      _groupChooser.setFieldValue(_attributeGroup);
    }
    catch (OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }
  }

  protected void accept(RequestContext context) {
    // Covers fields of every group; a field without a value leaves its attribute untouched.
    for (Iterator fi = _fields.entrySet().iterator(); fi.hasNext(); ) {
      Map.Entry entry = (Map.Entry) fi.next();
      Field field = (Field) entry.getValue();
      if (field.hasFieldValue()) {
        CMAttributeValue value = getContent().getAttributeValue((String) entry.getKey());
        value.setValue(field.getFieldValue());
      }
    }
  }

  /**
   * Returns the CSS class for the panel at the top of the dialog.
   */
  protected String getPanelClass() {
    return "dialog-subtitle";
  }

  protected void renderPanel(RequestContext context, HtmlWriter out)
          throws IOException, PageException {
    super.renderPanel(context, out);
    Html.renderVerticalSpacing(out);
    _groupChooser.setRequired(true);   // field label will be marked
    _groupChooser.render(context, out);
    // Reset right after rendering, so the flag affects only the drawn label and not form
    // validation.
    _groupChooser.setRequired(false);
  }

  public void renderField(RequestContext context, HtmlWriter out, CMAttributeHandle handle, boolean useTableForFields)
          throws IOException, PageException {
    // Renders only if the handle is non-null, the content supports the attribute and a field was
    // built for it; otherwise nothing is written.
    boolean available = handle != null
            && getContent().getSupportedAttributeNames().contains(handle.getAttributeName());
    available = available && getField(handle.getAttributeName()) != null;
    if (available) {
      super.renderField(context, out, handle, useTableForFields);
    }
  }

  private void initAttribute(CMModifiableContent content, CMObjClass objClass,
      CMAttributeHandle handle, ObjectNode node) throws OifException {
    boolean available = handle != null
            && content.getSupportedAttributeNames().contains(handle.getAttributeName());
    // The containsKey check keeps the first field built for an attribute name.
    if (available && !_fields.containsKey(handle.getAttributeName())) {
      CMAttribute attribute = handle.fetchAttribute(objClass);
      // Show only attributes that are editable
      if(content.isAttributeEditable(attribute)) {
        try {
          final Field field = AttributeFieldFactory.getField(
              ((EditPage.Data) getInputData()).getBrowseManager(),
              node, content, attribute);
          if (field != null) {
            // Marked when the class lists this attribute as mandatory.
            field.setMarked(objClass.getMandatoryAttributes().contains(handle));
            _fields.put(handle.getAttributeName(), field);
          }
        }
        catch (IllegalArgumentException iae) {
          // ignore - no field available for this type of content
        }
      }
    }
  }

  private class GroupField extends com.belbelio.cm.htmlgui.browse.component.EnumField {
    public GroupField(String fieldName, LocalizedString label, List items) {
      super(fieldName, label, items);
    }

    protected String getOnChangeScript(RequestContext context) {
      // Adds two hidden inputs to the first form of the edit frame, both holding the selected
      // group. One carries the chooser's qualified name and the other that name plus "Button". It
      // then submits the form, so the server sees both the new value and a press of the group
      // button.
      return "var d = self.frames['editFrame'].document;"
              + "var button = d.createElement('INPUT');"
              + "button.setAttribute('type', 'hidden');"
              + "button.setAttribute('value', this.options[selectedIndex].value);"
              + "var chooser = button.cloneNode(false);"
              + "chooser.setAttribute('name', '" + getFullyQualifiedName(context) + "');"
              + "button.setAttribute('name', '" + getFullyQualifiedName(context) + GROUP_BUTTON_SUFFIX + "');"
              + "d.forms[0].appendChild(chooser);"
              + "d.forms[0].appendChild(button);"
              + "d.forms[0].submit()";
    }
  }

  public static final class Frame extends EditDialog.Frame {

    public Frame(String name) {
      super(name);
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
      throws IOException, PageException {
      // Walks the current group's handles and resolves each through the parent dialog by name;
      // spacing goes between neighbours, not after the last one.
      for (Iterator i =
               ((ContentEditDialog)
                getParentDialog()).getCurrentAttributeGroup().getAttributeHandles().iterator();
           i.hasNext();
      ) {
        String name = ((CMAttributeHandle)i.next()).getAttributeName();
        getParentDialog().renderField(
          context, out, getParentDialog().getAttributeHandle(context, name),
          useTableForFields());
        if (i.hasNext())
          renderSpacing(out);
      }
    }

    private void renderSpacing(HtmlWriter out) throws IOException {
      // In table layout the spacing sits in its own row and cell; otherwise it is written bare.
      out.write(useTableForFields() ? "<tr><td>" : "");
      Html.renderVerticalSpacing(out);
      out.write(useTableForFields() ? "</td></tr>" : "");
    }
  }

}
