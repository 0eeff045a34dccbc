/*
 * Opens the "CreateObject" subpage for a node, optionally limited to a single object type set
 * through setObjectType. isAvailable requires the parent class check to pass. When a type is set,
 * that type must also be shown under the user's object filter preferences and be selectable under
 * the manager's node filter. isAvailableOn requires create-children permission on the object. When
 * a type is set, at least one of the object's valid object classes for creation must have that
 * type.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.nodefilter.AbstractTypedFilter;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Iterator;

public class CreateObjectAction extends PublicationAction {
    /**
     * Null means no type restriction, so every type check below passes.
     */
    private CMObjectType _type = null;

    public void setObjectType(String type) {
        _type = CMObjectType.getType(type);
    }

    public void execute(BrowseManager manager, ObjectNode node,
            RequestContext context, boolean tryToKeepSelection)
        throws IOException, PageException {
        GuiSubpage.BasicInputData data =
                new CreateObjectPage.InputData(manager, node, _type, tryToKeepSelection);
        Subpage.enter(context, "CreateObject", data, manager, null, null);
    }

    public String getDesiredWindowType() {
        return "s";
    }

    public boolean isAvailable(BrowseManager manager, ObjectNode node) {
        if (super.isAvailable(manager, node)) {
            // && binds tighter than ||, so a null type returns true without running either check.
            return _type == null || checkVisibleType(_type) && checkSelectable(manager, _type);
        }
        return false;
    }

    protected boolean isAvailableOn(CMObject object) {
        if (object.isGrantedPermissionCreateChildren()) {
            if (_type == null) {
                return true;
            }
            // check for matching object classes:
            Iterator i = object.getValidCreateObjectClassHandles().iterator();
            while (i.hasNext()) {
                CMObjClassHandle handle = (CMObjClassHandle) i.next();
                // An object class whose fetch fails counts as non-matching, and the loop goes on
                // to the next handle.
                try {
                    if (handle.fetchObjClass().getType().equals(_type)) {
                        return true;
                    }
                }
                catch (OifException e) {
                    // assume this object class does not match the given type.
                }
            }
        }
        return false;
    }

    private static boolean checkVisibleType(CMObjectType type) {
        return ObjectFilterPreferences.isToBeShown(
                SessionData.getInstance().getPreferences(), type);
    }

    private static boolean checkSelectable(BrowseManager manager, CMObjectType type) {
        NodeFilter filter = manager.getNodeFilter();
        // A filter that is not type-aware never blocks the type.
        return (filter instanceof AbstractTypedFilter)
                ? ((AbstractTypedFilter) filter).isSelectable(type)
                : true;
    }
}
