/*
 * Edit dialog for one attribute of a content object. On entry it looks up the attribute named in
 * the EditPage.Data input. It builds a single form field for it through AttributeFieldFactory and
 * marks the field if the object class lists the attribute as mandatory. If that field is a
 * SubpageField that wants fall-through, rendering enters the field's subpage directly, and the
 * subpage's return either saves and leaves or just leaves. accept copies the field's value into
 * the content's attribute value, and the nested Frame renders the same field.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.AttributeFieldFactory;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.MultiEditorField;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.object.EditPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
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

public class AttributeEditDialog extends EditDialog implements PageReturnListener, SubpageField.Listener {

    public static final String CHANGED_EDITOR = "changededitor";

    private Field _field;


    public AttributeEditDialog(String name) {
        super(name);
        setTitle(
            new LocalizedMessage(
                "attribute_edit_title",
                "com.belbelio.cm.htmlgui.browse.BrowsePage"));
        addXmlapiErrorCodeToDisplay(85045);
    }

    public void returning(PageReturnEvent event) throws IOException, PageException {
        // Any page returning to this dialog makes it leave at once.
        leave(event.getContext(), null, true);
    }

    protected Collection getFields() {
        // The list holds the one field, which stays null until reallyEntered has run.
        return Collections.singletonList(_field);
    }

    protected String getFramePage() {
        return "EditAttributeFrame";
    }

    protected Field getField(String name) {
        // Only the attribute name from the input data maps to the field; any other name yields
        // null, and a null name in the data throws NullPointerException.
        return ((EditPage.Data) getInputData()).getAttributeName().equals(name) ? _field : null;
    }

    protected void reallyEntered(RequestContext context) throws IOException, PageException {
        super.reallyEntered(context);

        try {
            EditPage.Data data = (EditPage.Data) getInputData();

            CMAttributeHandle handle = getAttributeHandle(context, data.getAttributeName());
            CMAttribute attribute = handle.fetchAttribute(getObjClass());
            _field =
                    AttributeFieldFactory.getField(
                        attribute,
                        getContent(),
                        (ObjectNode)getAffectedNode());
            // The field is marked when the attribute's handle is among the object class's
            // mandatory attributes.
            _field.setMarked(getObjClass().getMandatoryAttributes().contains(handle));
            getForm().add(_field);

            // The choose-editor-first flag reaches a MultiEditorField only when the dialog was
            // opened with SingleEditData; otherwise the field keeps its own setting.
            if (_field instanceof MultiEditorField && data instanceof SingleEditData) {
              ((MultiEditorField) _field).setChooseEditorFirst(((SingleEditData) data).isChooseEditorFirst());
            }

        } catch (OifException e) {
            // OIF failures during lookup or field creation surface as a PageException built for
            // this request.
            throw BrowseUtil.createPageException(context, e);
        }
    }

    protected void reallyPrepareForRendering(RequestContext context)
        throws IOException, PageException
    {
        super.reallyPrepareForRendering(context);

        if (_field instanceof SubpageField) {
            SubpageField subpageField = (SubpageField) _field;
            // The listener is set on every rendering pass, before any fall-through, so
            // returningFromFieldSubpage is called when the subpage returns.
            subpageField.setListener(this);
            if (subpageField.wantsFallThrough()) {
                // The dialog's current error messages are handed into the subpage.
                subpageField.enterSubpage(context, this, true, getErrors().getMessages());
            }
        }
    }

    public void returningFromFieldSubpage(
        RequestContext context,
        SubpageField field,
        boolean committed)
        throws IOException, PageException
    {
        // For a fall-through field, the subpage's result ends the dialog: commit tries to save and
        // leave, and cancel leaves, reloading the parent frame if the input data asks for it. For
        // other fields the dialog stays open and only its error box is cleared.
        if (_field instanceof SubpageField && ((SubpageField) _field).wantsFallThrough()) {
            if (committed) {
                tryToUpdateAndLeave(context);
            }
            else {
                leave(context, getInputData().getCancelMustReloadParentFrame());
            }
        }
        else {
            clearErrorBox();
        }
    }

    protected void accept(RequestContext context) {
        // When the field has no value, nothing is written and the attribute keeps its current
        // value.
        if (_field.hasFieldValue()) {
            String n = ((EditPage.Data) getInputData()).getAttributeName();
            // A missing attribute name or value object is treated as a broken state and raises
            // IllegalStateException rather than being skipped.
            if (n == null) {
                throw new IllegalStateException("The attribute name is null.");
            }
            CMAttributeValue v = getContent().getAttributeValue(n);
            if (v == null) {
                throw new IllegalStateException("The value object of attribute '" + n +
                    "' of content " + getContent() + " is null.");
            }

            v.setValue(_field.getFieldValue());
        }
    }

    public void renderSubTitle(RequestContext context, HtmlWriter out) throws IOException, PageException {
        try {
            CMAttribute attribute =
                BrowseUtil.getRtcManager(context).fetchAttribute(
                    ((EditPage.Data) getInputData()).getAttributeName(),
                    getObjClass());
            LocalizedString help = attribute.getHelpText();
            // Help text that is null, or an empty LocalizedText, gives no subtitle; otherwise it
            // is written in the request's preferred locales.
            if (help == null || (help instanceof LocalizedText && ((LocalizedText) help).isEmpty())) {
                // no subtitle
            }
            else {
                out.write(help, context.getPreferredLocales());
            }
        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    public static class Frame extends EditDialog.Frame {

        public Frame(String name) {
            super(name);
        }

        protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException, PageException
        {
            // Delegates to the parent dialog's renderField, using the handle of the attribute
            // named in the parent's input data and this frame's table setting.
            getParentDialog().renderField(
                context,
                out,
                getParentDialog().getAttributeHandle(
                    context,
                    ((EditPage.Data) getParentDialog().getInputData()).getAttributeName()),
                useTableForFields());
        }
    }

    public static class SingleEditData extends EditPage.Data {

        private boolean _chooseEditorFirst;

        public SingleEditData(ObjectNode node, BrowseManager manager, boolean chooseEditorFirst) {
            // Passes the literal "blob" and the object id from the node's handle to EditPage.Data.
            super(node, node.getObjectHandle().getObjectId(), "blob", manager, true);
            _chooseEditorFirst = chooseEditorFirst;
        }

        public boolean isChooseEditorFirst() {
            return _chooseEditorFirst;
        }
    }

}
