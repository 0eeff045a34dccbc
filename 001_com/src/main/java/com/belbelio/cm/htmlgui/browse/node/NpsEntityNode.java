package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMHandle;
import com.belbelio.libs.page.Util;

public abstract class NpsEntityNode extends Node {

  private final CMHandle _cmHandle;

  protected NpsEntityNode(Node parent, CMHandle cmHandle) {
    // The node name is the handle identifier passed through Util.makeSafeName; getNpsIdentifier
    // returns the unchanged identifier.
    super(parent, Util.makeSafeName(cmHandle.getIdentifier()));
    _cmHandle = cmHandle;
  }

  public final CMHandle getHandle() {
    return _cmHandle;
  }

  @Override
  public boolean isFolder() {
    return false;
  }

  @Override
  public final boolean isValid() {
    // Only DoesNotExistException marks the node invalid; any other OifException on fetch still
    // counts as valid.
    try {
      _cmHandle.fetchNpsObject();
      return true;
    } catch (DoesNotExistException dnee) {
      return false;
    } catch (OifException oe) {
      return true;
    }
  }

  public String getNpsIdentifier() {
    return _cmHandle.getIdentifier();
  }

  /**
   * Returns the title of this node if a long label is needed, otherwise its name.
   * <p>
   * OifExceptions are caught here; in that case the name is used instead.
   * </p>
   * <p>
   * Adapter should override getTitle() and not this method.
   * </p>
   * @return a properly localized title or name, usable for rendering.
   */
  @Override
  public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig) {
    String name;
    try {
      if (needsLongLabel) {
        return getTitle(viewConfig);
      }
      // Short labels never call getTitle, so they need no fetch.
      name = getName();
    } catch (OifException oe) {
      name = getName();
    }
    return new LocalizedText(name);
  }

  protected String getName() {
    return getNpsIdentifier();
  }

  abstract protected LocalizedString getTitle(ViewConfig viewConfig) throws OifException;
}
