/*
 * Fixed separator entry whose title is a vertical bar and whose icon is a fixed name. It always
 * counts as separated and valid, is never available, has no subentries and is not replaced by
 * them.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

import java.util.List;

public class Separator extends AbstractEntry
  {

  public static final String XML_SEPARATOR = "separator";

  static final String ICON = "ico_tbarclm";

  static final LocalizedText TITLE = new LocalizedText("|");

  public String getTagName()
    {
    return XML_SEPARATOR;
    }

  public boolean isSeparated()
    {
    return true;
    }

  public LocalizedString getTitle()
    {
    return TITLE;
    }

  public String getIcon(final ViewManager manager)
    {
    return ICON;
    }

  public boolean validate()
    {
    return true;
    }

  public boolean isAvailable(final Context context, final ViewManager manager)
    {
    // Reporting unavailable keeps MenuBar from rendering it as a link or giving it a hover
    // handler.
    return false;
    }

  public List getSubentries(final ViewManager manager)
    {
    return null;
    }

  public boolean isReplacedBySubentries()
    {
    return false;
    }

  }
