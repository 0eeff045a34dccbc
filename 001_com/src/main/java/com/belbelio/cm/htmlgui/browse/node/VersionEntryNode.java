/*
 * Wraps one content-version entry as a list node in the browse tree, offering its status,
 * last-change date and title as properties. The constructor takes the node id and title from the
 * entry and picks the icon once from the object type. getPrefixIconName and getPropertyValue read
 * the stored entry on each call and hand anything else to the superclass.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMContentVersionsEntry;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Arrays;
import java.util.List;

/**
 * Node for content versions.
 *
 */
public class VersionEntryNode extends SimpleListNode {

  public static final NodeProperty STATUS =
    NodeProperty.get("contentStatus", "com.belbelio.cm.htmlgui.browse.BrowsePage");
  public static final NodeProperty LAST_CHANGED =
    NodeProperty.get("lastChanged", "com.belbelio.cm.htmlgui.browse.BrowsePage");
  public static final NodeProperty CONTENT_TITLE =
    NodeProperty.get("contentTitle", "com.belbelio.cm.htmlgui.browse.BrowsePage");

  /**
   * This list, in this order, is what the constructor declares to the superclass through
   * setDefinedProperties.
   */
  private static final List PROPERTIES = Arrays.asList(new NodeProperty [] {
      STATUS,
      LAST_CHANGED,
      CONTENT_TITLE,
  });

  private CMContentVersionsEntry _entry;
  private String _icon;

  public VersionEntryNode(NodeSet nodeSet, CMContentVersionsEntry entry, CMObjectType typeOfObject) {
    super(nodeSet, null, entry.getContentId(),
        new LocalizedText(entry.getContentTitle()), null);
    _entry = entry;
    // The icon is computed once here with the non-leaf variant (false), so getIconName returns it
    // whatever isLeaf is passed.
    _icon = ObjectNode.getIconName(typeOfObject, false);
    setDefinedProperties(PROPERTIES);
  }

  public CMContentVersionsEntry getContentVersion() {
    return _entry;
  }

  public String getIconName(boolean isLeaf) {
    return _icon;
  }

  /**
   * @see com.belbelio.cm.htmlgui.browse.node.Node#getPrefixIconName()
   */
  public String getPrefixIconName() {
    // Calling equals on the literal keeps a null status from throwing; null and any status other
    // than "edited" or "released" fall through to the superclass prefix icon.
    if ("edited".equals(_entry.getContentStatus()))
      return "ico_sted.png";
    else if ("released".equals(_entry.getContentStatus()))
      return "ico_stre.png";
    else
      return super.getPrefixIconName();
  }

  /**
   * @see com.belbelio.cm.htmlgui.browse.node.Node#getPropertyValue(com.belbelio.cm.htmlgui.browse.node.NodeProperty, java.util.List)
   */
  public Comparable getPropertyValue(NodeProperty prop, List locales) {
    if (LAST_CHANGED.equals(prop)) {
      return _entry.getLastChangedDate();
    } else if (STATUS.equals(prop)) {
      String s = _entry.getContentStatus();
      // The raw status string serves as a message key in the BrowsePage bundle, so "released"
      // shows that bundle's label for it.
      return new LocalizedMessage(s, "com.belbelio.cm.htmlgui.browse.BrowsePage");
    } else if (CONTENT_TITLE.equals(prop)) {
      // The title is resolved against the caller's locales here, not returned as a LocalizedText.
      return new LocalizedText(_entry.getContentTitle(), true).get(locales);
    } else {
      return super.getPropertyValue(prop, locales);
    }
  }
}
