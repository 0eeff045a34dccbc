package com.belbelio.cm.htmlgui.browse.preview;

/**
 * Indicates that no matching session is available. Carries the requested
 * session ID, or <code>null</code> if none was given (or it was "-").
 */
class NoSessionException extends Exception {
    private final String _sessionId;

    NoSessionException() {
        _sessionId = null;
    }

    /**
     * A null argument also gives null, so callers only need to test for null, never for "-".
     */
    NoSessionException(String sessionId) {
        if (! "-".equals(sessionId)) {
            _sessionId = sessionId;
        } else {
            _sessionId = null;
        }
    }

    String getSessionId() {
        return _sessionId;
    }
}
