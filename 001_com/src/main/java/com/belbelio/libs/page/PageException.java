/*
 * Checked exception for page failures; the constructors taking a throwable attach it as the cause,
 * and the one-argument form reuses its message.
 */
package com.belbelio.libs.page;

public class PageException extends Exception {

    private static final long serialVersionUID = 6541902464236384431L;

    public PageException(String message) {
        super(message);
    }

    public PageException(String message, Throwable t) {
        this(message);
        initCause(t);
    }

    public PageException(Throwable t) {
        this(t.getMessage(), t);
    }
}
