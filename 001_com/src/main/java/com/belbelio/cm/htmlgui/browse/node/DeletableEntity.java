package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.libs.oif.OifException;

/**
 * Implemented by nodes that DeletePage can remove. deleteEntity is called once per affected node.
 */
public interface DeletableEntity {
    /** 
     * Removes the entity from the backend. 
     * Implementations may throw an OifException if they cannot process the removal.
     */
    void deleteEntity()  throws OifException;
}
