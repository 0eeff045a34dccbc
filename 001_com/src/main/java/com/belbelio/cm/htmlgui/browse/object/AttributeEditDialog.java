/*
 * Dialog that edits one attribute of an object's modifiable content through a single form field.
 * reallyEntered builds that field for the attribute named in the EditPage.Data input, and accept
 * writes the field's value back into the content. The Frame renders the field through the parent
 * dialog. Fields that open their own subpage can fall through to it directly; the subpage's result
 * then finishes or cancels this dialog.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.EditDialog;
import com.belbelio.cm.htmlgui.browse.component.AttributeFieldFactory;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.MultiEditorField;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class AttributeEditDialog extends EditDialog implements
        PageReturnListener, SubpageField.Listener {
    public static final String CHANGED_EDITOR = "changededitor";
    private Field _field;

    public AttributeEditDialog(String name) {
        super(name);
        addXmlapiErrorCodeToDisplay(85045);
    }

    public void returning(PageReturnEvent event) throws IOException,
            PageException {
        // Any page returning here closes the dialog immediately via leave.
        leave(event.getContext(), null, true);
    }

    protected Collection getFields() {
        // Holds exactly one element, which is null until reallyEntered has built the field.
        return Collections.singletonList(_field);
    }

    protected String getFramePage() {
        return "EditAttributeFrame";
    }

    protected Field getField(String name) {
        // Only the attribute this dialog edits has a field; other names yield null.
        EditPage.Data data = (EditPage.Data) getInputData();
        if (data.getAttributeName().equals(name)) {
            return _field;
        }
        return null;
    }

    @Override
    protected void reallyEntered(RequestContext context) throws IOException, PageException {
        super.reallyEntered(context);
        try {
            EditPage.Data data = (EditPage.Data) getInputData();
            CMAttributeHandle handle =
                    getAttributeHandle(context, data.getAttributeName());
            setTitle(new LocalizedMessage("attribute_edit_title",
                    "com.belbelio.cm.htmlgui.browse.localizer",
                    new Object[] {data.getAttributeName()}));
            // The attribute is resolved against this object's class, and the class's mandatory
            // attributes decide whether the field gets marked.
            CMAttribute attribute = handle.fetchAttribute(getObjClass());
            _field = AttributeFieldFactory.getField(data.getBrowseManager(),
                    (ObjectNode) getAffectedNode(), getContent(), attribute);
            _field.setMarked(getObjClass().getMandatoryAttributes().contains(handle));
            getForm().add(_field);
            // The choose-editor-first option applies only when the dialog was opened with
            // SingleEditData and the factory returned a MultiEditorField; otherwise it is ignored.
            if (data instanceof SingleEditData && _field instanceof MultiEditorField){
                MultiEditorField multiEditorField = (MultiEditorField)_field;
                multiEditorField.setChooseEditorFirst(((SingleEditData)data).isChooseEditorFirst());
            }
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    @Override
    protected void reallyPrepareForRendering(RequestContext context)
            throws IOException, PageException {
        super.reallyPrepareForRendering(context);
        if (_field instanceof SubpageField) {
            SubpageField subpageField = (SubpageField) _field;
            // Registers this dialog so that returningFromFieldSubpage is called when the field's
            // subpage returns.
            subpageField.setListener(this);
            // In fall-through mode the field's subpage is entered right away on each render
            // preparation, carrying the current error messages.
            if (subpageField.wantsFallThrough()) {
                subpageField.enterSubpage(context, this, true, getErrors()
                        .getMessages());
            }
        }
    }

    public void returningFromFieldSubpage(RequestContext context,
            SubpageField field, boolean ok) throws IOException, PageException {
        // In fall-through mode the subpage stands in for this dialog, so its OK finishes the edit
        // and its cancel leaves; otherwise control is back in this dialog and stale errors are
        // cleared.
        if (_field instanceof SubpageField
                && ((SubpageField) _field).wantsFallThrough()) {
            if (ok) {
                tryToUpdateAndLeave(context);
            } else {
                leave(context, getCancelMustReloadParentFrame());
            }
        } else {
            clearErrorBox();
        }
    }

    protected void accept(RequestContext context) {
        // A field without a value leaves the content's attribute untouched.
        if (_field.hasFieldValue()) {
            String n = ((EditPage.Data) getInputData()).getAttributeName();
            // A null name or a missing value object throws IllegalStateException rather than
            // skipping the write.
            if (n == null) {
                throw new IllegalStateException(
                        "The attribute name is null.");
            }
            CMAttributeValue v = getContent().getAttributeValue(n);
            if (v == null) {
                throw new IllegalStateException(
                        "The value object of attribute '" + n
                                + "' of content " + getContent()
                                + " is null.");
            }
            v.setValue(_field.getFieldValue());
        }
    }
    
    public void renderSubTitle(RequestContext context, HtmlWriter out) throws IOException, PageException {
        try {
            CMAttribute attribute = SystemInfo.getInstance().getRtcManager().fetchAttribute(
                    ((EditPage.Data) getInputData()).getAttributeName(),
                    getObjClass());
            LocalizedString helpText = attribute.getHelpText();
            // Help text is written unless it is null or a LocalizedText that reports itself empty;
            // other LocalizedString kinds are always written.
            if (helpText != null && (false == helpText instanceof LocalizedText || false == ((LocalizedText)helpText).isEmpty())) {
                out.write(helpText, context.getPreferredLocales());
            }
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    public static class Frame extends EditDialog.Frame {
        public Frame(final String name) {
            super(name);
        }
    
        protected void renderFields(RequestContext context,
                HtmlWriter out) throws IOException, PageException {
            // Rendering relies on the parent dialog for both the attribute handle and the field
            // markup.
            EditDialog parentDialog = getParentDialog();
            CMAttributeHandle attributeHandle = parentDialog.getAttributeHandle(context,
                    parentDialog.getData().getAttributeName());
            parentDialog.renderField(context, out, attributeHandle, useTableForFields());
        }
    }

    public static class SingleEditData extends EditPage.Data {
        private boolean _chooseEditorFirst;

        public SingleEditData(ObjectNode node, BrowseManager browseManager, String attributeName, boolean chooseEditorFirst) {
            // Derives the object id from the node's handle; two other arguments are null and the
            // last is true.
            super(node,node.getObjectHandle().getObjectId(), attributeName, null, browseManager, null, true);
            _chooseEditorFirst = chooseEditorFirst;
        }

        public boolean isChooseEditorFirst() {
            return _chooseEditorFirst;
        }
    }

}
