package com.belbelio.libs.page;

/**
 * Signals that an event was processed out of sequence. E.g. the rendering event
 * was triggered but the form has not yet been dispatched.
 *
 */
public class OutOfSequenceException extends Exception {
    private static final long serialVersionUID = 8974801182212971390L;
    private RequestContext _context;

    /**
     * Stores the context as given; getContext() returns this same reference.
     */
    public OutOfSequenceException(RequestContext context, String message) {
        super(message);
        _context = context;
    }

    /**
     * Returns the context this exception refers to.
     */
    public RequestContext getContext() {
        return _context;
    }
}
