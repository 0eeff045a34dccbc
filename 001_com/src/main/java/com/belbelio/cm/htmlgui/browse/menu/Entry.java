package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * EntryBar renders an entry only when isVisible is true. It draws a separator first when
 * isSeparated is true. It then renders Drawable entries directly, replaces entries with their
 * subentries, or renders everything else except Separator as a common entry. An entry whose
 * getName is null can never be merged by name and is appended instead.
 */
public interface Entry {

  /**
   * Serves as the key in EntryBar's lookup map and as the value of the "a" request parameter. It
   * must stay unique among all entries of a bar.
   */
  String getId();

  /**
   * Returns an (identifying!) name of this entry. It may be used as identifier in the
   * configuration. The name shall allow several entries of the same type in the same bar.
   * 
   * @return an identifying name or {@code null} if no name needs to be configured; the returned
   *         name is generally not included when the entry is rendered
   */
  String getName();

  LocalizedString getTitle();

  /**
   * When true, EntryBar renders a separator immediately before this entry.
   */
  boolean isSeparated();

  /**
   * Checks if the entry is visible regarding the current role and context.
   * @param currentRole the role of the current user
   * @param context the current context
   * @return <tt>true</tt> if the entry is visible regarding the current role and context
   */
  boolean isVisible(Role currentRole, Context context);

  /**
   * Checks if the entry/all actions which are required for this entry are available in the
   * current execution context. Also checks if all necessary (configuration) information is
   * available.
   * 
   * @param context the execution context
   * @param manager additional state data
   * @return <tt>true</tt> if the entry is available; <tt>false</tt> if it should not be shown
   */
  boolean isAvailable(Context context, ViewManager manager);

  /**
   * Gets subentries of this entry for menus/listings which are presented by submenus.
   * 
   * @param manager additional state data
   * @return subentries for this entry, or {@code null} if it has none
   */
  List getSubentries(ViewManager manager);

  /**
   * Determines if this entry shall be replaced by its subentries in the actual representation.
   * If this is the case, the subentries are expanded as if they were contained directly in
   * the superentry.
   * 
   * @return whether this entry shall be replaced by its subentries in the actual representation
   */
  boolean isReplacedBySubentries();

  /**
   * Checks if this entry is an entry in the apps menu or in the insert menu directly.
   * 
   * @return if this entry is in the apps or insert menu
   */
  boolean isMainMenu();

  /**
   * Gets the icon of this entry.
   * 
   * @param manager state information needed for correct rendering
   * @return the icon
   */
  String getIcon(ViewManager manager);

  /**
   * Checks if the entry is checked (active) in the current state.
   * 
   * @param manager required data for getting the state
   * @return if the entry is checked (should be highlighted)
   */
  boolean isChecked(ViewManager manager);

  /**
   * Checks if this entry is exclusive, i.e. only one entry of a list may be checked at a time.
   * Non-exclusive entries can be used to show/hide the corresponding elements.
   * 
   * @return if this entry is exclusive
   */
  boolean isExclusive();

  /**
   * Merges this entry with the specified entry (which may be of another type) overwriting the
   * corresponding properties configured in the other entry. Only properties configured in the
   * other entry are overwritten; other properties (e.g. from code) remain unmodified.
   * 
   * @param entry an entry to provide the properties to overwrite; the exact meaning/type is
   *          implementation-dependent
   * @param bar entry bar for resolving references to items
   */
  void merge(Entry entry, EntryBar bar);

}
