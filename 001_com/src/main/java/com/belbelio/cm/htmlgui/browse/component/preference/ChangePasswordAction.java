/*
 * Opens a password-change subpage as a menu action, offered only when the user manager is
 * internal.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menuaction.OpenSubpage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SystemInfo;

public class ChangePasswordAction extends OpenSubpage {

    /**
     * Initializes configuration of this object.
     */
    @Override
    public void afterPropertiesSet() {
        // A configured subpage name is kept; only null falls back to the default.
        if (getSubpageName() == null) {
            setSubpage("ChangePassword");
        }
    }
    
    @Override
    public boolean isAvailable(ViewManager manager, Node affectedNode) {
        // With &&, the inherited check runs only when the user manager is internal.
        boolean result = SystemInfo.getInstance().getUserManager().isInternal()
                && super.isAvailable(manager, affectedNode);
        return result;
    }

}
