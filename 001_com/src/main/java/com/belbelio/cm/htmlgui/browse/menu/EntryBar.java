package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowsePage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.ActionItem;
import com.belbelio.cm.htmlgui.browse.menu.registry.Item;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.cm.htmlgui.browse.menuaction.SelectionManager;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the top-level entries parsed from XML, plus additions from the "contentMenu" system
 * configuration, which are merged in once on first use. A map by ID also covers nested and
 * replacement entries. All action entries share one LinkButton and are told apart by the "a"
 * parameter.
 */
public abstract class EntryBar extends AbstractContainer
    implements LinkButtonListener, Drawable {

  protected final Log _log = LogFactory.getLog(getClass());

  /**
   * The name of the request parameter used for the action when a button is pressed.
   */
  private static final String ACTION_PARAM = "a";

  protected static final String CLASS_SEPARATOR_ENTRY = "sep";

  private final MenuRegistry _registry;

  protected final ViewManager _manager;

  protected final LinkButton _button;

  private final List _entries;

  private final Map _entryById;

  private final boolean _isMain;

  /**
   * Flag for determining whether <code>overloadContentEntries</code> was already called.
   */
  private boolean _contentEntriesOverloaded;

  /**
   * Creates an EntryBar, parsing the provided XML definition element. Sets the EntryBar's
   * <code>_contentEntriesOverloaded</code> to <code>false</code>.
   * 
   * @param root
   *          an XML element containing the entries of the bar; its attribute
   *          <code>name</code>, or else its tag name, is used as name of the bar
   * @param registry
   *          a registry providing menu items
   * @param manager
   *          a view manager to use
   * @see #parseList(Element, Set)
   * @see #overloadContentEntries()
   * @see #getMainEntries(Context)
   */
  protected EntryBar(final Element root, final MenuRegistry registry,
      final ViewManager manager) {
    super(determineName(root));
    _registry = registry;
    _manager = manager;
    // This is the main bar only when the manager is a BrowseManager whose page is a BrowsePage.
    _isMain = manager instanceof BrowseManager
        && ((BrowseManager)manager).getBrowsePage() instanceof BrowsePage;
    _button = new LinkButton("b");
    add(_button);
    // The bar is both the container of the button and its listener, so every click arrives in
    // buttonPressed.
    _button.addLinkButtonListener(this); // global action to be overloaded in subclasses
    _log.debug("Creating entry bar from root element: " + root);
    // Parsing runs inside this constructor. Subclass overrides of getCustomBarElementNames,
    // createEntry and checkEntry therefore run before the subclass's own fields are initialised,
    // and must not rely on them.
    _entries = parseList(root, getCustomBarElementNames());
    _entryById = new HashMap();
    _contentEntriesOverloaded = false;
    // The map is filled only after parsing, with the nested subentries included.
    putEntriesInMap(_entries, _entryById);
  }

  protected boolean isMainBar() {
    return _isMain;
  }

  /**
   * Recurses through all subentries. A later entry with the same ID replaces an earlier one in the
   * map.
   */
  private void putEntriesInMap(final List entryList, final Map entryMap) {
    for (Iterator i = entryList.iterator(); i.hasNext(); ) {
      final Entry entry = (Entry)i.next();
      entryMap.put(entry.getId(), entry);
      if (entry.getSubentries(_manager) != null) {
        putEntriesInMap(entry.getSubentries(_manager), entryMap);
      }
    }
  }

  /**
   * Returns the tag names of the elements which are not parsed as entries of this bar.
   * 
   * @return the tag names to be skipped when parsing entries
   */
  protected Set getCustomBarElementNames() {
    return Collections.EMPTY_SET;
  }

  /**
   * Parses the child elements of a DOM element as entries, skipping the ignored tag names.
   * 
   */
  List parseList(final Element element, final Set ignored) {
    // Document order is kept. An element that fails to parse is logged and skipped, so one bad
    // entry never prevents the rest of the bar from loading.
    final List entries = new ArrayList();
    for (Element entryElement = XmlUtil.getFirstElementChild(element);
        entryElement != null; entryElement = XmlUtil.getNextElementSibling(entryElement)) {
      if (!ignored.contains(entryElement.getTagName())) {
        try {
          entries.add(parseEntry(entryElement));
        } catch (final ParseException e) {
          _log.error("Element cannot be parsed as entry: " + e.getMessage(), e);
        }
      }
    }
    return entries;
  }
  
  /**
   * Creates a new entry of any supported type. Subclasses shall override/extend this method for
   * supporting their additional entry types. {@code item} is always defined (if it
   * exists) before entry initialization; entry validation is done later (so the entry may check
   * if the {@code item} accepts it).
   * 
   * @param entryType the type of entry as read from the underlying XML; it may be a custom type;
   *          it must <em>not</em> be assumed that it denotes the type of {@code item}, especially
   *          when referencing an item
   * @param item the item referenced from the entry or {@code null} if no item is referenced
   * @return a <em>new</em>, unitialized entry or {@code null} if the element type is not
   *         supported; specifically, it should return {@code null} if the specified {@code item}
   *         cannot be represented by an entry
   */
  protected ConfiguredEntry createEntry(String entryType, Item item) {
    // Separators and groups must not reference an item. "item" works only with an ActionItem.
    // Every other combination returns null, which parseEntry turns into a ParseException.
    if ("separator".equals(entryType) && item == null) {
      return new Separator();

    } else if ("group".equals(entryType) && item == null) {
      return new EntryGroup();

    } else if ("item".equals(entryType) && item instanceof ActionItem) {
      return new ActionItemEntry((ActionItem)item);
    }
    return null;
  }

  /**
   * Checks whether the specified type of entry is supported in this bar.
   * 
   * @param entry the entry
   * @return whether the entry type is supported in this bar
   */
  protected abstract boolean checkEntry(final Entry entry);

  /**
   * Extracts the item referenced by a DOM element, if there is an item denotation.
   * 
   * @param element a DOM element; it should be a leaf element
   * @return an item or {@code null} if there is no item denotation
   * @throws ParseException if the item cannot be resolved
   */
  private Item extractItem(final Element element) throws ParseException {
    // Only leaf elements can name an item. Their trimmed text is the registry bean ID, and an ID
    // the registry does not know is a parse error.
    if (XmlUtil.getFirstElementChild(element) == null) {
      String itemId = XmlUtil.getText(element); // there are no elements in item definitions
      if (itemId != null) {
        itemId = itemId.trim();
        final Item item = getItem(itemId);
        if (item == null) {
          throw new ParseException("Unknown item: " + itemId);
        }
        return item;
      }
    }
    return null;
  }

  /**
   * The order is fixed: resolve the item, create the entry, initialise it from the element,
   * validate it, then check that this bar supports it. Each failure throws a ParseException.
   */
  protected final Entry parseEntry(final Element element) throws ParseException {
    final Item item = extractItem(element);
    final ConfiguredEntry entry = createEntry(element.getTagName(), item);
    if (entry == null) {
      if ("item".equals(element.getTagName())) {
        if (item == null) {
          throw new ParseException("Empty item tag!");
        } else {
          throw new ParseException("Unsupported item: " + item.getId());
        }
      } else {
        throw new ParseException("Unknown entry type found: " + element.getTagName());
      }
    }
    entry.initFromElement(element, this);
    if (!entry.validate()) {
      throw new ParseException("Invalid entry found: " + element);
    }
    if (!checkEntry(entry)) {
      throw new ParseException("Unsupported " + getName() + " entry found: " + element);
    }
    return entry;
  }

  /**
   * Looks up any registered entry, nested and replacement entries included, not only top-level
   * ones.
   */
  protected final synchronized Entry getEntry(final String id) {
    return (Entry)_entryById.get(id);
  }

  protected final synchronized Collection getEntries() {
    // Returns a live view of the map's values, not a copy, so it changes as getMainEntries
    // registers replacements.
    return _entryById.values();
  }

  protected final Item getItem(final String id) {
    try {
      return (Item)_registry.getBean(id);
    } catch (final NoSuchBeanDefinitionException e) {
      return null; // an unknown id is a parse error of its entry only
    }
  }

  /**
   * Appends the replacing subentries of the available entries, searching subentries too.
   * 
   * @see Entry#isReplacedBySubentries()
   */
  private void expandReplacements(final List entries, final Context context,
      final List replacements) {
    // Only available entries are expanded. A replacing entry contributes its subentries without
    // recursing into them. Any other entry's subentries are searched further.
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      final Entry entry = (Entry)i.next();
      if (entry.isAvailable(context, _manager)) {
        final List subEntries = entry.getSubentries(_manager);
        if (entry.isReplacedBySubentries()) {
          replacements.addAll(subEntries);
        } else if (subEntries != null) {
          expandReplacements(subEntries, context, replacements);
        }
      }
    }
  }

  /**
   * Collects the replacing subentries of the available entries. This method does not
   * manipulate the entry bar.
   * 
   * @return the replacing subentries found
   */
  private List expandReplacements(final List entries, final Context context) {
    final List replacements = new ArrayList();
    expandReplacements(entries, context, replacements);
    return replacements;
  }

  /**
   * Returns the list of main (top-level) entries. Before, the entries configured for this bar
   * are merged in and the replacing subentries of the available entries are registered for
   * lookup by ID.
   * 
   * @param context the current context
   * @return the current list of main entries
   * @see #getEntry(String)
   * @see #getMainEntryIndex(Entry)
   * @see #overloadContentEntries()
   */
  protected synchronized List getMainEntries(final Context context) {
    // The configured additions are merged in first, so the replacements also cover them.
    // Replacements are registered again on every call, so dynamically supplied entries can be
    // found by ID when buttonPressed resolves them. The live list is returned.
    overloadContentEntries();
    final List replacementEntries = expandReplacements(_entries, context);
    putEntriesInMap(replacementEntries, _entryById); // replace by / add the replacements
    return _entries;
  }

  /**
   * Determines the registered position of the specified entry in the main entry array.
   * 
   * @param entry the entry whose position in the main entry array is to be determined
   * @return the index of the entry within the list of main (start-level) entries or -1 if it is
   *         not registered in the list of main entries
   * @see #getMainEntries(Context)
   */
  protected int getMainEntryIndex(final Entry entry) {
    // Only top-level entries are found. Replacements and nested entries give -1.
    return _entries.indexOf(entry);
  }

  /**
   * Adds the entries configured for this bar in the system configuration. Newly added entries
   * may refer to existing entries by their name; they are merged with them. This is done only
   * once.
   * 
   * @see EntryBar#getName()
   */
  private void overloadContentEntries() {
    // Runs only through the synchronized getMainEntries.
    if (!_contentEntriesOverloaded) { // overload entries (only once)
      final Element contentMenuElement = (Element)SystemInfo.getInstance().getSystemPreferences()
          .getConfig("contentMenu");
      // The flag is set before the lookup and parsing, so this runs at most once even if a later
      // step throws.
      _contentEntriesOverloaded = true;
      // Takes the first element anywhere below "contentMenu" whose tag equals this bar's name.
      final Element barElement = getElement(contentMenuElement, getName());
      if (barElement != null) { // there are new definitions to add
        final List entries = parseList(barElement, getCustomBarElementNames());
        mergeEntries(_entries, entries);
        // All new entries are registered, including those merged into existing ones. Their IDs
        // then resolve to the new objects, not to the existing entries they were merged into.
        putEntriesInMap(entries, _entryById); // replace by / add the additional actions
      }
    }
  }

  /**
   * Merges the new entries into the destination entries, overloading their properties or
   * appending them to the list.
   * 
   */
  void mergeEntries(final List entries, final List newEntries) {
    for (Iterator j = newEntries.iterator(); j.hasNext(); ) {
      final Entry newEntry = (Entry)j.next();
      mergeEntry(entries, newEntry);
    }
  }

  private void mergeEntry(final List entries, final Entry newEntry) {
    final String newEntryName = newEntry.getName();
    // Any unnamed entry with subentries, such as every unnamed group, is rejected with
    // IllegalArgumentException. At top level this is not caught here. Inside EntryGroup.merge it
    // is caught below and logged.
    if (newEntryName == null && newEntry.getSubentries(_manager) != null) {
      throw new IllegalArgumentException("Cannot merge the new entry '"
          + newEntry + "' as it has " + "subentries " + newEntry.getSubentries(_manager)
          + " but not a name.");
    }
    // merge existing entries with the same name as the new one (useful only for named entries)
    if (newEntryName != null) {
      for (final ListIterator i = entries.listIterator(); i.hasNext(); ) {
        final Entry entry = (Entry)i.next();
        // Only the first entry with the same name is merged. If that merge fails, the failure is
        // logged and the new entry is dropped rather than appended.
        if (newEntryName.equals(entry.getName())) { // the new entry overloads an existing one
          try {
            _log.debug(
                    "Merging new entry " + newEntry + " into existing " + entry + ".");
            entry.merge(newEntry, this);
          } catch (final IllegalArgumentException e) { // e.g. unsupported entry types
            _log.error(
                "Cannot merge new " + newEntry + ": " + e.getMessage(), e);
          }
          return; // merged, nothing left to be done
        }
      }
    }
    // not merged; append the entry
    entries.add(newEntry);
    _log.debug("Appended new entry " + newEntry + " to " + entries + ".");
  }

  protected ViewManager getBrowseManager() {
    return _manager;
  }

  protected LinkButton getButton() {
    return _button;
  }

  /**
   * Customizes the parameter map used for this entry.
   */
  protected Map getActionParameterMap(final ActionEntry entry) {
    // A single mapping from the action parameter to the entry ID, for example {a=1f}.
    return Collections.singletonMap(ACTION_PARAM, entry.getId());
  }

  public void buttonPressed(final LinkButtonEvent event) throws IOException,
      PageException {
    final RequestContext context = event.getContext();
    final SelectionManager selectionManager =
        getBrowseManager().getNodeSet().getSelectionManager();
    // The selection is taken from the request before the action runs, so the action sees what the
    // user selected.
    selectionManager.extractSelection(context);
    final String id = (String) context.getParameters().get(ACTION_PARAM);
    final ActionEntry a = (ActionEntry)getEntry(id);
    if (a != null) {
      _log.debug("Executing action '" + a.getName() + "'.");
      a.execute(_manager, context);
      context.getPage().refresh(context);
    } else {
      // An ID missing from the map, for example one from a page rendered before a change, is
      // reported as a PageException. After a successful action, the page is refreshed.
      throw new PageException(
              "Inconsistent menu state, the action with id '" +
              id + "' is unknown.");
    }
  }

  /*
   * Page operations
   */

  protected abstract void renderSeparator(final RequestContext context, final HtmlWriter out) 
      throws IOException;

  protected abstract void renderCommonEntry(Entry entry, RequestContext requestContext, HtmlWriter out, Context context) 
      throws IOException;

  protected final void renderEntry(final Entry entry, final RequestContext requestContext,
      final HtmlWriter out, final Context context) throws IOException {
    // Visibility is checked first, so a hidden entry renders neither itself nor its separator.
    if (entry.isVisible(
        SessionData.getInstance().getPreferences().getCurrentRole(), context)) {
      if (entry.isSeparated()) {
        renderSeparator(requestContext, out);
      }
      // Drawable takes precedence over replacement by subentries.
      if (entry instanceof Drawable) {
        entry.isAvailable(context, _manager);
        ((Drawable)entry).render(requestContext, out);
      } else if (entry.isReplacedBySubentries()) {
        // render the subentries in place of the entry
        for (Iterator i = entry.getSubentries(_manager).iterator(); i.hasNext(); ) {
          // Each subentry goes through the full visibility and separator checks again.
          renderEntry((Entry)i.next(), requestContext, out, context);
        }
      } else if (!(entry instanceof Separator)) { // separators are rendered via isSeparated()
        renderCommonEntry(entry, requestContext, out, context);
      }
    }
  }


  /*
   * static Utility operations
   */

  /**
   * Determines the name of the entry bar which matches the specified root element. This method
   * preferably uses name attribute to determine the name; but it will fall-back to returning the
   * tag name of the root element if there is no name attribute.
   * 
   * @param root
   *          element which is expected to denote an entry bar or a superset thereof
   * @return name of the entry bar described by <code>root</code>
   * @see EntryBar#getName()
   */
  private static String determineName(final Element root) {
    if (root.hasAttribute("name")) { // prefer the name within an element
      return root.getAttribute("name");
    }
    return root.getTagName();
  }

  /**
   * Checks if an action entry opens a message window, which means its window type is 'n'.
   * 
   * @return <code>true</code> if the window type of <code>entry</code> is 'n', <code>false</code>
   *         otherwise
   */
  private static boolean opensMessageWindow(final ActionEntry entry) {
    return "n".equals(entry.getDesiredWindowType());
  }

  /**
   * Checks if the entry opens a dialog, i.e. it is an action entry with a desired window type
   * other than a message window.
   */
  protected static boolean opensDialog(final Entry entry) {
    if (entry instanceof ActionEntry) {
      final ActionEntry actionEntry = (ActionEntry)entry;
      // A null window type means the action opens no window at all, so it is not a dialog either.
      return actionEntry.getDesiredWindowType() != null
          && !opensMessageWindow(actionEntry);
    }
    return false; // other entries don't create dialogs
  }

  /**
   * Returns the first descendant element of <code>element</code> with the given tag name.
   * 
   * @param element
   *          the element to search in
   * @param name
   *          the tag name to search for
   * @see EntryBar#overloadContentEntries()
   * @return the first matching element or <code>null</code> if there is none
   */
  private static Element getElement(final Element element, final String name) {
    // searches all descendant elements
    final NodeList elements =
        element.getElementsByTagName(name);
    // Picks the first match in document order. Later matches are ignored.
    return (elements.getLength() == 0) ? null : (Element)elements.item(0);
  }

}
