package com.belbelio.cm.htmlgui.browse.menu.registry;

/**
 * Interface for all toolbar items.
 */
public interface ToolbarItem extends Item {
}
