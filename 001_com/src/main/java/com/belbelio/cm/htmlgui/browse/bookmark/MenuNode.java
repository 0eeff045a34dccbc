/*
 * Abstract base for nodes of the bookmark menu tree, each holding a localized label and linked to
 * a BookmarkFolderNode parent. Construction registers a node with its parent and delete detaches
 * it again. Subclasses supply XML writing through buildXml and copying into the user menu through
 * importSubtreeIntoUserMenu. Shared helpers write the common name and title subelements, skip
 * obsolete elements while reading, and build the slash-separated label path shown by getInfo.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract public class MenuNode extends Node {

  public static final LocalizedString UNKNOWN_LABEL =
      new LocalizedMessage("unknown_label", "com.belbelio.cm.htmlgui.browse.localizer");

  protected static final String NAME = "name";
  protected static final String TITLE = "title";

  private LocalizedString _label;

  protected MenuNode(BookmarkFolderNode parent, LocalizedString label) {
    // The name is computed before addChild runs, so the new node does not count itself when a
    // unique name is picked among its siblings.
    super(parent, BookmarkFolderNode.computeUniqueNameWithin(parent));
    _label = label;
    if (parent != null) {
      parent.addChild(this);
    }
  }

  /**
   * Both arguments are ignored; the stored label is returned as set, possibly null.
   */
  public LocalizedString getLabel(boolean isTopApp, ViewConfig viewConfig) {
    return _label;
  }

  public void setLabel(LocalizedString label) {
    _label = label;
  }

  public void delete() {
    if (getParent() != null) {
      ((BookmarkFolderNode) getParent()).removeChild(this);
    }
  }

  public Object getPropertyValue(
      ColumnSpecification property,
      List preferredLocales,
      ViewConfig viewConfig) {
    // The NAME column shows the label resolved for the given locales; every other column is left
    // to Node.
    if (property == ColumnSpecification.NAME) {
      LocalizedString label = getLabel(false, viewConfig);
      return label.get(preferredLocales);
    } else {
      return super.getPropertyValue(property, preferredLocales, viewConfig);
    }
  }


  abstract MenuNode importSubtreeIntoUserMenu(BookmarkFolderNode targetFolder);


  /**
   * Builds one "/label" segment per node on the path, so a path with labels Menu, Tools and Docs
   * gives "/Menu/Tools/Docs". A node with no label, or no text for these locales, contributes the
   * unknown-label text instead.
   */
  public String getInfo(List preferredLocales) {
    List nodes = getPathOfNodes();
    StringBuffer sb = new StringBuffer();
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      sb.append("/");
      LocalizedString l = n.getLabel(false, ViewConfig.getCurrentViewConfig());
      if (l == null || l.get(preferredLocales) == null) l = UNKNOWN_LABEL;
      sb.append(l.get(preferredLocales));
    }
    return sb.toString();
  }

  protected void createCommonSubelements(Element parent, Document doc) {
    // create name subelement
    Element nameElement = doc.createElement(NAME);
    nameElement.appendChild(doc.createTextNode(getSubId()));
    parent.appendChild(nameElement);

    // create label subelement
    LocalizedText label = (LocalizedText) getLabel(
        false, ViewConfig.getCurrentViewConfig());
    // The label must be a LocalizedText for this cast; it is written under a "title" element after
    // the name element, which holds the node's sub-id.
    label.buildXml(parent, TITLE);
  }

  protected abstract void buildXml(Element parent);

  /**
   * Advances through the obsolete elements that may follow a node's title while reading XML. Each
   * parseXml call takes the current position and returns the new one. An optional roles element
   * and an optional preferredIcon element are then stepped over, and the element where reading
   * stopped is returned so the caller can continue from its next sibling.
   */
  protected static Element parseAndSkipDepricated(Element current) {
    // <longTitle> (Obsolet)
    // <description> (Obsolet)
    // <roles> (Obsolet)
    // <preferredIcon> (Obsolet)
    current = new LocalizedText().parseXml(current, "longTitle");
    current = new LocalizedText().parseXml(current, "description");
    Element next = XmlUtil.getNextElementSibling(current);
    if (next != null && "roles".equals(next.getNodeName())) {
      current = next;
    }
    current = parsePreferredIcon(current);
    return current;
  }

  /**
   * Returns current itself if it is a preferredIcon element, or its next sibling if that is one;
   * otherwise current, including null, comes back unchanged.
   */
  private static Element parsePreferredIcon(Element current) {
    if (current != null) {
      Element c = "preferredIcon".equals(current.getNodeName()) ? current : XmlUtil
          .getNextElementSibling(current);
      if (c != null && "preferredIcon".equals(c.getNodeName())) {
        return c;
      }
    }
    return current;
  }

}
