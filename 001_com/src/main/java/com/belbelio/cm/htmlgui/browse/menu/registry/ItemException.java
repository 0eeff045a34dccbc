/*
 * Declares an abstract checked exception that adds nothing to Exception.
 */
package com.belbelio.cm.htmlgui.browse.menu.registry;

/**
 * Being abstract, only a concrete subclass can be thrown.
 */
public abstract class ItemException extends Exception {

}
