/*
 * Signals a name clash: the constructor hands the name to the localized message key
 * "name_already_used" as its only argument, and keeps it for getName and for the plain-text
 * toString.
 */
package com.belbelio.libs.htmlgui;

/**
 * Exception indicating that a name is already in use.
 */
public class NameAlreadyUsedException extends ViewException {

    private static final long serialVersionUID = -712325976469947380L;

    private static final String LCL_NAME_ALREADY_USED = "name_already_used";

    private final String _name;

    NameAlreadyUsedException(String name) {
        super(LCL_NAME_ALREADY_USED, new Object[]{name});
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return "Name '" + _name + "' already used.";
    }
}
