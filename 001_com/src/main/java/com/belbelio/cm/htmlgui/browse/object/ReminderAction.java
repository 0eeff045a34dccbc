/*
 * Base for reminder menu actions that act on several nodes.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;

public abstract class ReminderAction extends MultiNodeActionItem {

    protected boolean isAvailable(Node node) {
        // Allowed on ObjectNodes that are not mirrors or that are explicit mirrors, and never on
        // other nodes.
        return (node instanceof ObjectNode) && (!((ObjectNode)node).isMirror()
            || ((ObjectNode)node).isExplicitMirror());
    }

    protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }

}
