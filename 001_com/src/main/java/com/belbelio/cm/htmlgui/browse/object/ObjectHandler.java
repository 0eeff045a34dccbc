package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.libs.oif.cm.CMObjectHandle;

/**
 * The objects implementing this interface are able to tell
 * whether they have an object handle.
 */
public interface ObjectHandler {

    /**
     * Returns the handle of this object or <code>null</code> if
     * this object has no object handle.
     *
     * @return the object handle or <code>null</code>
     */
    public CMObjectHandle getObjectHandle();
}
