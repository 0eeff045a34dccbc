/*
 * Menu entry wrapping a registry Item. It takes its name, title and icon from that item, and when
 * serialized to XML it writes the item id as the element's text content.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.Item;
import com.belbelio.libs.i18n.LocalizedString;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ItemEntry extends SeparatedEntry
  {

  public static final String XML_ITEM = "item";

  private final Item _item;

  protected ItemEntry(final Item item)
    {
    _item = item;
    }

  public String getName()
    {
    return _item.getId();
    }

  public String getTagName()
    {
    return XML_ITEM;
    }

  public String getIcon(final ViewManager manager)
    {
    // Falls back to the item id when the item gives no icon, so an item with id save and no icon
    // yields save.
    String icon = _item.getIcon(manager);
    if (icon == null)
      {
      icon = _item.getId();
      }
    return icon;
    }

  public Item getItem()
    {
    return _item;
    }

  public LocalizedString getTitle()
    {
    return _item.getTitle();
    }

  public boolean validate()
    {
    // Valid only with an item present, no name set through the inherited getName, and a non-null,
    // non-empty title from the item.
    return _item != null && super.getName() == null && getTitle() != null && !getTitle().isEmpty();
    }

  public Element createElement(final Element parent, final EntryBar bar)
    {
    final Element element = super.createElement(parent, bar);
    final Text id = element.getOwnerDocument().createTextNode(_item.getId());
    element.appendChild(id);
    return element;
    }

  public boolean isAvailable(final Context context, final ViewManager manager)
    {
    return _item != null && _item.isAvailable(manager);
    }

  }
