/*
 * A checked exception that carries only a caller-supplied message and no cause.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

public class NoSuchInspectorException extends Exception {
    public NoSuchInspectorException(String message) {
        super(message);
    }
}
