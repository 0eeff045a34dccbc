/*
 * Abstract base for leaf nodes shown in simple lists: never a folder, never creating children, and
 * always reported as valid.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

public abstract class SimpleListNode extends Node {
  public static final int MAX_TEXT_LENGTH = 37;

  public SimpleListNode(Node parent, String name) {
    super(parent, name);
  }

  protected final List createChildren() {
    throw new UnsupportedOperationException("Leaf must not create children!");
  }

  public final boolean isFolder() {
    return false;
  }

  public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig) {
    // Returns no label, so callers that render labels must handle null.
    return null;
  }

  /**
   * @return <code>false</code> if no longer available and <code>true</code> otherwise
   */
  public boolean isValid() {
    // Always reports the node as available.
    return true;
  }
}
