/*
 * Edits a content object's attributes one attribute group at a time, with a dropdown to switch
 * groups and the current group's fields shown inside an embedded frame. reallyEntered builds one
 * Field per editable, supported attribute across all non-empty groups and picks the starting
 * group. reallyPrepareForRendering then adds only the current group's fields to the form, and the
 * nested Frame renders those same fields. A group switch comes from the dropdown's script, which
 * posts the group value and a group-button press from the frame; buttonPressed accepts the switch
 * only if the form validates. accept writes back every field that holds a value, from all groups,
 * not only the visible one.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.AttributeFieldFactory;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.object.EditPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialog for editing a COS object that doesn't render itself.
 *
 */
public class ContentEditDialog extends EditDialog implements SubmitButtonListener {

    /** all available components */
    private Map _fields;

    /** list of attribute groups */
    private List _groups;

    /** currently chosen attribute group */
    private String _attributeGroup;

    /**
     * Name of the group dropdown; the change script builds the group button's field name from this
     * name plus GROUP_BUTTON_SUFFIX, which together give "groupButton".
     */
    protected static final String GROUP_CHOOSER_NAME = "group";
    protected static final String GROUP_BUTTON_SUFFIX = "Button";

    private GroupField _groupChooser;

    private SubmitButton _groupButton;

    /**
     * True after entering the dialog or after a successful group switch; the next
     * reallyPrepareForRendering clears it and skips validation once, so freshly shown fields are
     * not reported as errors.
     */
    private boolean _justEntered;


    public ContentEditDialog(String name) {
        super(name);

        setTitle(new LocalizedMessage("content_edit_title", "com.belbelio.cm.htmlgui.browse.BrowsePage"));

        // Created once and heard by this dialog; its name "groupButton" equals GROUP_CHOOSER_NAME
        // plus GROUP_BUTTON_SUFFIX, the name the chooser's change script submits.
        _groupButton = new SubmitButton("groupButton");
        _groupButton.addSubmitButtonListener(this);
    }

    /**
     * Handles a group switch. If the current input validates, the chooser's value becomes the
     * current group; otherwise the chooser is set back to the old group, so the user stays on the
     * invalid fields and the next render's validation reports the error.
     */
    @Override
    public void buttonPressed(SubmitButtonEvent ev) {
        clearErrorBox();

        if (getForm().validateInput()) {
            _attributeGroup = (String) _groupChooser.getFieldValue();
            _justEntered = true;
        }
        else {
            _groupChooser.setFieldValue(_attributeGroup);
        }
    }


    /**
     * Finds the group named _attributeGroup by linear search; throws IllegalStateException if no
     * group of the object class has that name.
     */
    protected AttributeGroup getCurrentAttributeGroup() {
        for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
            AttributeGroup group = (AttributeGroup) gi.next();

            if (group.getName().equals(_attributeGroup)) {
                return group;
            }
        }

