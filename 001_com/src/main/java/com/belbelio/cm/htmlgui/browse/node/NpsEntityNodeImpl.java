/*
 * Wraps a CM handle as an abstract, non-folder tree node whose labels come from the handle's
 * identifier or from a title.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMHandle;
import com.belbelio.libs.page.Util;

/**
 * Base implementation of NPS-entity nodes like DocNode.
 */
public abstract class NpsEntityNodeImpl extends NodeImpl
        implements NpsEntityNode {
    private final CMHandle _cmHandle;

    /**
     * Creates a new node below the given node in the tree.
     */
    protected NpsEntityNodeImpl(Node parent, CMHandle cmHandle) {
        // The tree node name passed to the superclass is the identifier run through
        // Util.makeSafeName, but getName returns the raw identifier, so the two can differ.
        super(parent, Util.makeSafeName(cmHandle.getIdentifier()));
        _cmHandle = cmHandle;
    }

    public final CMHandle getHandle() {
        return _cmHandle;
    }

    public boolean isFolder() {
        return false;
    }

    /**
     * @return <code>true</code> if this node is valid
     */
    @Override
    public abstract boolean isValid();

    public String getNpsIdentifier() {
        return _cmHandle.getIdentifier();
    }
    
    /**
     * A long label comes from getTitle. A short label, or a long one whose getTitle throws
     * OifException, falls back to the raw identifier.
     */
    public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig) {
        try {
            if (needsLongLabel) {
                return getTitle(viewConfig);
            } else {
                return new LocalizedText(getName());
            }
        } catch (OifException e) {
            return new LocalizedText(getName());
        }
    }

    /**
     * Subclasses may override this, which changes both the short label and the fallback label.
     */
    public String getName() {
        return getNpsIdentifier();
    }
}
