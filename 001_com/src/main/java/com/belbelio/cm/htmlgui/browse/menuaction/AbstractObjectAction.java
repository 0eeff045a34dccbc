/*
 * Adds object-based filters to an action. Availability requires the superclass check and then a
 * fetched mini object whose type name, mirror flag and class name match the configured settings. A
 * null set means no restriction on that criterion. afterPropertiesSet refuses a class filter when
 * no required node type class is configured.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;

import java.util.Set;

public abstract class AbstractObjectAction extends GenericActionItem {
    /**
     * Names compared with the class handle name of the fetched object; null accepts every class.
     */
    private Set _objectClasses;
    /**
     * Names compared with the object's type name; null accepts every type.
     */
    private Set _objectTypes;
    private boolean _mirrorAllowed = true;

    /**
     * @return returns a set of allowed objectclasses.
     */
    public Set getObjectClasses() {
        return _objectClasses;
    }

    public void setObjectClasses(Set objectClasses) {
        _objectClasses = objectClasses;
    }

    /**
     * @return returns a set of allowed objecttypes.
     */
    public Set getObjectTypes() {
        return _objectTypes;
    }

    public void setObjectTypes(Set objectTypes) {
        _objectTypes = objectTypes;
    }

    /**
     * return <code>true</code> if Mirror is allowed. Default: <code>true</code>
     */
    public boolean isMirrorAllowed() {
        return _mirrorAllowed;
    }

    /**
     * Sets if mirror is allowed.
     * @param mirrorAllowed set <code>false</code> to hide this action for
     * mirror objects.
     */
    public void setMirrorAllowed(boolean mirrorAllowed) {
        _mirrorAllowed = mirrorAllowed;
    }

    /**
     * Checks run in the order type, mirror, class, and the first that fails returns false. For
     * example, with objectTypes set and the object's type name missing from it, the action is
     * unavailable whatever objectClasses holds.
     */
    protected boolean isAvailable(Node node) {
        if (!super.isAvailable(node)) {
            return false;
        }
        try {
            CMObjectHandle objectHandle = ((ObjectHandler) node).getObjectHandle();
            CMMicroObject miniObject = objectHandle.fetchMiniObject(true);
            if((_objectTypes != null) && (!(_objectTypes.contains(miniObject.getType().getName())))) {
                return false;
            } else if (!_mirrorAllowed && miniObject.isMirror()) {
                return false;
            } else {
                // Once a class filter is set, it also rejects a fetched micro object that is not a
                // CMMiniObject, because its class name cannot be read.
                return (_objectClasses == null) ||
                    (((miniObject instanceof CMMiniObject) &&
                        (_objectClasses.contains(((CMMiniObject) miniObject)
                            .getObjClassHandle().getName()))));
            }
        } catch (final OifException e) {
            return false;
        }
    }

    public void afterPropertiesSet() throws Exception {
        if ((_objectClasses != null) &&
            (getRequiredNodeTypeClass() == null)) {
            throw new IllegalStateException("Property objectClasses set for single selection is not allowed!");
        }
    }
}
