package com.belbelio.cm.htmlgui.browse.menuaction;

public class EditBodyAction extends EditAttributeAction {

    String getAttribute() {
        return "blob";
    }

    public void setAttribute(String attributeName) {
        // the edited attribute is always the body
    }

    boolean chooseEditorFirst() {
        return true;
    }

}
