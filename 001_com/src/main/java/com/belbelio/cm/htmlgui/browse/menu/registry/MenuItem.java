package com.belbelio.cm.htmlgui.browse.menu.registry;

/**
 * Interface for all menu items.
 */
public interface MenuItem extends Item {
}
