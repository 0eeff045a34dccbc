/*
 * Turns a dialog size requested for a multi-node menu action into a window type code, which is "s"
 * until a size is set.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.menu.registry.MultiNodeActionItem;

public abstract class DialogActionItem extends MultiNodeActionItem {

    private String _desiredWindowType = null;

    /**
     * The only allowed values for the dialog size are
     * <ul>
     * <li>null
     * <li>tiny
     * <li>small
     * <li>large
     * </ul>
     */
    public void setDialogSize(String dialogSize) {
        // Null and "large" both map to "s", "small" to "xs" and "tiny" to "xxs"; any other value,
        // including different case, throws and keeps the earlier value.
        if ((dialogSize == null) || ("large".equals(dialogSize))) {
            _desiredWindowType = "s";
        } else if ("small".equals(dialogSize)) {
            _desiredWindowType = "xs";
        } else if ("tiny".equals(dialogSize)) {
            _desiredWindowType = "xxs";
        } else {
            throw new IllegalArgumentException("Invalid dialog size '"
                    + dialogSize + "'");
        }
    }

    public String getDesiredWindowType() {
        // Gives "s" when setDialogSize was never called.
        return (_desiredWindowType == null ? "s" : _desiredWindowType);
    }
}
