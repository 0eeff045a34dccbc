/*
 * Row model for the unreachable-links list: each node wraps one UnreachableLinkDestination and
 * answers the list view's columns from it. getPropertyValue matches the column constants by
 * identity and returns the target URL, the source count, or an ElapsedTime for the broken-since
 * and last-checked dates; any other column goes to SimpleListNode. The icon prefix and the CSS
 * class both depend on whether the destination is a resolved internal target, and such rows render
 * with the "inactive" class.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.SimpleListNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.util.ElapsedTime;

import java.util.Arrays;
import java.util.List;

class UnreachableLinkNode extends SimpleListNode {
  public static final ColumnSpecification PROPERTY_BROKEN_SINCE = new ColumnSpecification(
      "unreachable_links_broken_since", ColumnSpecification.ShorteningStrategy.NONE, false, 0, false, true, true, true);
  public static final ColumnSpecification PROPERTY_TARGET = new ColumnSpecification(
      "unreachable_links_target", ColumnSpecification.ShorteningStrategy.NONE, false, 0, true, true, false, true);
  public static final ColumnSpecification PROPERTY_SOURCES_COUNT = new ColumnSpecification(
      "unreachable_links_sourcecount", ColumnSpecification.ShorteningStrategy.NONE, false, 0, false, true, true, false);
  public static final ColumnSpecification PROPERTY_LAST_CHECKED = new ColumnSpecification(
      "unreachable_links_last_checked", ColumnSpecification.ShorteningStrategy.NONE, false, 0, false, true, true, false);

  /**
   * Lists the columns this node defines; the page's field determiner shows the same four in a
   * different order.
   */
  private static final List DEFINED_PROPERTIES = Arrays.asList(new ColumnSpecification[] {
      PROPERTY_TARGET, PROPERTY_SOURCES_COUNT, PROPERTY_BROKEN_SINCE, PROPERTY_LAST_CHECKED
  });

  private UnreachableLinkDestination _unreachableLinkDestination;

  protected UnreachableLinkNode(String name,
      UnreachableLinkDestination unreachableDestination) {
    super(null, name);
    _unreachableLinkDestination = unreachableDestination;
  }

  public List getDefinedProperties() {
    return DEFINED_PROPERTIES;
  }

  public UnreachableLinkDestination getUnreachableLinkDestination() {
    return _unreachableLinkDestination;
  }

  public String getIconName(boolean extended) {
    return _unreachableLinkDestination.getIconName(extended);
  }

  public String getIconPrefix(ViewConfig viewConfig) {
    return ObjectNode.getIconPrefix(_unreachableLinkDestination.isResolvedInternal(), false);
  }

  public boolean isValid() {
    return true;
  }

  public Object getPropertyValue(ColumnSpecification property, List locales,
      ViewConfig viewConfig) {
    // Compares by reference, so only these exact constant instances match; an equal but separate
    // ColumnSpecification falls through to the base class.
    if (property == PROPERTY_TARGET) {
      return _unreachableLinkDestination.getLinkUrl();
    } else if (property == PROPERTY_BROKEN_SINCE) {
      // The date may be null when the record had no calendar value; it is handed to ElapsedTime
      // unchanged.
      return new ElapsedTime(_unreachableLinkDestination.getBrokenSince(), locales);
    } else if (property == PROPERTY_SOURCES_COUNT) {
      // Returned as an Integer object rather than a String, giving the view a number for this
      // column.
      return new Integer(getSourceCount());
    } else if (property == PROPERTY_LAST_CHECKED) {
      return new ElapsedTime(_unreachableLinkDestination.getLastChecked(), locales);
    } else {
      return super.getPropertyValue(property, locales, viewConfig);
    }
  }

  protected int getSourceCount() {
    return _unreachableLinkDestination.getSourceCount();
  }

  public LocalizedString getLabel(boolean needsLongLabel,
      ViewConfig viewConfig) {
    // The label text is the node's sub-id from SimpleListNode, not anything taken from the
    // destination.
    return new LocalizedText(getSubId());
  }

  public String getRenderingClass(ViewConfig viewConfig) {
    // Returning null adds no extra CSS class to rows whose target is not resolved internal.
    return _unreachableLinkDestination.isResolvedInternal() ? "inactive" : null;
  }
}
