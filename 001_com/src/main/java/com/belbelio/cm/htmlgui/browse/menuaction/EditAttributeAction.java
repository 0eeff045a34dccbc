/*
 * Opens the "EditAttribute" subpage for one attribute of one object node; the attribute is "blob"
 * unless set otherwise. Availability fetches the object and its class. It requires a non-mirror
 * unless the attribute is "name", editing rights for the current user, and an attribute editable
 * for that class. For the body attribute it also requires a class without a body template. The
 * window type is derived from the attribute name.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ObjectNodeAction;
import com.belbelio.cm.htmlgui.browse.object.AttributeEditDialog;
import com.belbelio.cm.htmlgui.browse.object.ContentUtil;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttribute;
import com.belbelio.libs.oif.cm.CMAttributeHandle;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

/**
 * Launches the attribute editor for the given attribute of the given object.
 */
public class EditAttributeAction extends ObjectNodeAction {
    private String _attribute = "blob";
    private boolean _chooseEditorFirst = false;

    /**
     * Falls back to "s" when the window type cannot be determined.
     */
    public String getDesiredWindowType() {
        try {
            return ContentUtil.determineWindowType(getAttribute());
        } catch (OifException e) {
            return "s";
        }
    }

    public void setAttribute(String attribute) {
        // keep the literal instance so isBodyAction can compare by reference
        if ("blob".equals(attribute)) {
            _attribute = "blob";
        } else {
            _attribute = attribute;
        }
    }

    /**
     * Package-private so that subclasses in this package can fix the attribute. Every use goes
     * through this getter, not the field.
     */
    String getAttribute() {
        return _attribute;
    }

    public void setChooseEditorFirst(boolean chooseEditorFirst) {
        _chooseEditorFirst = chooseEditorFirst;
    }

    boolean chooseEditorFirst() {
        return _chooseEditorFirst;
    }

    protected void execute(BrowseManager browseManager, ObjectNode objectNode,
        RequestContext context, boolean tryToKeepSelection)
        throws IOException, PageException {

        AttributeEditDialog.SingleEditData data =
            new AttributeEditDialog.SingleEditData(objectNode, browseManager, getAttribute(),
                chooseEditorFirst());

        Subpage.enter(context, "EditAttribute", data, null);
    }

    protected boolean isAvailable(BrowseManager bm, ObjectNode objectNode) {
        try {
            if (objectNode.isMirror() && !getAttribute().equals("name")) {
                return false;
            }
            CMAttributeHandle attributeHandle =
                SystemInfo.getInstance().getRtcManager().getAttributeHandle(getAttribute());

            CMObject object = objectNode.getObjectHandle().fetchObject(false);
            if (!object.isEditingAvailableForCurrentUser()) {
                return false;
            }
            // The attribute is resolved against the object's class, so the same attribute name can
            // be editable for one class and not for another.
            CMAttribute attr = attributeHandle.fetchAttribute(object.getObjClassHandle().fetchObjClass());
            if(!attr.isEditable()) {
                return false;
            }
            if(!isBodyAction()) {
                return true;
            }
            // A body edit is offered only when the class defines no body template name.
            String bodyT = object.getObjClassHandle().fetchObjClass().getBodyTemplateName();
            return bodyT == null;

        } catch (final OifException e) {
            return false;
        }
    }

    protected boolean isAvailableInMultiSelectionBrowsers() {
        return false;
    }

    /**
     * Compares by reference. It is true for the default and for any "blob" passed to setAttribute,
     * because both store the interned literal. An overriding getAttribute that returns the literal
     * also matches.
     */
    private boolean isBodyAction() {
        return getAttribute() == "blob";
    }
}
