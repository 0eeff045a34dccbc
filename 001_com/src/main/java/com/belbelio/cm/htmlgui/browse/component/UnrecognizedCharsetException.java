package com.belbelio.cm.htmlgui.browse.component;

/**
 * Checked exception signalling that a charset was not recognized.
 * 
 */
public class UnrecognizedCharsetException extends Exception {

    public UnrecognizedCharsetException() {
        super();
    }


    public UnrecognizedCharsetException(Throwable cause) {
        super(cause);
    }
}
