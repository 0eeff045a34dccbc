/*
 * A preference whose value is a DOM Element. Parsing keeps the given element itself, minus its
 * fixed attribute. Building imports that element's attributes and child nodes into the target
 * element, so the value can belong to a different document. Clones get their own deep copy of the
 * element, and null values are rejected.
 */
package com.belbelio.cm.htmlgui.browse.preference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlPreference extends AbstractPreference {
  public XmlPreference(String name, boolean global) {
    super(name, global);
  }

  /**
   * Removing the attribute changes the caller's element, and the same node, still owned by its
   * source document, becomes the value.
   */
  protected Object parseXmlContent(Element e) {
    // The fixed attribute is not part of the value.
    e.removeAttribute("fixed");
    return e;
  }

  /**
   * importNode copies nodes into the target's document and leaves the value element unchanged, so
   * the value can be written out again.
   */
  protected void buildXmlContent(Element element, Object value) {
    Document document = element.getOwnerDocument();
    Element valueElement = (Element) value;
    NamedNodeMap attributes = valueElement.getAttributes();
    int l = attributes.getLength();
    for (int i = 0; i < l; i++) {
      Attr a = (Attr) document.importNode(attributes.item(i), true);
      element.setAttributeNode(a);
    }
    NodeList children = valueElement.getChildNodes();
    for (int l1 = children.getLength(), j = 0; j < l1; j++) {
      Node child = document.importNode(children.item(j), true);
      assert child != null;
      element.appendChild(child);
    }
  }

  public Class getType() {
    return Element.class;
  }

  /**
   * super.clone alone would leave both preferences sharing one Element; cloneNode(true) gives the
   * copy its own tree, so changes made through a user's clone never reach the role's element.
   */
  public Object clone() throws CloneNotSupportedException {
    XmlPreference result = (XmlPreference) super.clone();

    // stop the sharing of Element nodes
    Element value = (Element) getValue();
    if (value != null) {
      result.setValue(value.cloneNode(true));
    }
    
    return result;
  }

  public void setValue(Object value) throws IllegalArgumentException {
    if (value == null) {
      throw new IllegalArgumentException("The value must not be null.");
    }
    super.setValue(value);
  }

}
