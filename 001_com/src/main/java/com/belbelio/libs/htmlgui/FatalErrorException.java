/*
 * Carries a localization key with its arguments, an optional continuation URL and, optionally, a
 * wrapped `LocalizableException`. When built from a `LocalizableException`, the argument count,
 * arguments and both localized-message methods delegate to the wrapped exception. Stack-trace
 * printing then adds the wrapped trace after a "Root cause:" line. Otherwise all of these fall
 * back to `ViewException`'s own key and arguments. The continuation URL comes from the
 * package-private constructors or the setter, and is null if neither supplies it.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;

import java.io.PrintStream;
import java.io.PrintWriter;

public class FatalErrorException extends ViewException {
    
    private static final long serialVersionUID = 4283811179394270998L;
    private HTTPURL _continuationURL;
    /**
     * Non-null only after the `LocalizableException` constructor; this null check decides whether
     * the overridden methods delegate or use the superclass.
     */
    private LocalizableException _exception = null;
    
    public FatalErrorException(String key) {
        super(key);
    }
    
    public FatalErrorException(String key, Object[] arguments) {
        super(key, arguments);
    }
    
    FatalErrorException(String key, HTTPURL continuationURL) {
        super(key);
        _continuationURL = continuationURL;
    }
    
    FatalErrorException(String key, HTTPURL continuationURL, Object[] arguments) {
        super(key, arguments);
        _continuationURL = continuationURL;
    }
    
    public FatalErrorException(LocalizableException exception) {
        // The wrapped exception's message becomes this exception's key, and the exception is also
        // recorded as the cause.
        super(exception.getMessage());
        _exception = exception;
        super.initCause(exception);
    }
    
    /**
     * Records the cause but leaves `_exception` null, so the message is handled only as a plain
     * key with no arguments.
     */
    public FatalErrorException(Exception exception) {
        super(exception.getMessage());
        super.initCause(exception);
    }
    
    public HTTPURL getContinuationURL() {
        return _continuationURL;
    }

    public void setContinuationURL(HTTPURL url) {
        _continuationURL = url;
    }

    /**
     * Delegating keeps arguments and key together: the wrapped exception's message is paired with
     * its own arguments, not with this exception's.
     */
    public int getArgumentCount() {
        if (_exception != null) {
            return _exception.getArgumentCount();
        } else {
            return super.getArgumentCount();
        }
    }

    public Object getArgumentAtIndex(int i) {
        if (_exception != null) {
            return _exception.getArgumentAtIndex(i);
        } else {
            return super.getArgumentAtIndex(i);
        }
    }

    public String getLocalizedMessage() {
        if (_exception != null) {
            return _exception.getLocalizedMessage();
        } else {
            return super.getLocalizedMessage();
        }
    }

    public String getLocalizedMessage(Localizer localizer) {
        if (_exception != null) {
            return _exception.getLocalizedMessage(localizer);
        } else {
            return super.getLocalizedMessage(localizer);
        }
    }
    
    /**
     * Prints this trace first, then the wrapped exception's own trace after a "Root cause:" line;
     * the PrintStream overload below does the same.
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (_exception != null) {
            s.println("Root cause: ");
            _exception.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (_exception != null) {
            s.println("Root cause: ");
            _exception.printStackTrace(s);
        }
    }

}
