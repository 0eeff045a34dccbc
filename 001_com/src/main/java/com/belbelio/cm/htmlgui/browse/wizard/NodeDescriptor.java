/*
 * Immutable pair of a browser identifier and a node identifier, with a toString that prints both.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

class NodeDescriptor {
    private final String _browser;
    private final String _identifier;


    /**
     * Leaves the browser null, for subclasses that name only a node.
     */
    protected NodeDescriptor(String identifier) {
        this(null, identifier);
    }


    NodeDescriptor(String browser, String identifier) {
        _browser = browser;
        _identifier = identifier;
    }


    public String getBrowser() {
        return _browser;
    }


    public String getIdentifier() {
        return _identifier;
    }


    public String toString() {
        return new StringBuffer()
                .append("(browser=").append(_browser)
                .append(", identifier=").append(_identifier)
                .append(")")
                .toString();
    }
}
