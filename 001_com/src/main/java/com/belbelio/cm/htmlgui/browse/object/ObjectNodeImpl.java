/*
 * Wraps a content-management object handle as a node in the browser tree. It answers display
 * questions such as title, path, icons, state, activity and column values, and it builds its own
 * child nodes. Object data is read through the handle each time it is needed, and fetch failures
 * mostly become null or false. The sort comparator in _childrenComparator is shared with the child
 * cache of the superclass: getChildren(ViewConfig) drops that cache when the sorting preference
 * changes. delete() and updateTreeForChildrenChange() then refresh either this node or its whole
 * root publication, depending on mirrors.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.RelativeDate;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeImpl;
import com.belbelio.cm.htmlgui.browse.node.NpsEntityNodeImpl;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjClassDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ObjectNodeImpl extends NpsEntityNodeImpl implements ObjectNode {
  /**
   * Each state icon name is built as prefix + state code + suffix, e.g. "ico_st" + "edre" +
   * ".png". getStateKey relies on this shape to cut the code back out.
   */
  private static final String STATE_ICON_PREFIX = "ico_st";
  private static final String STATE_ICON_SUFFIX = ".png";
  public static final String STATE_ICON_COMMITTED = STATE_ICON_PREFIX + "co" + STATE_ICON_SUFFIX;
  public static final String STATE_ICON_COMMITTED_RELEASED = STATE_ICON_PREFIX + "core" + STATE_ICON_SUFFIX;
  public static final String STATE_ICON_RELEASED = STATE_ICON_PREFIX + "re" + STATE_ICON_SUFFIX;
  public static final String STATE_ICON_EDITED_RELEASED = STATE_ICON_PREFIX + "edre" + STATE_ICON_SUFFIX;
  public static final String STATE_ICON_EDITED = STATE_ICON_PREFIX + "ed" + STATE_ICON_SUFFIX;
  public static final String STATE_ICON_EMPTY = STATE_ICON_PREFIX + "no" + STATE_ICON_SUFFIX;

  public static final String PREFIX_INACTIVE = "inactive";
  public static final String PREFIX_INACTIVE_MIRROR = "inactive.mirror";
  public static final String PREFIX_MIRROR = "mirror";
  public static final String PROPERTY_KEY_OBJ_CLASS = "object_class";
  /**
   * getPropertyValue matches this column by its key rather than by identity, so any specification
   * keyed "object_class" gets the class title.
   */
  public static final ColumnSpecification OBJECT_CLASS = new ColumnSpecification(PROPERTY_KEY_OBJ_CLASS, ColumnSpecification.ShorteningStrategy.NONE, false, 0, false, true, false, false);
  /**
   * Set only by getChildren(ViewConfig) and read by createChildren. Null means children keep the
   * order returned by fetchChildren.
   */
  private ObjectNodeComparator _childrenComparator;

  @SuppressWarnings({"TypeMayBeWeakened"})
  public ObjectNodeImpl(final ObjectNode parent, final CMObjectHandle objectHandle) {
    super(parent, objectHandle);
  }

  /**
   * Only a DoesNotExistException marks the node invalid. Any other OifException, such as a
   * permission failure, still counts as valid.
   */
  public boolean isValid() {
    try {
      getObjectHandle().fetchMiniObject(true);
    } catch (DoesNotExistException e) {
      return false;
    } catch (OifException e) {
      return true;
    }
    return true;
  }

  public CMObjectHandle getObjectHandle() {
    return (CMObjectHandle) getHandle();
  }

  public boolean hasChildren() {
    try {
      return fetchMicroObject().hasChildren();
    } catch (OifException e) {
      return false;
    }
  }

  /**
   * A new comparator is built on every call, so getChildren relies on ObjectNodeComparator.equals
   * to notice a real change. Returns null when the "wantChildrenSorted" preference is off.
   */
  private ObjectNodeComparator getComparator(final ViewConfig viewConfig) {
    final UserPreferences preferences = SessionData.getInstance().getPreferences();
    if (preferences.getBoolean("wantChildrenSorted")) {
      return new ObjectNodeComparator(viewConfig, preferences);
    }
    else {
      return null;
    }
  }

  /**
   * Cached children are dropped only when the comparator differs from the stored one. For example,
   * when sorting is switched off the new comparator is null while the stored one is not, so the
   * cache is reset and the children come back unsorted. Synchronized so that the comparator swap
   * and the cache reset happen together.
   */
  public synchronized List<Node> getChildren(final ViewConfig viewConfig) {
    final ObjectNodeComparator comparator = getComparator(viewConfig);
    final boolean comparatorHasChanged;
    if (comparator == null) {
      comparatorHasChanged = (_childrenComparator != null);
    }
    else {
      comparatorHasChanged = !comparator.equals(_childrenComparator);
    }
    if (comparatorHasChanged) {
      _childrenComparator = comparator;
      forgetChildren(false); // preserve information about children list being complete
    }
	  return getChildren();
  }

  /**
   * Wraps each fetched handle in a new node whose parent is this node, then sorts with the current
   * comparator if there is one. Types that cannot have children throw
   * UnsupportedOperationException, which escapes because it is not an OifException. Any
   * OifException yields null instead of a list.
   */
  protected List<Node> createChildren() {
    try {
      final CMMicroObject object = fetchMicroObject();
      if (!object.getType().mayHaveChildren()) {
        throw new UnsupportedOperationException("Leaf must not create children!");
      }
      final List<CMObjectHandle> objectHandles = object.fetchChildren();
      final List<Node> children = new ArrayList<Node>(objectHandles.size());
      for (final CMObjectHandle handle : objectHandles) {
        children.add(new ObjectNodeImpl(this, handle));
      }
      if (_childrenComparator != null) {
        Collections.sort(children, _childrenComparator);
      }
      return children;
    } catch (OifException e) {
      return null;
    }
  }

  public String getIconPrefix(final ViewConfig viewConfig) {
    return getIconPrefix(isInactive(viewConfig), isMirror());
  }

  /**
   * Mapping: inactive and mirror give "inactive.mirror", inactive alone gives "inactive", mirror
   * alone gives "mirror", and neither gives null.
   */
  public static String getIconPrefix(final boolean inactive, final boolean mirror) {
    if (inactive) {
      return mirror ? PREFIX_INACTIVE_MIRROR : PREFIX_INACTIVE;
    }
    else {
      return mirror ? PREFIX_MIRROR : null;
    }
  }

  /**
   * Walks up through ObjectNode ancestors and returns true as soon as this node or any ancestor
   * has explicit mirrors. The walk stops at a null parent or a parent that is not an ObjectNode.
   */
  public boolean hasMirrors() {
    if (hasExplicitMirrors()) {
      return true;
    }
    final Node parent = getParent();
    if (parent instanceof ObjectNode) {
      return ((ObjectNode) parent).hasMirrors();
    }
    return false;
  }

  public boolean hasExplicitMirrors() {
    try {
      return fetchMiniObject().hasExplicitMirrors();
    } catch (OifException e) {
      return false;
    }
  }

  /**
   * Falls back to the superclass icon when the object state cannot be fetched.
   */
  public String getStatusIconName() {
    final String result = getStateIconName(getObjectHandle());
    return result != null ? result : super.getStatusIconName();
  }

  /**
   * Chooses one icon from the released, edited-or-committed and committed flags; the checks are
   * ordered so the first match wins.
   */
  public static String getStateIconName(final CMObjectHandle h) {
    try {
      final CMMiniObject o = h.fetchMiniObject();
      final boolean isReleased = o.isReleased();
      final boolean isEdited = o.isEditedOrCommitted();
      final boolean isCommitted = o.isCommitted();
      if (isEdited && !isReleased && !isCommitted) {
        return STATE_ICON_EDITED;
      }
      if (isEdited && isReleased && !isCommitted) {
        return STATE_ICON_EDITED_RELEASED;
      }
      if (isReleased && !isCommitted && !isEdited) {
        return STATE_ICON_RELEASED;
      }
      if (isReleased && isCommitted) {
        return STATE_ICON_COMMITTED_RELEASED;
      }
      // Reached only when the object is not released, so this case means neither edited nor
      // committed.
      if (isReleased || !isCommitted) {
        return STATE_ICON_EMPTY;
      }
      // Not released but committed; the edited flag no longer matters here.
      return STATE_ICON_COMMITTED;
    }
    catch (OifException e) {
      return null;
    }
  }

  /**
   * For example, STATE_ICON_EDITED_RELEASED gives "edre". Returns null when the state cannot be
   * fetched.
   */
  public static String getStateKey(CMObjectHandle h) {
    String icon = getStateIconName(h);
    if (icon == null) {
      return null;
    }
    return icon.substring(STATE_ICON_PREFIX.length(), icon.length() - STATE_ICON_SUFFIX.length());
  }

  /**
   * The locales are ignored; the info text is the object path, or null if it cannot be read.
   */
  public String getInfo(final List<Locale> locales) {
    return getPath();
  }

  /**
   * The no-argument form assumes the children may have changed, so the object's children list is
   * also marked incomplete.
   */
  public synchronized void forgetChildren() {
    forgetChildren(true);
  }

  /**
   * Always clears the cached child nodes. Only when the flag is true is the object told that its
   * children list is no longer complete; a failure in that step is ignored.
   */
  public synchronized void forgetChildren(final boolean childrenCouldHaveChanged) {
    super.forgetChildren();
    if (childrenCouldHaveChanged) {
      try {
        fetchMicroObject().setChildrenListIsKnownToBeComplete(false);
      }
      catch (final OifException e) {
      }
    }
  }

  public String getIconName(final boolean extended) {
	  return getIconName(getType(), extended);
	}

  public String getRenderingClass(final ViewConfig viewConfig) {
    try {
      return getRenderingClass(fetchMicroObject(), viewConfig);
    } catch (OifException e) {
      return null;
    }
  }

  public boolean isFolder() {
    return getType().mayHaveChildren();
  }

  public boolean isPublication() {
    return hasObjectType(CMObjectType.PUBLICATION);
  }

  public boolean isDocument() {
    return hasObjectType(CMObjectType.DOCUMENT);
  }

  public boolean isTemplate() {
    return hasObjectType(CMObjectType.TEMPLATE);
  }

  public boolean isGeneric() {
    return hasObjectType(CMObjectType.GENERIC);
  }

  /**
   * Columns are matched by identity in a fixed order, except the object class column, which is
   * matched by key. Dates are wrapped in RelativeDate using the browse localizer bundle.
   */
  public Comparable<?> getPropertyValue(final ColumnSpecification property, final List<Locale> locales, final ViewConfig viewConfig) {
    if (property == ColumnSpecification.NAME) {
      return getName();
    }
    else if (property == ColumnSpecification.TYPE) {
      return getType() == null ? null : getType().getTitle().get(locales);
    }
    else if (property == ColumnSpecification.PATH_CLIPPED || property == ColumnSpecification.PATH) {
      return getPath();
    }
    else if (property.getKey().equals(PROPERTY_KEY_OBJ_CLASS)) {
      return getObjClassTitle(locales);
    }
    else if (property == ColumnSpecification.TITLE_CLIPPED || property == ColumnSpecification.TITLE) {
      return getTitleInternal(viewConfig);
    }
    else if (property == ColumnSpecification.LAST_MODIFIED) {
      final Date lastModified = getLastModified();
      return lastModified == null ? null : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", lastModified);
    }
    else if (property == ColumnSpecification.EDITOR) {
      return getEditor();
    }
    else {
      // Any exception in this branch, including one from the superclass, gives null rather than
      // failing the column.
      try {
        if (property == ColumnSpecification.VALID_FROM) {
          // Validity dates come from the content that the view config selects. If no content
          // applies, fetchContent returns null and the resulting exception is caught below, giving
          // null.
          final Date validFrom = fetchContent(viewConfig).getValidFrom();
          return validFrom == null ? null : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", validFrom);
        }
        else if (property == ColumnSpecification.VALID_UNTIL) {
          final Date validUntil = fetchContent(viewConfig).getValidUntil();
          return validUntil == null ? null : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", validUntil);
        }
        return super.getPropertyValue(property, locales, viewConfig);
      }
      catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Returns the editor's display title, or the raw identifier when fetchUser returns null. Returns
   * null when there is no editor or the fetch fails.
   */
  private String getEditor() {
    try {
      final CMUserHandle handle = fetchMiniObject().getEditor();
      if (handle == null) {
        return null;
      }
      final CMUser editor = handle.fetchUser();
      return editor == null ? handle.getIdentifier() : editor.getDisplayTitle();
    }
    catch (OifException e) {
      return null;
    }
  }

  private Date getLastModified() {
    try {
      return fetchMiniObject().getLastModified();
    }
    catch (OifException e) {
      return null;
    }
  }

  /**
   * Returns the class title in the requested locales. If the class no longer exists, the bare
   * identifier is shown instead.
   */
  private Comparable<String> getObjClassTitle(List<Locale> locales) {
    try {
      final CMObjClassHandle objClassHandle = fetchMiniObject().getObjClassHandle();
      try {
        return objClassHandle.fetchObjClass().getDisplayTitle().get(locales);
      } catch (ObjClassDoesNotExistException e) {
        return objClassHandle.getIdentifier();
      }
    }
    catch (OifException e) {
      return null;
    }
  }

  public final String getPath() {
    try {
      return fetchMicroObject().getPath();
    } catch (OifException e) {
      return null;
    }
  }

  public static CMContent fetchContent(CMMiniObject object, ViewConfig viewConfig) throws OifException {
    CMContentHandle handle = getContentHandle(object, viewConfig);
    return handle == null ? null : handle.fetchContent();
  }

  /**
   * Uses the edited content when the view prefers edited content for this kind of object (template
   * or not) and the object has edited or committed content. Otherwise it uses the released content
   * when there is one. For example, a released-only object in an edit-preferring view gets its
   * released handle, and an unreleased, unedited object gets null.
   */
  public static CMContentHandle getContentHandle(CMMiniObject object, ViewConfig viewConfig) {
    if (object == null) {
      return null;
    }
    else if (viewConfig.preferEdited(object.isTemplate()) && object.isEditedOrCommitted()) {
      return object.getEditedContentHandle();
    }
    else if (object.isReleased()) {
      return object.getReleasedContentHandle();
    } else {
      return null;
    }
  }

  public CMContent fetchContent(ViewConfig viewConfig) throws OifException {
    return fetchContent(fetchMiniObject(), viewConfig);
  }

  /**
   * Uses the same content choice as fetchContent but loads the detailed form.
   */
  public CMDetailedContent fetchDetailedContent(ViewConfig viewConfig) throws OifException {
    CMContentHandle handle = getContentHandle(fetchMiniObject(), viewConfig);
    return handle == null ? null : handle.fetchDetailedContent();
  }

  public CMObjectType getType() {
    try {
      return fetchMicroObject().getType();
    } catch (OifException e) {
      return null;
    }
  }

  public String getName() {
    try {
      return fetchMicroObject().getName();
    } catch (OifException e) {
      return null;
    }
  }

  public LocalizedString getTitle(final ViewConfig viewConfig) {
    return new LocalizedText(getTitleInternal(viewConfig));
  }

  /**
   * Mini objects use the released title unless the view prefers edited content and edited content
   * exists. An empty or null title falls back to the name. Objects that are only micro objects
   * always show their name. The template check here uses the node's type, not the object's own
   * isTemplate.
   */
  private String getTitleInternal(final ViewConfig viewConfig) {
    try {
      final CMMicroObject obj = fetchMicroObject();
      if (obj instanceof CMMiniObject) {
        String label = null;
        final CMMiniObject object = (CMMiniObject) obj;
        if (!viewConfig.preferEdited(isTemplate())) {
          label = object.getReleasedTitle();
        }
        else {
          label = object.isEditedOrCommitted() ? object.getEditedTitle() : object.getReleasedTitle();
        }
        if (label == null || label.length() == 0) {
          label = object.getName();
        }
        return label;
      }
      else {
        return obj.getName();
      }
    } catch (OifException e) {
      return null;
    }
  }

  /**
   * On a fetch failure both isActive and isInactive return false, so neither state is claimed.
   */
  public boolean isActive(final ViewConfig viewConfig) {
    try {
      return isActive(fetchMicroObject(), viewConfig);
    } catch (OifException e) {
      return false;
    }
  }

  private boolean isInactive(ViewConfig viewConfig) {
    try {
      return isInactive(fetchMicroObject(), viewConfig);
    } catch (OifException e) {
      return false;
    }
  }

  /**
   * The parent is refreshed only after the delete succeeds; if delete throws, the tree is left
   * untouched.
   */
  public synchronized void delete() throws OifException {
    getObjectHandle().delete();
    final ObjectNode parent = (ObjectNode) getParent();
    if (parent != null) {
      parent.updateTreeForChildrenChange();
    }
  }

  public CMMiniObject fetchMiniObject() throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
    return getObjectHandle().fetchMiniObject();
  }

  /**
   * A missing object reads as not readable, while other fetch failures read as readable.
   */
  public boolean isReadable() {
    try {
      return fetchMicroObject().userHasReadPermission();
    }
    catch (ObjectDoesNotExistException e) {
      return false;
    }
    catch (OifException e) {
      return true;
    }
  }

  public boolean isMirror() {
    try {
      return fetchMicroObject().isMirror();
    } catch (OifException e) {
      return false;
    }
  }

  public boolean isExplicitMirror() {
    try {
      return fetchMicroObject().isExplicitMirror();
    } catch (OifException e) {
      return false;
    }
  }

  /**
   * Reads the same data as isValid, through fetchMiniObject(true), but typed as the narrower micro
   * object.
   */
  protected CMMicroObject fetchMicroObject() throws ObjectDoesNotExistException, OifException {
    return getObjectHandle().fetchMiniObject(true);
  }

  /**
   * The default columns plus five object-specific ones. The same static list is returned to every
   * caller.
   */
  private static final List<ColumnSpecification> DEFINED_PROPERTIES;

  static {
    DEFINED_PROPERTIES= new ArrayList<ColumnSpecification>(NodeImpl.DEFINED_PROPERTIES_DEFAULT);
    DEFINED_PROPERTIES.add(ColumnSpecification.VALID_FROM);
    DEFINED_PROPERTIES.add(ColumnSpecification.VALID_UNTIL);
    DEFINED_PROPERTIES.add(ColumnSpecification.LAST_MODIFIED);
    DEFINED_PROPERTIES.add(ColumnSpecification.EDITOR);
    DEFINED_PROPERTIES.add(ColumnSpecification.TYPE);
  }

  public List<ColumnSpecification> getDefinedProperties() {
    return DEFINED_PROPERTIES;
  }

  /**
   * The icon name is the type name plus ".png". An expanded publication adds "Active" before the
   * extension, and an unknown type gets a fixed fallback.
   */
  public static String getIconName(final CMObjectType type, final boolean isExpanded) {
    if (type == null) {
      return "unknownObjType.png";
    }
    else if (isExpanded && CMObjectType.PUBLICATION.equals(type)) {
      return type.getName() + "Active" + ".png";
    }
    else {
      return type.getName() + ".png";
    }
  }

  /**
   * Gives the style name "inactive" for inactive objects and null otherwise.
   */
  public static String getRenderingClass(final CMMicroObject object, final ViewConfig viewConfig) throws OifException {
    return isInactive(object, viewConfig) ? "inactive" : null;
  }

  /**
   * Mini objects take the active flag of whichever content the view selects; plain micro objects
   * report their own flag.
   */
  private static boolean isActive(final CMMicroObject object, final ViewConfig viewConfig) throws OifException {
    return object instanceof CMMiniObject ? isActive((CMMiniObject) object, viewConfig) : object.isActive();
  }

  private static boolean isActive(final CMMiniObject mini, final ViewConfig viewConfig) throws OifException {
    return viewConfig.preferEdited(mini.isTemplate()) && mini.isEditedOrCommitted() ? mini.isEditedContentActive() : mini.isReleasedContentActive();
  }

  public static boolean isInactive(final CMMicroObject object, final ViewConfig viewConfig) throws OifException {
    return object instanceof CMMiniObject ? isInactive((CMMiniObject) object, viewConfig) : !object.isActive();
  }

  /**
   * Uses the same edited-versus-released choice as getContentHandle, so the inactive state matches
   * the content being shown.
   */
  private static boolean isInactive(final CMMiniObject mini, final ViewConfig viewConfig) throws OifException {
    boolean isEditedOrCommitted = mini.isEditedOrCommitted();
    if (viewConfig.preferEdited(mini.isTemplate()) && isEditedOrCommitted) {
      return !mini.isEditedContentActive();
    }
    else {
      return !mini.isReleasedContentActive();
    }
  }

  /**
   * Compares by identity, so a null type matches none of the type constants.
   */
  private boolean hasObjectType(CMObjectType type) {
    return getType() == type;
  }

  /**
   * Searches the children in their current cached or sorted order and returns the first one whose
   * name is equal. Returns null for a null name or when the children cannot be built.
   */
  public Node getChildWithName(String name) {
    List<Node> children = getChildren();
    if (name == null || children == null) {
      return null;
    }
    for (Node node : children) {
      ObjectNode childNode = (ObjectNode) node;
      if (name.equals(childNode.getName())) {
        return childNode;
      }
    }
    return null;
  }
  
  /**
   * Passes the question up the parent chain; in this class a node without a parent answers null.
   */
  public Rootpub getRootpub() {
    if (getParent() == null) {
      return null;
    }
    return ((ObjectNode) getParent()).getRootpub();
  }

  /**
   * When this node or an ancestor has mirrors, the refresh covers the whole root publication
   * instead of only this node's children.
   */
  public void updateTreeForChildrenChange() {
    if (hasMirrors()) {
      getRootpub().forgetChildren();
    } else {
      forgetChildren();
    }
  }
}
