/*
 * Ties the inherited boolean preference behavior to the "wantChildrenSorted" key.
 */
package com.belbelio.cm.htmlgui.browse.browser;

public class ToggleChildrenSortedAction extends BooleanPreferenceAction {

    /**
     * Final, so subclasses cannot switch this action to another key.
     */
    protected final String getUserPreferenceKey() {
        return "wantChildrenSorted";
    }

}
