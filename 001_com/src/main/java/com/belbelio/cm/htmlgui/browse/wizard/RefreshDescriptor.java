/*
 * Adds a depth string to a node descriptor whose browser is always null, because it uses the
 * identifier-only constructor.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

class RefreshDescriptor extends NodeDescriptor {
    private final String _depth;


    RefreshDescriptor(String identifier, String depth) {
        super(identifier);
        _depth = depth;
    }


    public String getDepth() {
        return _depth;
    }


    /**
     * Omits the browser, which is null here.
     */
    public String toString() {
        return new StringBuffer()
                .append("(identifier=").append(getIdentifier())
                .append(", depth=").append(_depth)
                .append(")")
                .toString();
    }
}
