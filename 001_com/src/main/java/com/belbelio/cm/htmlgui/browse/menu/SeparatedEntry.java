/*
 * Entry base class adding a separated flag that is read from and written to a separated XML
 * attribute and that is kept through merges.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.libs.xml.ParseException;

import org.w3c.dom.Element;

public abstract class SeparatedEntry extends AbstractEntry
  {

  public static final String XML_ATTRIBUTE_SEPARATED = "separated";

  private boolean _separated;

  protected SeparatedEntry()
    {
    }

  public boolean isSeparated()
    {
    return _separated;
    }

  public void setSeparated(final boolean separated)
    {
    _separated = separated;
    }

  public void initFromElement(final Element element, final EntryBar bar) throws ParseException
    {
    super.initFromElement(element, bar);
    // An absent attribute leaves the flag as it is; any value other than true, ignoring case, sets
    // it false.
    if (element.hasAttribute(XML_ATTRIBUTE_SEPARATED))
      {
      _separated = Boolean.valueOf(element.getAttribute(XML_ATTRIBUTE_SEPARATED)).booleanValue();
      }
    }

  public Element createElement(final Element parent, final EntryBar bar)
    {
    final Element element = super.createElement(parent, bar);
    // Only a true flag is written, so false round-trips as an absent attribute.
    if (isSeparated())
      {
      element.setAttribute(XML_ATTRIBUTE_SEPARATED, Boolean.TRUE.toString());
      }
    return element;
    }

  public void merge(final Entry entry, final EntryBar bar)
    {
    super.merge(entry, bar);
    // Merging can only set the flag, never clear it, and merging with an entry that is not a
    // SeparatedEntry throws.
    if (entry instanceof SeparatedEntry)
      {
      if (((SeparatedEntry) entry).isSeparated())
        {
        setSeparated(true);
        }
      }
    else
      {
      throw new IllegalArgumentException("unsupported entry to merge: " + entry);
      }
    }
  }
