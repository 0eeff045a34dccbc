package com.belbelio.libs.htmlgui;

/**
 * Exception to start a microtransaction.
 */
public class StartMicrotranException extends Exception {

    private static final long serialVersionUID = -3899555512170981042L;

    private final Microtran _microtran;

    /**
     * Creates a new microtran exception.
     *
     * @param microtran the microtran to be started
     */
    public StartMicrotranException(Microtran microtran) {
        // Stored unchanged; null is accepted. The exception carries the microtran to the code that
        // starts it.
        _microtran = microtran;
    }

    /**
     * Retrieves the microtran to be started.
     *
     * @return the microtran
     */
    public Microtran getMicrotran() {
        return _microtran;
    }
}