        throw new IllegalStateException("Attribute group is not available: " + _attributeGroup);
    }


    protected String getFramePage() {
        return "EditContentFrame";
    }

    protected Field getField(String attributeName) {
        return (Field) _fields.get(attributeName);
    }

    protected Collection getFields() {
        return _fields.values();
    }


    /**
     * Rebuilds the form on each request: base setup, then the chooser and group button, then only
     * the fields whose attributes belong to the current group.
     */
    @Override
    public void reallyPrepareForRendering(RequestContext context) throws PageException,
            IOException {
        super.reallyPrepareForRendering(context);

        try {
            initForm();
        }
        catch (OifException oife) {
            throw BrowseUtil.createPageException(context, oife);
        }

        getForm().add(_groupChooser);
        getForm().add(_groupButton);

        for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
            AttributeGroup group = (AttributeGroup) gi.next();

            // Only the matching group's fields join the form, so validation and submission see
            // just the visible fields, while fields of other groups keep their state in _fields.
            if (group.getName().equals(_attributeGroup)) {
                _groupChooser.setFieldValue(_attributeGroup);

                for (Iterator i = group.getAttributeHandles().iterator(); i.hasNext(); ) {
                    CMAttributeHandle handle = (CMAttributeHandle) i.next();
                    Field field = getField(handle.getAttributeName());

                    if (field != null) {
                        getForm().add(field);

                        if (field instanceof SubpageField) {
                            ((SubpageField)field).setListener(this);
                        }
                    }
                }
            }
        }

        // A fresh entry or group switch skips validation once; any other render validates the form
        // and shows the error box on failure.
        if (_justEntered) {
            _justEntered = false;
        }
        else if (!getForm().validateInput()) {
            addError();
        }
    }


    /**
     * The fields are not written into the dialog page itself but into an iframe; the nested Frame
     * renders the current group's fields.
     */
    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException, OifException, PageException {
        renderIframe(context, out, "edit-group");
    }

    protected boolean showGenericError() {
        return true;
    }


    /**
     * Page shown in the dialog's frame; it reads the current group from the parent dialog, so the
     * parent must already have been entered and hold a valid _attributeGroup.
     */
    public static final class Frame extends EditDialog.Frame {
        public Frame(String name) {
            super(name);
        }

        protected boolean needsPadding() {
            return true;
        }

        protected void renderFields(RequestContext context, HtmlWriter out)
                throws IOException, PageException {
            // Renders the current group's attributes in the group's order, with spacing between
            // fields but not after the last; renderField skips handles without a field, yet
            // spacing is still written next to them.
            for (Iterator i =
                     ((ContentEditDialog)getParentDialog()).getCurrentAttributeGroup()
                     .getAttributeHandles().iterator(); i.hasNext(); ) {
                String name = ((CMAttributeHandle)i.next()).getAttributeName();
                getParentDialog().renderField(context, out,
                        getParentDialog().getAttributeHandle(context, name), useTableForFields());
                if (i.hasNext()) {
                    renderSpacing(out);
                }
            }
        }


        /**
         * In table layout the spacing needs its own row and cell, so it is wrapped in tr/td;
         * otherwise it is written bare.
         */
        private void renderSpacing(HtmlWriter out) throws IOException {
            out.write(useTableForFields() ? "<tr><td>" : "");
            Html.renderVerticalSpacing(out);
            out.write(useTableForFields() ? "</td></tr>" : "");
        }
    }


    /**
     * Group dropdown whose change submits the edit frame's form instead of the dialog's own, so
     * the frame's input travels with the switch.
     */
    private class GroupField extends EnumField {
        public GroupField(String name, LocalizedString label, List items) {
            super(name, label, items);
        }

        @Override
        protected String getOnChangeScript(RequestContext context) {
            // Adds two hidden inputs carrying the selected group to the first form of frame
            // 'editFrame': one named like this chooser, one named like it with GROUP_BUTTON_SUFFIX
            // so the request reads as a group button press; then submits that form.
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

    /**
     * Sets _justEntered first so the first render flags no errors, then builds all fields once for
     * this stay in the dialog.
     */
    @Override
    protected void reallyEntered(RequestContext context) throws IOException, PageException {
        _justEntered = true;
        super.reallyEntered(context);

        EditPage.Data data = (EditPage.Data) getInputData();

        ObjectNode objectNode = (ObjectNode)getAffectedNode();

        // The group named by the input data is kept; if it is null, the first non-empty group
        // becomes current.
        _attributeGroup = data.getAttributeGroupName();
        _groups = null;
        _groupChooser = null;

        try {
            _fields = new HashMap();

            String title = getContent().getDisplayTitle();

            if (title == null || title.length() == 0) {
                title = getObject().getName();
            }

            List items = new ArrayList();
            _groups = getObjClass().getAttributeGroups();

            for (Iterator gi = _groups.iterator(); gi.hasNext(); ) {
                AttributeGroup group = (AttributeGroup) gi.next();

                // Empty groups are neither offered in the chooser nor searched for attributes.
                if (!group.isEmpty()) {
                    items.add(new StringSelectionItem(group.getName(), group.getTitle()));

                    if (_attributeGroup == null) {
                        _attributeGroup = group.getName();
                    }

                    // Fields are built for every non-empty group, not only the current one, so
                    // switching back and forth keeps earlier input in the same Field objects.
                    for (Iterator i = group.getAttributeHandles().iterator(); i.hasNext(); ) {
                        initAttribute(getContent(), getObjClass(), (CMAttributeHandle) i.next(), objectNode);
                    }
                }
            }

            _groupChooser = new GroupField(GROUP_CHOOSER_NAME,
                    new LocalizedMessage("group", "com.belbelio.cm.htmlgui.browse.inspector.Inspector"), items);
            _groupChooser.setFieldValue(_attributeGroup);
        }
        catch (OifException ex) {
            throw BrowseUtil.createPageException(context, ex);
        }
    }


    /**
     * Writes every field in _fields that has a value to the content attribute of the same name,
     * across all groups; fields without a value leave their attribute untouched.
     */
    @Override
    protected void accept(RequestContext context) {
        for (Iterator fi = _fields.entrySet().iterator(); fi.hasNext(); ) {
            Map.Entry entry = (Map.Entry) fi.next();
            Field field = (Field) entry.getValue();

            if (field.hasFieldValue()) {
                CMAttributeValue val =
                        getContent().getAttributeValue((String) entry.getKey());

                val.setValue(field.getFieldValue());
            }
        }
    }

    @Override
    protected String getPanelClass() {
        return "dialog-subtitle";
    }

    @Override
    protected void renderPanel(RequestContext context, HtmlWriter out)
            throws IOException, PageException {
        // Required is set only while the chooser renders and cleared right after, so the flag
        // affects this rendering and not later form validation.
        _groupChooser.setRequired(true);
        _groupChooser.render(context, out);
        _groupChooser.setRequired(false);
        super.renderPanel(context, out);
    }

    /*
     * Either the selected attribute or the attribute was not found in the
     * attribute map during initializing so we simply do not render this.
     */
    @Override
    protected void renderField(RequestContext context, HtmlWriter out,
            CMAttributeHandle attribute, boolean renderTable)
            throws IOException, PageException {
        // Renders only when the handle is present, the content supports the attribute and
        // initAttribute built a field for it; an attribute that is not editable, for example, has
        // no field and is omitted.
        boolean shouldRender = attribute != null
                && getContent().getSupportedAttributeNames().contains(attribute.getAttributeName())
                && getField(attribute.getAttributeName()) != null;

        if (shouldRender) {
            super.renderField(context, out, attribute, renderTable);
        }
    }


    /**
     * Adds at most one field per attribute name: an attribute already in _fields, for example one
     * listed in two groups, keeps its first field.
     */
    private void initAttribute(CMModifiableContent content, CMObjClass objClass,
            CMAttributeHandle handle, ObjectNode objectNode) throws OifException {
        boolean shouldInit = handle != null
                && content.getSupportedAttributeNames().contains(handle.getAttributeName());

        if (shouldInit && !_fields.containsKey(handle.getAttributeName())) {
            CMAttribute attribute = handle.fetchAttribute(objClass);

            if (content.isAttributeEditable(attribute)) {
                try {
                    Field field = AttributeFieldFactory.getField(attribute, content, objectNode);

                    if (field != null) {
                        // The field is marked when the object class lists this handle among its
                        // mandatory attributes.
                        field.setMarked(objClass.getMandatoryAttributes().contains(handle));
                        _fields.put(handle.getAttributeName(), field);
                    }
                }
                catch (IllegalArgumentException iae) {
                    // attributes for which no field can be created are skipped
                }
            }
        }
    }

}
