/*
 * Menu bar configured from XML that renders its entries as HTML divs, anchors and spans. The menu
 * script from ScriptPage drives these through shared element ids and CSS class names. render
 * writes the top-level entries first and then one entries container per qualifying submenu,
 * linking titles to their dropdown contents by id prefixes. An optional icon element turns on the
 * application menu, whose icon is drawn before the first main entry's title.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.Item;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class MenuBar extends EntryBar
  {

  /**
   * The id and class constants below are also handed to the script template by ScriptPage, so
   * changing one here changes what the generated script looks for.
   */
  static final String ID = "nps_menu_bar";

  static final String ID_PREFIX_MENU_TITLE = "nps_s_";

  static final String ID_PREFIX_MENU_ENTRIES = "nps_e_";

  public static final String ON_LOAD_SCRIPT = "npsInitMenus(true);";

  public static final String XML_MENUBAR = "menubar";

  public static final String XML_ICON = "icon";

  private static final String CLASS_ACTION_ENTRY = "dmnu";

  static final String CLASS_SELECTION_ENTRY = "dmnuopt";

  static final String CLASS_CHOICE_ENTRY = "dmnugrp";

  static final String CLASS_MENU_TITLE = "sub dmnusub";

  static final String CLASS_MENU_TITLE_TOP = "hmnu";

  static final String CLASS_MENU_ENTRIES = "dmnuhg";

  static final String CLASS_DISABLED_SUFFIX = "d";

  static final String CLASS_IE6_FRAMEBORDER = "border";

  private String _icon = null;

  public MenuBar(final Element root, final MenuRegistry registry, final ViewManager manager)
      throws ParseException
    {
    super(root, registry, manager);
    final Element iconElement = XmlUtil.getChild(root, XML_ICON);
    if (iconElement != null)
      {
      _icon = XmlUtil.getExistingText(iconElement);
      }
    }

  public String getOnLoadScript()
    {
    return ON_LOAD_SCRIPT;
    }

  protected Set getCustomBarElementNames()
    {
    return Collections.singleton(XML_ICON);
    }

  protected boolean checkEntry(final Entry entry)
    {
    // Entries replaced by their subentries need no title of their own; every other entry must have
    // one.
    return entry.isReplacedBySubentries() || entry.getTitle() != null;
    }

  public boolean hasApplicationMenu()
    {
    return _icon != null;
    }

  protected void renderSeparator(final RequestContext context, final HtmlWriter out)
      throws IOException
    {
    out.write("<div");
    Html.renderParam(out, "class", "sep");
    out.write("></div>");
    }

  protected void renderCommonEntry(final Entry entry, final RequestContext requestContext, final HtmlWriter out, final Context context)
      throws IOException
    {
    boolean enabled = entry.isAvailable(context, _manager);
    final boolean checked = !entry.isMainMenu() && entry.isChecked(_manager);
    final boolean exclusive = entry.isExclusive();
    final List subEntries = entry.getSubentries(_manager);
    final boolean isLink = enabled && (entry instanceof ActionEntry);
    final boolean isTopLevel = (getMainEntryIndex(entry) != -1);
    final Map args = new HashMap();
    String cssClass;
    // Class choice, traced: an entry with a subentry list gets hmnu at top level and sub dmnusub
    // below. A leaf gets dmnu, or dmnuopt when checked, or dmnugrp when checked and exclusive. A
    // disabled entry below the top level has d appended, so a disabled leaf action becomes dmnud,
    // while disabled top-level entries keep their class.
    if (subEntries != null)
      {
      cssClass = isTopLevel ? CLASS_MENU_TITLE_TOP : CLASS_MENU_TITLE;
      }
    else
      {
      cssClass = checked ? (exclusive ? CLASS_CHOICE_ENTRY : CLASS_SELECTION_ENTRY)
          : CLASS_ACTION_ENTRY;
      }
    if (enabled)
      {
      args.put("onmouseover",
          ScriptPage.getSelectScript(isTopLevel));
      }
    else if (!isTopLevel)
      {
      cssClass = cssClass + CLASS_DISABLED_SUFFIX;
      }
    args.put("class", cssClass);
    // Enabled submenu titles get the title id prefix plus the entry id, matching the id suffix of
    // the entries container written by renderMenu. Top-level titles also toggle their menu on
    // mouse down.
    if (enabled && subEntries != null)
      {
      args.put("id", ID_PREFIX_MENU_TITLE + entry.getId());
      if (enabled && isTopLevel)
        {
        args.put("onmousedown", ScriptPage.getToggleMenuScript(isTopLevel));
        }
      }
    else if (entry instanceof ItemEntry &&
        !entry.isReplacedBySubentries() &&
        SessionData.getInstance().isInBrowseUnitTest())
      {
      // During browse unit tests, plain item entries that are not replaced by subentries get a
      // stable id built from the item id.
      String BROWSE_UNIT_ACTION_ITEM_PREFIX = "main_menu_action_";
      args.put("id",
          BROWSE_UNIT_ACTION_ITEM_PREFIX + ((ItemEntry)entry).getItem().getId());
      }
    boolean asAnchor = true;

    final boolean opensDialog = opensDialog(entry);
    // Enabled action entries become real anchors that close the menu on click. When the action
    // opens a dialog and this is not the main bar, the desired window is dropped and null is
    // passed instead.
    if (isLink)
      {
      final ActionEntry actionEntry = (ActionEntry) entry;
      args.put("onclick", ScriptPage.getCloseMenuScript());
      String window = actionEntry.getDesiredWindow();
      if(opensDialog && !isMainBar())
        {
        window = null;
        }
      Html.renderAnchor(requestContext, out, getButton(), getActionParameterMap(actionEntry),
          window, actionEntry.getDesiredWindowType(), null, args);
      }
    else
      {
      asAnchor = enabled;
      if (asAnchor)
        {
        args.put("href", "javascript:;");
        }
      out.write(asAnchor ? "<a" : "<span");
      Html.renderParams(out, args);
      out.write(">");
      }
    final LocalizedString title = entry.getTitle();
    if (title != null)
      {
      if (!entry.isMainMenu())
        {
        out.write("<span class='ie6'></span>");
        }

      // The application icon appears only before the title of the main entry at index 0, and only
      // when an icon was configured.
      if (getMainEntryIndex(entry) == 0 && hasApplicationMenu())
        {
        renderTopLevelIcon(requestContext, out, _icon);
        }
      out.write(title, requestContext.getPreferredLocales());
      if (opensDialog)
        {
        out.write("&hellip;");
        }
      }
    out.write(asAnchor ? "</a>" : "</span>");
    }

  protected ConfiguredEntry createEntry(final String name, final Item item)
    {
    // The base bar is asked first, and the menu-specific tags are tried only when it returns null.
    // A menu tag without item returns a top-level Submenu(true) at once, and submenu gives
    // Submenu(false). An item tag accepts only MenuItem items, wrapping InsetItems in
    // InsetItemEntry, and any other combination yields null.
    ConfiguredEntry entry = super.createEntry(name, item);
    if (entry == null)
      {
      if ("menu".equals(name) && item == null)
        {
        return new Submenu(true);
        }
      else if ("submenu".equals(name) && item == null)
        {
        entry = new Submenu(false);
        }
      else if (ItemEntry.XML_ITEM.equals(name) && item instanceof MenuItem)
        {
        entry = (item instanceof InsetItem) ? new InsetItemEntry((InsetItem) item) :
            new ItemEntry(item);
        }
      }
    return entry;
    }

  private void renderMenu(final RequestContext requestContext, final HtmlWriter out,
      final Entry entry, final Context context)
      throws IOException
    {
    out.write("<div");
    Html.renderParam(out, "class", CLASS_MENU_ENTRIES);
    Html.renderParam(out, "id", ID_PREFIX_MENU_ENTRIES + entry.getId());
    out.write(">");
    out.write("<div");
    Html.renderParam(out, "class", CLASS_IE6_FRAMEBORDER);
    out.write("></div>");

    for (final Iterator i = entry.getSubentries(_manager).iterator(); i.hasNext();)
      {
      renderEntry((Entry) i.next(), requestContext, out, context);
      }
    out.write("</div>");
    }

  public void render(final RequestContext requestContext, final HtmlWriter out)
      throws IOException
    {
    out.write("<div class='mbarhg'>");
    out.write("<div class='mbarlit'> </div>");
    out.write("<div");
    Html.renderParam(out, "id", ID);
    Html.renderParam(out, "class", "mbar");
    out.write(">");
    final Context context = new Context(requestContext.getPage());
    final Role currentRole = SessionData.getInstance().getPreferences().getCurrentRole();
    for (final Iterator i = getMainEntries(context).iterator(); i.hasNext();)
      {
      final Entry entry = (Entry) i.next();
      renderEntry(entry, requestContext, out, context);
      }

    // Second pass over all configured entries: each one that is visible for the current role,
    // available, not replaced by subentries and has a subentry list gets its entries container.
    // These containers are written inside the bar div after the titles.
    final Collection entries = getEntries();
    Entry entry = null;
    for (final Iterator i = entries.iterator(); i.hasNext();)
      {
      entry = (Entry) i.next();
      if (!entry.isReplacedBySubentries()
          && entry.isVisible(currentRole, context)
          && entry.isAvailable(context, _manager) && entry.getSubentries(_manager) != null)
        {
        renderMenu(requestContext, out, entry, context);
        }
      }

    out.write("</div>");
    out.write("<div class='mbardrk'> </div>");
    out.write("</div>");
    }

  private static void renderTopLevelIcon(final RequestContext context, final HtmlWriter out, final String name)
      throws IOException
    {
    out.write("<span");
    Html.renderParam(out, "class", "icon");
    // The icon name gets a .png suffix, is resolved by the session theme, and is prefixed with the
    // context path.
    Html.renderParam(out, "style", "background-image: url("
        + context.getRequest().getContextPath()
        + SessionData.getInstance().getTheme().getImageUri(name + ".png") + ")");
    out.write("></span>");
    }
  }
