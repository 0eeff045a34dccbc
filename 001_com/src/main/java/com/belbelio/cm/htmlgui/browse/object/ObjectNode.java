/*
 * Wraps one content-management object handle as a browser tree node, reading its data lazily from
 * the micro or mini object fetched through the handle; most accessors turn an OifException into
 * null, false or a fallback value. Children are built on demand from the object's child handles.
 * When the user wants sorting, an ObjectNodeComparator orders them, and its settings decide
 * whether the cached list is kept. Several readers choose between edited and released data by one
 * rule: the view config prefers edited data for this kind of object, and the object is edited or
 * committed. Deleting a node clears the cached children of its parent, or of the whole root
 * publication when mirrors are involved.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.RelativeDate;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NpsEntityNode;
import com.belbelio.cm.htmlgui.browse.node.ObjectPathProvidingNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjClassDoesNotExistException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ObjectNode extends NpsEntityNode implements ObjectHandler, ObjectPathProvidingNode {

    /** Prefix for the filenames of the object state icons. */
    private static final String STATE_ICON_PREFIX = "ico_st";

    /** Suffix for the filenames of the object state icons. */
    private static final String STATE_ICON_SUFFIX = ".png";

    /**
     * Each state icon name is prefix plus a short state key plus suffix, e.g. "ico_st" + "core" +
     * ".png"; getStateKey strips prefix and suffix off again, so any new icon must keep this
     * shape.
     */
    public static final String STATE_ICON_COMMITTED = STATE_ICON_PREFIX + "co" + STATE_ICON_SUFFIX;
    public static final String STATE_ICON_COMMITTED_RELEASED = STATE_ICON_PREFIX + "core" + STATE_ICON_SUFFIX;
    public static final String STATE_ICON_RELEASED = STATE_ICON_PREFIX + "re" + STATE_ICON_SUFFIX;
    public static final String STATE_ICON_EDITED_RELEASED = STATE_ICON_PREFIX + "edre" + STATE_ICON_SUFFIX;
    public static final String STATE_ICON_EDITED = STATE_ICON_PREFIX + "ed" + STATE_ICON_SUFFIX;
    public static final String STATE_ICON_EMPTY = STATE_ICON_PREFIX + "no" + STATE_ICON_SUFFIX;

    /**
     * Prefixes returned by getIconPrefix; the inactive mirror prefix is the inactive prefix with
     * ".mirror" appended, and PREFIX_INACTIVE is also the rendering class for inactive objects.
     */
    public static final String PREFIX_INACTIVE = "inactive";
    public static final String PREFIX_INACTIVE_MIRROR = PREFIX_INACTIVE + ".mirror";
    public static final String PREFIX_MIRROR = "mirror";
    public static final String PROPERTY_KEY_OBJ_CLASS = "object_class";

    /**
     * getPropertyValue matches this column by its key, not by identity, so any column spec with
     * the key "object_class" yields the object class title.
     */
    public static final ColumnSpecification OBJECT_CLASS = new ColumnSpecification(
            PROPERTY_KEY_OBJ_CLASS,
            ColumnSpecification.ShorteningStrategy.NONE,
            false,
            0,
            false,
            true,
            false,
            false
    );

    /**
     * Comparator used when the cached children were last built, or null when they were left
     * unsorted; only getChildren(ViewConfig) replaces it, and createChildren reads it.
     */
    private ObjectNodeComparator _childrenComparator;

    public ObjectNode(final ObjectNode parent, final CMObjectHandle objectHandle) {
        super(parent, objectHandle);
    }

    public CMObjectHandle getObjectHandle() {
        return (CMObjectHandle) getHandle();
    }

    /**
     * Any OifException while fetching reports the node as having no children.
     */
    public boolean hasChildren() {
        try {
            return fetchMicroObject().hasChildren();
        } catch (final OifException e) {
            return false;
        }
    }

    /**
     * Children are sorted only while the user preference "wantChildrenSorted" is set. Cached
     * children are kept only while the new comparator equals the last one (same locales and
     * title setting, or no sorting both times). Otherwise they are dropped so that the next
     * getChildren() rebuilds them in the new order. Synchronized so that swapping the comparator and clearing the cache happen
     * together.
     */
    public synchronized List getChildren(final ViewConfig viewConfig) {
        // A fresh comparator is built on every call; it captures the current locales, title
        // preference and view mode.
        final ObjectNodeComparator comparator = SessionData.getInstance().getPreferences()
                .getBoolean("wantChildrenSorted") ? new ObjectNodeComparator(viewConfig) : null;
        // The cache is dropped when sorting goes from on to off, or when the new comparator
        // differs from the old one; going from off to on also counts as a change, because
        // equals(null) is false.
        if (comparator == null ? _childrenComparator != null : !comparator.equals(_childrenComparator)) {
            _childrenComparator = comparator;
            forgetChildren();
        }
        return getChildren();
    }

    protected List createChildren() {
        try {
            final CMMicroObject o = fetchMicroObject();
            // A type that may not have children throws here rather than yielding an empty list.
            if (!o.getType().mayHaveChildren()) {
                throw new UnsupportedOperationException("Leaf must not create children!");
            }
            final List<CMObjectHandle> objectHandles = o.fetchChildren();
            final List<ObjectNode> children = new ArrayList<ObjectNode>(objectHandles.size());
            for (final CMObjectHandle handle : objectHandles) {
                children.add(new ObjectNode(this, handle));
            }
            // Sorting uses the comparator stored by getChildren(ViewConfig); a plain getChildren()
            // call keeps whatever order was last chosen.
            if (_childrenComparator != null) {
                Collections.sort(children, _childrenComparator);
            }
            return children;
        } catch (final OifException e) {
            // A failed fetch gives null, not an empty list; getChildWithName treats a null list as
            // having no match.
            return null;
        }
    }

    public String getIconPrefix(final ViewConfig viewConfig) {
        return getIconPrefix(isInactive(viewConfig), isMirror());
    }

    /**
     * Four combinations: inactive mirror gives "inactive.mirror", inactive gives "inactive",
     * active mirror gives "mirror", and an active non-mirror gives null, meaning no prefix.
     */
    public static String getIconPrefix(final boolean isInactive, final boolean isMirror) {
        if (isInactive) {
            return isMirror ? PREFIX_INACTIVE_MIRROR : PREFIX_INACTIVE;
        } else {
            return isMirror ? PREFIX_MIRROR : null;
        }
    }

    /**
     * A node counts as having mirrors if it or any ObjectNode ancestor has explicit mirrors; the
     * walk stops at a null parent or one that is not an ObjectNode.
     */
    public boolean hasMirrors() {
        if (hasExplicitMirrors()) {
            return true;
        } else {
            final Node parent = getParent();
            return parent instanceof ObjectNode && ((ObjectNode) parent).hasMirrors();
        }
    }

    public boolean hasExplicitMirrors() {
        try {
            return fetchMiniObject().hasExplicitMirrors();
        } catch (final OifException e) {
            return false;
        }
    }

    public String getStatusIconName() {
        final String result = getStateIconName(getObjectHandle());
        // A null icon from a failed fetch falls back to the superclass icon.
        return result != null ? result : super.getStatusIconName();
    }

    public static String getStateIconName(final CMObjectHandle h) {
        try {
            final CMMiniObject o = h.fetchMiniObject();
            final boolean isReleased = o.isReleased();
            final boolean isEdited = o.isEditedOrCommitted();
            final boolean isCommitted = o.isCommitted();
            // Edited only gives "ed", edited and released gives "edre", released only gives "re",
            // and released and committed gives "core" whatever the edited flag. By the fifth test
            // every released case has already returned, so it matches exactly the objects with
            // none of the three flags and gives "no". Committed without release falls through to
            // "co".
            if (isEdited && !isReleased && !isCommitted) {
                return STATE_ICON_EDITED;
            } else if (isEdited && isReleased && !isCommitted) {
                return STATE_ICON_EDITED_RELEASED;
            } else if (isReleased && !isCommitted && !isEdited) {
                return STATE_ICON_RELEASED;
            } else if (isReleased && isCommitted) {
                return STATE_ICON_COMMITTED_RELEASED;
            } else if (isReleased || !isCommitted) {
                return STATE_ICON_EMPTY;
            } else {
                return STATE_ICON_COMMITTED;
            }
        } catch (final OifException e) {
            return null;
        }
    }

    /**
     * Returns the state key inside the icon name, e.g. "ico_stedre.png" becomes "edre", or null
     * when the state could not be read.
     */
    public static String getStateKey(final CMObjectHandle h) {
        final String icon = getStateIconName(h);
        if (icon == null) {
            return null;
        }
        return icon.substring(STATE_ICON_PREFIX.length(),
                icon.length() - STATE_ICON_SUFFIX.length());
    }

    /**
     * The locales are ignored; the info text is the object's path.
     */
    public String getInfo(final List locales) {
        return getPath();
    }

    public String getIconName(final boolean expanded) {
        return getIconName(getType(), expanded);
    }

    public String getRenderingClass(final ViewConfig viewConfig) {
        try {
            return getRenderingClass(fetchMicroObject(), viewConfig);
        } catch (final OifException e) {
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

    public Object getPropertyValue(final ColumnSpecification property,
            final List locales, final ViewConfig viewConfig) {
        // Known columns are matched by identity against the shared ColumnSpecification constants;
        // all other columns go to the superclass after the validity checks below.
        if (property == ColumnSpecification.NAME) {
            return getName();
        } else if (property == ColumnSpecification.TYPE) {
            // The type title is localized with the caller's locales; a node whose type cannot be
            // read yields null.
            return getType() == null ? null : getType().getTitle().get(locales);
        } else if (property == ColumnSpecification.PATH_CLIPPED
                || property == ColumnSpecification.PATH) {
            return getPath();
        } else if (property.getKey().equals(PROPERTY_KEY_OBJ_CLASS)) {
            return getObjClassTitle(locales);
        } else if (property == ColumnSpecification.TITLE_CLIPPED
                || property == ColumnSpecification.TITLE) {
            return getTitleInternal(viewConfig);
        } else if (property == ColumnSpecification.LAST_MODIFIED) {
            final Date lastModified = getLastModified();
            // The date is wrapped in a RelativeDate built with the browse localizer bundle name,
            // for display.
            return lastModified == null ? null
                    : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", lastModified);
        } else if (property == ColumnSpecification.EDITOR) {
            return getEditor();
        }
        // Validity dates come from the content chosen by fetchContent(ViewConfig); any exception
        // from that path or from the superclass lookup yields null instead of propagating.
        try {
            if (property == ColumnSpecification.VALID_FROM) {
                final Date validFrom = fetchContent(viewConfig).getValidFrom();
                return validFrom == null ? null
                        : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", validFrom);
            } else if (property == ColumnSpecification.VALID_UNTIL) {
                final Date validUntil = fetchContent(viewConfig).getValidUntil();
                return validUntil == null ? null
                        : new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer", validUntil);
            }
            return super.getPropertyValue(property, locales, viewConfig);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns the editor of this object.
     *
     * @return String representing the editor's display title
     */
    private String getEditor() {
        try {
            final CMUserHandle editor = fetchMiniObject().getEditor();
            // An object without an editor gives null, and so does a failed user fetch.
            return editor == null ? null : editor.fetchUser().getDisplayTitle();
        } catch (final OifException e) {
            return null;
        }
    }

    /**
     * Returns the date of the last modification of this object.
     *
     * @return Date of last modification
     */
    private Date getLastModified() {
        try {
            return fetchMiniObject().getLastModified();
        } catch (final OifException e) {
            return null;
        }
    }

    /**
     * Returns the class display title for the caller's locales; if the class no longer exists, the
     * bare class name from the handle is shown instead; other failures give null.
     */
    private Comparable getObjClassTitle(final List locales) {
        try {
            final CMObjClassHandle objClassHandle = fetchMiniObject().getObjClassHandle();
            try {
                return objClassHandle.fetchObjClass().getDisplayTitle().get(locales);
            } catch (final ObjClassDoesNotExistException e) {
                return objClassHandle.getName();
            }
        } catch (final OifException e) {
            return null;
        }
    }

    public final String getPath() {
        try {
            return fetchMicroObject().getPath();
        } catch (final OifException e) {
            return null;
        }
    }

    public static CMContent fetchContent(final CMMiniObject o, final ViewConfig viewConfig)
            throws OifException {
        final CMContentHandle handle = getContentHandle(o, viewConfig);
        // A null content handle gives null content rather than an exception.
        return handle == null ? null : handle.fetchContent();
    }

    /**
     * Edited content wins when the view prefers edited data for this template or non-template
     * object and an edited or committed version exists; otherwise released content is used if the
     * object is released. An edited object that was never released, in a view that does not prefer
     * edited data, gives null, as does a null mini object.
     */
    public static CMContentHandle getContentHandle(final CMMiniObject o, final ViewConfig viewConfig) {
        if (o == null) {
            return null;
        }
        if (viewConfig.preferEdited(o.isTemplate()) && o.isEditedOrCommitted()) {
            return o.getEditedContentHandle();
        } else if (o.isReleased()) {
            return o.getReleasedContentHandle();
        }
        return null;
    }

    /**
     * Unlike most readers here, this one lets OifException propagate.
     */
    public CMContent fetchContent(final ViewConfig viewConfig) throws OifException {
        return fetchContent(fetchMiniObject(), viewConfig);
    }

    public CMObjectType getType() {
        try {
            return fetchMicroObject().getType();
        } catch (final OifException e) {
            return null;
        }
    }

    protected String getName() {
        try {
            return fetchMicroObject().getName();
        } catch (final OifException e) {
            return null;
        }
    }

    /**
     * ObjectNodeComparator reads this title when the user prefers titles over names.
     */
    protected LocalizedString getTitle(final ViewConfig viewConfig) {
        return new LocalizedText(getTitleInternal(viewConfig));
    }

    private String getTitleInternal(final ViewConfig viewConfig) {
        try {
            final CMMicroObject obj = fetchMicroObject();
            // Only mini objects are asked for titles; any other micro object is labelled with its
            // name.
            if (obj instanceof CMMiniObject) {
                final CMMiniObject mini = (CMMiniObject) obj;
                String label = null;
                // The released title is used unless the view prefers edited data and an edited or
                // committed version exists; the template check here is the node's type-based one.
                if (!viewConfig.preferEdited(isTemplate())) {
                    label = mini.getReleasedTitle();
                } else {
                    label = mini.isEditedOrCommitted() ? mini.getEditedTitle() : mini
                            .getReleasedTitle();
                }
                // A missing or empty title falls back to the object name.
                if (label == null || label.length() == 0) {
                    label = mini.getName();
                }
                return label;
            } else {
                return obj.getName();
            }
        } catch (final OifException e) {
            return null;
        }
    }

    /**
     * On failure this returns false, and isInactive(ViewConfig) also returns false, so an
     * unreadable object counts as neither active nor inactive.
     */
    public boolean isActive(final ViewConfig viewConfig) {
        try {
            return isActive(fetchMicroObject(), viewConfig);
        } catch (final OifException e) {
            return false;
        }
    }

    private boolean isInactive(final ViewConfig viewConfig) {
        try {
            return isInactive(fetchMicroObject(), viewConfig);
        } catch (final OifException e) {
            return false;
        }
    }

    /**
     * Deletes through the handle first, so a failing delete throws before any cache is touched;
     * then only the parent's cache, or the root publication's, is refreshed.
     */
    public synchronized void delete() throws OifException {
        getObjectHandle().delete();
        final ObjectNode parent = (ObjectNode) getParent();
        if (parent != null) {
            parent.updateTreeForChildrenChange();
        }
    }

    protected CMMiniObject fetchMiniObject() throws ObjectDoesNotExistException,
            NoReadPermissionException, OifException {
        return getObjectHandle().fetchMiniObject();
    }

    /**
     * A missing object reads as unreadable, while any other OifException is treated as readable.
     */
    public boolean isReadable() {
        try {
            return fetchMicroObject().userHasReadPermission();
        } catch (final ObjectDoesNotExistException e) {
            return false;
        } catch (OifException e) {
            return true;
        }
    }

    public boolean isMirror() {
        try {
            return fetchMicroObject().isMirror();
        } catch (final OifException e) {
            return false;
        }
    }

    public boolean isExplicitMirror() {
        try {
            return fetchMicroObject().isExplicitMirror();
        } catch (final OifException e) {
            return false;
        }
    }

    /**
     * Micro-level reads go through fetchMiniObject(true) on the handle; data only a mini object
     * carries goes through fetchMiniObject().
     */
    protected CMMicroObject fetchMicroObject() throws ObjectDoesNotExistException, OifException {
        return getObjectHandle().fetchMiniObject(true);
    }

    /**
     * Starts from the inherited default properties and adds the validity dates, last-modified,
     * editor and type columns; every node returns this one static list.
     */
    private static final List DEFINED_PROPERTIES = new ArrayList(DEFINED_PROPERTIES_DEFAULT);
    static {
        DEFINED_PROPERTIES.add(ColumnSpecification.VALID_FROM);
        DEFINED_PROPERTIES.add(ColumnSpecification.VALID_UNTIL);
        DEFINED_PROPERTIES.add(ColumnSpecification.LAST_MODIFIED);
        DEFINED_PROPERTIES.add(ColumnSpecification.EDITOR);
        DEFINED_PROPERTIES.add(ColumnSpecification.TYPE);
    }
    public List getDefinedProperties() {
        return DEFINED_PROPERTIES;
    }

    /**
     * The icon file name comes from the type name: a type named "folder" gives "folder.png", an
     * expanded publication adds "Active" before ".png", and an unreadable type gives
     * "unknownObjType.png".
     */
    public static String getIconName(final CMObjectType type, final boolean expanded) {
        if (type == null) {
            return "unknownObjType.png";
        } else if (expanded && CMObjectType.PUBLICATION.equals(type)) {
            return type.getName() + "Active.png";
        } else {
            return type.getName() + ".png";
        }
    }

    /**
     * The rendering class is "inactive" for inactive objects and null otherwise; unlike
     * getIconPrefix, mirrors play no part here.
     */
    public static String getRenderingClass(final CMMicroObject o, final ViewConfig viewConfig)
            throws OifException {
        return isInactive(o, viewConfig) ? PREFIX_INACTIVE : null;
    }

    /**
     * A plain micro object answers directly; a mini object uses the edited or released activity
     * flag, chosen by the same rule as getContentHandle.
     */
    private static boolean isActive(final CMMicroObject o, final ViewConfig viewConfig)
            throws OifException {
        if (o instanceof CMMiniObject) {
            return isActive((CMMiniObject) o, viewConfig);
        } else {
            return o.isActive();
        }
    }

    private static boolean isActive(final CMMiniObject o, final ViewConfig viewConfig)
            throws OifException {
        if (viewConfig.preferEdited(o.isTemplate()) && o.isEditedOrCommitted()) {
            return o.isEditedContentActive();
        } else {
            return o.isReleasedContentActive();
        }
    }

    /**
     * For micro objects this is the negation of isActive, using the same choice of version.
     */
    public static boolean isInactive(final CMMicroObject o, final ViewConfig viewConfig)
            throws OifException {
        if (o instanceof CMMiniObject) {
            return isInactive((CMMiniObject) o, viewConfig);
        } else {
            return !o.isActive();
        }
    }

    private static boolean isInactive(final CMMiniObject o, final ViewConfig viewConfig)
            throws OifException {
        final boolean isEditedOrCommitted = o.isEditedOrCommitted();
        if (viewConfig.preferEdited(o.isTemplate()) && isEditedOrCommitted) {
            return !o.isEditedContentActive();
        } else {
            return !o.isReleasedContentActive();
        }
    }

    /**
     * Compares type instances by identity; a type that could not be read (null) matches none of
     * the constants.
     */
    private boolean hasObjectType(final CMObjectType type) {
        return getType() == type;
    }

    /**
     * Linear search for the first child with exactly this name; getChildren() builds the children
     * first if none are cached.
     */
    protected Node getChildWithName(final String name) {
        final List children = getChildren();
        if (name == null || children == null) {
            return null;
        } else {
            for (final Iterator i = children.iterator(); i.hasNext();) {
                final ObjectNode childNode = (ObjectNode) i.next();
                if (name.equals(childNode.getName())) {
                    return childNode;
                }
            }
            return null;
        }
    }

    /**
     * This implementation only delegates upward and returns null at a parentless node, so a
     * non-null result has to come from an override somewhere along the parent chain.
     */
    protected Rootpub getRootpub() {
        if (getParent() == null) {
            return null;
        }
        return ((ObjectNode) getParent()).getRootpub();
    }

    /**
     * When mirrors are involved anywhere up the chain, the root publication's whole child cache is
     * dropped instead of only this node's.
     */
    public void updateTreeForChildrenChange() {
        if (hasMirrors()) {
            getRootpub().forgetChildren();
        } else {
            forgetChildren();
        }
    }
}
