/*
 * Renders the XML-configured toolbar as HTML. Registry items become entries. The toolbar keeps
 * entries that have an icon, draw themselves or have subentries. Each entry is written as a span
 * that holds an optional anchor, icon images or title text, and an optional select of subentries.
 * Theme image names are built from the base icon plus a state suffix, falling back to the plain
 * icon when a variant is missing. The anchors call the mouse handlers served by ToolbarScriptPage,
 * which expect the images of renderIcon in their fixed order.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.CustomItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.InsetItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.Item;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.cm.htmlgui.browse.menu.registry.ToolbarItem;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Theme;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Toolbar extends EntryBar {

  public static final String ICON_EXTENSION = ".png";


  /**
   * Element id of the outer toolbar div written by render.
   */
  private static final String ID = "nps_tool_bar";

  // icons and cell styles
  private static final String CLASS_ICON_ENABLED = "ic";
  private static final String CLASS_ICON_DISABLED = "ic-disabled";
  private static final String CLASS_ACTION_ENTRY = "a";
  private static final String CLASS_TRANSPARENT_ICON_TOP = "t";
  private static final String CLASS_HIDDEN_ICON = "h";

  /**
   * Theme image names are the entry's icon, then one of these suffixes, then ICON_EXTENSION. For
   * example, icon save gives saveA.png, saveH.png and saveD.png for the active, hover and disabled
   * variants.
   */
  private static final String ACTIVE_ICON_SUFFIX = "A";
  private static final String HOVER_ICON_SUFFIX = "H";
  private static final String DISABLED_ICON_SUFFIX = "D";
  /**
   * Placeholder images whose CSS background shows the real icon, so the script can drop that
   * background and show the hidden state images instead.
   */
  private static final String DISABLED_ICON = "ico_disabled" + ICON_EXTENSION;
  private static final String ENABLED_ICON = "ico_enabled" + ICON_EXTENSION;

  public Toolbar(Element xml, MenuRegistry registry, ViewManager manager) {
    super(xml, registry, manager);
  }

  /**
   * The superclass builds the entry first. Only elements named item whose registry item is a
   * ToolbarItem are handled here, with CustomItem tested before InsetItem. Any other item leaves
   * the entry null.
   */
  protected ConfiguredEntry createEntry(String name, Item item) {
    ConfiguredEntry entry = super.createEntry(name, item);
    if (entry == null && "item".equals(name)) {
      if (item instanceof ToolbarItem) {
        if (item instanceof CustomItem) {
          entry = new CustomEntry((CustomItem) item, _manager);
        } else if (item instanceof InsetItem) {
          entry = new InsetItemEntry((InsetItem)item);
        } else {
          entry = new ItemEntry(item);
        }
      }
    }
    return entry;
  }

  /**
   * An entry with an icon, or one that draws itself, is kept, and if it is a component it is also
   * added as a child. An entry with neither is kept only when it has subentries or is replaced by
   * them, since otherwise nothing could be shown for it.
   */
  protected boolean checkEntry(Entry entry) {
    if (entry.getIcon(_manager) == null && !(entry instanceof Drawable)) {
      return entry.isReplacedBySubentries() || entry.getSubentries(_manager) != null;
    } else {
      if (entry instanceof Component) {
        addOrReplace((Component) entry);
      }
      return true;
    }
  }

  protected void renderSeparator(RequestContext context, HtmlWriter out) throws IOException {
    Html.renderImage(out, "ico_tbarclm" + ICON_EXTENSION, Separator.TITLE,
        context.getPreferredLocales());
  }

  protected void renderCommonEntry(Entry entry, RequestContext requestContext, HtmlWriter out,
      Context context) throws IOException {

    boolean enabled = entry.isAvailable(context, _manager);
    boolean isChecked = entry.isChecked(_manager);

    // A checked exclusive entry is the selected member of its group, so it is rendered without an
    // anchor and cannot be clicked again.
    boolean isActiveRadio = isChecked && entry.isExclusive();

    // icon names found in the theme
    String icon = null;
    String hoverIcon = null;
    String activeIcon = null;
    boolean emulateDisabledIcon = false;

    Theme theme = SessionData.getInstance().getTheme();

    // Icons are resolved only for entries without subentries; entries with subentries show their
    // title text and a select instead.
    if (entry.getSubentries(_manager) == null) {
      StringBuffer iconName = new StringBuffer(entry.getIcon(_manager));
      if (!enabled) {
        iconName.append(DISABLED_ICON_SUFFIX);
      }
      iconName.append(ICON_EXTENSION);
      // Example: a disabled entry with icon save first looks for saveD.png. If the theme lacks it,
      // the D is removed and save.png is used, with emulateDisabledIcon set so that
      // renderIconDisabled draws it. If neither image exists, icon stays null and the title is
      // written as text.
      if (theme.getImageUri(iconName.toString()) == null) {
        if (!enabled) {
          int startOfDisabledSuffix = iconName.lastIndexOf(DISABLED_ICON_SUFFIX);
          iconName.delete(
              startOfDisabledSuffix, startOfDisabledSuffix + DISABLED_ICON_SUFFIX.length());
          if (theme.getImageUri(iconName.toString()) != null) {
            icon = iconName.toString();
            emulateDisabledIcon = true;
          }
        }
      } else {
        icon = iconName.toString();
      }

      // When the theme has no saveH.png or saveA.png, these fall back to the chosen icon, or to
      // null if none was found.
      hoverIcon = getStateIconName(entry, icon, theme, HOVER_ICON_SUFFIX);
      activeIcon = getStateIconName(entry, icon, theme, ACTIVE_ICON_SUFFIX);

      // desired image
      if (enabled && isChecked) {
        // An enabled checked entry shows its active variant as its normal image.
        icon = activeIcon;
      }
    }

    out.write("<span");
    // Example: an enabled, unchecked entry with no theme image gets the class list "a unchecked
    // text".
    Html.renderParam(out, "class", new StringBuffer()
        .append(CLASS_ACTION_ENTRY)
        .append(emulateDisabledIcon ? " disabled" : "")
        .append(isChecked ? " checked" : " unchecked")
        .append(icon == null ? " text" : "")
        .toString());
    out.write(">");

    // The anchor wraps the icon, title and select. The same test below closes it, so both tests
    // must stay identical or the markup breaks.
    if (enabled && entry instanceof ActionEntry && !isActiveRadio) {
      boolean opensDialog = opensDialog(entry);
      ActionEntry actionEntry = (ActionEntry) entry;
      String window = actionEntry.getDesiredWindow();
      // Dialog-opening actions outside the main bar get no target window.
      if (opensDialog && !isMainBar()) {
        window = null;
      }
      // These handler names match the functions written by ToolbarScriptPage: mouseout and blur
      // return to the normal image, mouseover shows hover, and mousedown shows the active image.
      Map<String, String> additional = new HashMap<String, String>();
      additional.put("onmouseout", "npsTN(this)");
      additional.put("onmouseover", "npsTH(this)");
      additional.put("onmousedown", "npsTA(this)");
      additional.put("onblur", "npsTB(this)");
      Html.renderAnchor(requestContext, out, getButton(),
          getActionParameterMap((ActionItemEntry) entry), window, actionEntry.getDesiredWindowType(),
          null, additional);
    }

    LocalizedString title = entry.getTitle();

    if (icon != null) {
      if (emulateDisabledIcon) {
        renderIconDisabled(requestContext, out, icon, title);
      } else {
        renderIcon(requestContext, out, title, icon, hoverIcon, activeIcon);
      }
    } else {
      out.write(title, requestContext.getPreferredLocales());
    }

    // Each subentry becomes an option whose value is its id, inside a select named by the parent
    // entry's id.
    if (entry.getSubentries(_manager) != null) {
      Html.renderSelect(
          requestContext, out, entry.getId(), null, null, false, true, null, null);
      for (Iterator i = entry.getSubentries(_manager).iterator(); i.hasNext();) {
        Entry subEntry = (Entry) i.next();
        Html.renderOption(requestContext, out, subEntry.getId(), false, null);
        out.write(subEntry.getTitle(), requestContext.getPreferredLocales());
        out.write("</option>");
      }
      out.write("</select>");
    }
    if (enabled && entry instanceof ActionEntry && !isActiveRadio) {
      out.write("</a>");
    }
    out.write("</span>");
  }

  /**
   * Writes the toolbar container and loads the handler script before any entry. It then renders
   * the main entries for a context built from the current page and closes with the mbardrk div.
   */
  public void render(RequestContext requestContext, HtmlWriter out) throws IOException {
    out.write("<div");
    Html.renderParam(out, "id", ID);
    Html.renderParam(out, "class", "tbar");
    out.write(">");

    out.write("<script");
    Html.renderParam(out, "type", "text/javascript");
    Html.renderParam(out, "src", ToolbarScriptPage.getUri(requestContext));
    out.write("></script>\n");

    Context context = new Context(requestContext.getPage());

    for (Iterator i = getMainEntries(context).iterator(); i.hasNext();) {
      renderEntry((Entry) i.next(), requestContext, out, context);
    }
    out.write("</div>");
    out.write("<div class='mbardrk'> </div>");
  }

  /**
   * Writes an ic span whose first image is the placeholder carrying the icon as background. Hidden
   * normal, hover and active images follow it. The script addresses these as children 0 to 3, so
   * their order must not change.
   */
  private void renderIcon(RequestContext context, HtmlWriter out, LocalizedString title,
      String icon, String hoverIcon, String activeIcon) throws IOException {
    out.write("<span");
    Html.renderParam(out, "class", CLASS_ICON_ENABLED);
    out.write(">");
    Map params = new HashMap(2);
    params.put("style", new StringBuffer().append("background-image:url(")
        .append(BrowseUtil.getImageUri(icon)).append(")").toString());
    params.put("class", CLASS_TRANSPARENT_ICON_TOP);
    List locales = context.getPreferredLocales();
    Html.renderImage(out, ENABLED_ICON, title, title,
        null, null, "middle", locales, params);
    Html.renderImage(out, icon,
        null, null,
        null, null, "middle", locales,
        Collections.singletonMap("class", CLASS_HIDDEN_ICON));
    Html.renderImage(out, hoverIcon,
        null, null,
        null, null, "middle", locales,
        Collections.singletonMap("class", CLASS_HIDDEN_ICON));
    Html.renderImage(out, activeIcon,
        null, null,
        null, null, "middle", locales,
        Collections.singletonMap("class", CLASS_HIDDEN_ICON));
    out.write("</span>");
  }

  /**
   * Draws the disabled placeholder with the enabled icon as background. No state images are
   * written, because disabled entries get no anchor or handlers.
   */
  private void renderIconDisabled(
      RequestContext context, HtmlWriter out, String icon, LocalizedString title)
      throws IOException {
    out.write("<span");
    Html.renderParam(out, "class", CLASS_ICON_DISABLED);
    out.write(">");
    Map params = Collections.singletonMap("style", new StringBuffer()
        .append("background-image:url(").append(BrowseUtil.getImageUri(icon)).append(")")
        .toString());
    Html.renderImage(out, DISABLED_ICON, title, title,
        null, null, "middle", context.getPreferredLocales(), params);
    out.write("</span>");
  }

  /**
   * Returns icon plus suffix plus extension when the theme has that image, else fallbackIcon,
   * which may be null.
   */
  private String getStateIconName(Entry entry, String fallbackIcon, Theme theme, String suffix) {
    String icon = fallbackIcon;
    StringBuffer iconName = new StringBuffer(entry.getIcon(_manager));
    iconName.append(suffix);
    iconName.append(ICON_EXTENSION);
    if (theme.getImageUri(iconName.toString()) != null) {
      icon = iconName.toString();
    }
    return icon;
  }

}
