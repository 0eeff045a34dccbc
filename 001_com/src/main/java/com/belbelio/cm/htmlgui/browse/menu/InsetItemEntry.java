/*
 * Menu entry for an InsetItem. Its subentries come from the item, and it always reports being
 * replaced by them. It counts as available only when the item is available and yields at least one
 * subentry.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;

import java.util.List;

public class InsetItemEntry extends ItemEntry
  {

  public InsetItemEntry(final InsetItem item)
    {
    super(item);
    }

  public final List getSubentries(final ViewManager manager)
    {
    return ((InsetItem) getItem()).getEntries(this, manager);
    }

  public final boolean isReplacedBySubentries()
    {
    return true;
    }

  public boolean isAvailable(final Context context, final ViewManager manager)
    {
    return super.isAvailable(context, manager) && !getSubentries(manager).isEmpty();
    }

  }
