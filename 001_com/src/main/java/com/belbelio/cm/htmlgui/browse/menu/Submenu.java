package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.i18n.LocalizedText;

// TODO bessere Vererbung in Richtung Titled- und SeparatedEntry
public class Submenu extends EntryGroup {
    public static final String XML_SUBMENU = "submenu";
    public static final String XML_MENU = "menu";

    private boolean _isMainMenu;

    /**
     * True for a top-level "menu", false for a nested "submenu". This decides the tag written back
     * by getTagName.
     */
    public Submenu(boolean isMainMenu) {
        _isMainMenu = isMainMenu;
    }

    public boolean isMainMenu() {
        return _isMainMenu;
    }

    @Override
    protected String getTagName() {
        return _isMainMenu ? XML_MENU : XML_SUBMENU;
    }

    @Override
    public void setTitle(LocalizedText title) {
        super.setTitle(title);
    }

    /**
     * Final, so a submenu always keeps its own titled entry and is never flattened into its
     * parent.
     */
    public final boolean isReplacedBySubentries() {
        // there must be a title because we can't handle submenus.
        // a title is necessary for access (keyboard or graphic terminal).
        return false;
    }

    @Override
    public boolean isAvailable(Context context, ViewManager manager) {
        // An empty title makes the submenu unavailable even when the group itself is available.
        return super.isAvailable(context, manager) && !getTitle().isEmpty();
    }

    @Override
    public boolean validate() {
        return super.validate() && getTitle() != null;
    }
}
