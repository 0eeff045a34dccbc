/*
 * Separated entry carrying a localized title that is parsed from, written to and merged through a
 * title XML element.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;

public abstract class TitledEntry extends SeparatedEntry
  {

  public static final String XML_TITLE = "title";

  private LocalizedText _title;

  protected TitledEntry()
    {
    // Starts with an empty-text title, so getTitle does not return null before initFromElement.
    _title = new LocalizedText("");
    }

  protected void setTitle(final LocalizedText title)
    {
    _title = title;
    }

  public LocalizedString getTitle()
    {
    return _title;
    }

  public void initFromElement(final Element element, final EntryBar bar) throws ParseException
    {
    super.initFromElement(element, bar);
    // The title is first reset to text built from the entry name, then parsed from the first child
    // element if there is one.
    _title = new LocalizedText(getName());
    Element titleElement = XmlUtil.getFirstElementChild(element);
    if (titleElement != null)
      {
      _title.parseXml(titleElement, XML_TITLE);
      }
    }

  public Element createElement(final Element parent, final EntryBar bar)
    {
    Element element = super.createElement(parent, bar);
    _title.buildXml(element, XML_TITLE);
    return element;
    }

  public void merge(final Entry entry, final EntryBar bar)
    {
    super.merge(entry, bar);
    if (entry instanceof TitledEntry)
      {
      // A title that is empty in the isEmpty(true) sense does not overwrite this one. Otherwise
      // the merged entry's title object is assigned directly and shared, not copied.
      if (!((TitledEntry) entry)._title.isEmpty(true))
        {
        setTitle(((TitledEntry) entry)._title);
        }
      }
    else
      {
      throw new IllegalArgumentException("unsupported entry to merge: " + entry);
      }
    }

  }
