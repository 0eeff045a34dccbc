/*
 * A checked exception holding just a message string, so callers must catch or declare it.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

public class NoSuchViewException extends Exception {
    public NoSuchViewException(String message) {
        super(message);
    }
}
