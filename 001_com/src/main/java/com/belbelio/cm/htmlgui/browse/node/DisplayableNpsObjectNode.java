package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.libs.oif.cm.CMHandle;

/**
 * A Node of a Nps entity identified by a CMHandle
 */
public interface DisplayableNpsObjectNode {
     /**
     * returns the handle of this Nps object
     */
    CMHandle getHandle();

    /**
     * Builds message keys such as "type_<type>_multiple", for example "attribute" for
     * AttributeNode.
     */
    String getEntityType();
}
