/*
 * Base of the browse tree. Each node holds its parent, an identifier derived from the parent's,
 * and precomputed root-to-node lists of nodes and identifiers. Folder nodes create their children
 * lazily through createChildren and cache them under the node's lock, and a child built while its
 * parent's cache exists adds itself through a copied list. Column values are read per
 * ColumnSpecification through getPropertyValue, and search walks the tree one SearchNodeId segment
 * at a time. Equality and hashing depend only on the identifier.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class Node {
    public static final String PROPERTY_KEY_NAME = "node-name";

    public static final String PROPERTY_KEY_TYPE = "node-type";

    public static final String PROPERTY_KEY_TITLE = "node-title";

    public static final String PROPERTY_KEY_SHORT_LABEL = "node-short-label";

    public static final String PROPERTY_KEY_LONG_LABEL = "node-long-label";

    public static final String PROPERTY_KEY_DESCRIPTION = "node-description";

    public static final String PROPERTY_KEY_ICON = "node-icon";

    public static final String PROPERTY_KEY_OWNER = "node-owner";

    public static final String PROPERTY_KEY_LASTMODIFIED = "node-modified";

    public static final String PROPERTY_KEY_EDITOR = "node-editor";

    public static final String PROPERTY_KEY_COMMENT = "node-comment";

    public static final String PROPERTY_KEY_EMAIL = "node-email";

    public static final String PROPERTY_KEY_PATH = "node-path";

    public static final String PROPERTY_KEY_VALIDFROM = "node-valid-from";

    public static final String PROPERTY_KEY_VALIDUNTIL = "node-valid-until";

    /**
     * Unmodifiable, so callers of getDefinedProperties cannot change this shared default.
     */
    protected static final List DEFINED_PROPERTIES_DEFAULT;
    static {
        List baseProperties = new ArrayList(5);
        baseProperties.add(ColumnSpecification.NAME);
        baseProperties.add(ColumnSpecification.TITLE_CLIPPED);
        baseProperties.add(ColumnSpecification.SHORT_LABEL);
        baseProperties.add(ColumnSpecification.LONG_LABEL);
        baseProperties.add(ColumnSpecification.ICON);
        DEFINED_PROPERTIES_DEFAULT = Collections.unmodifiableList(baseProperties);
    }

    private final Node _parent;
    private final NodeId _id;
    /**
     * Both path lists are built once in the constructor and are unmodifiable. For a root a with
     * child b, the _pathOfNodes of b is [a, b].
     */
    private List _pathOfNodes;
    private List _pathOfIdentifiers;
    /**
     * Null until a folder's children are first requested, or again after forgetChildren. It is
     * never filled for non-folders, so getChildren returns null for them.
     */
    private List _cachedChildren;

    protected Node(Node parent, String subId) {
        // A child's id extends the parent's identifier with subId, and a root's id is subId alone.
        _id = parent == null ? new NodeId(subId)
            : new NodeId(parent.getIdentifier(), subId);
        _parent = parent;
        adjustOptimizationMembers();
        if (parent != null) {
            // If createChildren constructs children with this node as parent, they run while
            // getChildren already holds this same reentrant lock and the cache is still null. They
            // therefore do not add themselves, and only nodes created after the cache exists are
            // appended.
            synchronized (parent) {
                if (parent._cachedChildren != null) {
                    // register with the parent's already cached children; a new list replaces the
                    // old one so that lists already handed out are never modified
                    List children = new ArrayList(parent._cachedChildren);
                    children.add(this);
                    parent._cachedChildren = children;
                }
            }
        }
    }

    public final String getSubId() {
        return getIdentifier().getSubId();
    }

    public String getInfo(List locales) {
        return getSubId();
    }

    public synchronized List getChildren() {
        if (_cachedChildren == null && isFolder()) {
            // Only folders build children. The result is kept until forgetChildren, and the lock
            // keeps concurrent callers from running createChildren twice for one fill.
            _cachedChildren = createChildren();
        }
        return _cachedChildren;
    }

    protected abstract List createChildren();

    public synchronized void forgetChildren() {
        // The next getChildren call rebuilds the list through createChildren.
        _cachedChildren = null;
    }

    private void adjustOptimizationMembers() {
        if (_parent == null) {
            _pathOfNodes = Collections.singletonList(this);
        } else {
            _pathOfNodes = new ArrayList(_parent.getPathOfNodes());
            _pathOfNodes.add(this);
            _pathOfNodes = Collections.unmodifiableList(_pathOfNodes);
        }
        if (_parent == null) {
            _pathOfIdentifiers = Collections.singletonList(getIdentifier());
        } else {
            _pathOfIdentifiers = new ArrayList(_parent.getPathOfIdentifiers());
            _pathOfIdentifiers.add(getIdentifier());
            _pathOfIdentifiers = Collections.unmodifiableList(_pathOfIdentifiers);
        }
        _cachedChildren = null;
    }

    public final NodeId getIdentifier() {
        return _id;
    }

    /**
     * @param extended the type icon may depend on this flag
     * @return the icon to show in the final result
     */
    abstract public String getIconName(boolean extended);


    public String getIconPrefix(ViewConfig viewConfig) {
        return null;
    }

    /**
     * @return a small status icon to show
     */
    public String getStatusIconName() {
        return "emptyPrefix.png";
    }

    public String getRenderingClass(ViewConfig viewConfig) {
        return null;
    }

    abstract public LocalizedString getLabel(boolean needsLongLabel, ViewConfig viewConfig);

    public final Node getParent() {
        return _parent;
    }

    public final boolean hasAncestor(Node node) {
        // Holds when isParentIdOf is true for the given node's identifier against this one; a null
        // node gives false.
        return node != null && node.getIdentifier().isParentIdOf(getIdentifier());
    }

    /**
     * if true, means that the node should return true from hasChildren, and
     * cache the result of createChildren.
     */
    abstract public boolean isFolder();

    public boolean hasChildren() {
        // isFolder is checked first because getChildren returns null for non-folders.
        return isFolder() && !getChildren().isEmpty();
    }

    /**
     * @return false, iff the node does not exist anymore
     */
    abstract public boolean isValid();

    /**
     * @return a list of column specifications. By default the list contains
     *         NAME, TITLE_CLIPPED, SHORT_LABEL, LONG_LABEL and ICON
     */
    public List getDefinedProperties() {
        return DEFINED_PROPERTIES_DEFAULT;
    }

    /**
     * @return the lazily evaluated values of the given properties. No caching yet.
     */
    public final NodePropertyValues getProperties(Collection properties,
            List locales, ViewConfig viewConfig) {
        return new NodePropertyValues(this, properties, locales, viewConfig);
    }

    /**
     * @return the value of the given property, or null if the node is invalid
     *         or the property is unknown
     */
    public Object getPropertyValue(ColumnSpecification prop, List locales,
            ViewConfig viewConfig) {
        // Invalid nodes answer null for every column. Columns are matched by identity, and
        // TITLE_CLIPPED yields the same long label text as LONG_LABEL.
        if (!isValid()) {
            return null;
        }
        if (prop == ColumnSpecification.NAME) {
            return getSubId();
        } else if (prop == ColumnSpecification.SHORT_LABEL) {
            return getLabel(false, viewConfig).get(locales);
        } else if (prop == ColumnSpecification.LONG_LABEL) {
            return getLabel(true, viewConfig).get(locales);
        } else if (prop == ColumnSpecification.TITLE_CLIPPED) {
            return getLabel(true, viewConfig).get(locales);
        } else if (prop == ColumnSpecification.ICON) {
            return getIconName(false);
        }
        return null;
    }

    public boolean isMultiActionExecutable() {
        return true;
    }
    
    /**
     * Final and based only on the identifier, so two node objects with the same id are equal and
     * hash alike.
     */
    public final int hashCode() {
        return getIdentifier().hashCode();
    }

    public final boolean equals(Object other) {
        return other instanceof Node
                && ((Node)other).getIdentifier().equals(getIdentifier());
    }

    /**
     * Matches the first segment of id against this node's subId, then tries each child with the
     * remaining id. With returnParent, the deepest node whose segments matched is returned when
     * the rest is not found: searching a, b, c from root a, with no c under b, returns b, and
     * without returnParent it returns null. Invalid nodes and a non-matching first segment give
     * null.
     */
    public final Node search(SearchNodeId id, boolean returnParent) {
        if (!isValid()) {
            return null;
        }
        String firstName = id.getRootId();
        if (!firstName.equals(getSubId())) {
            return null;
        }
        SearchNodeId remainingId = id.getRelativeId();
        if (remainingId == null) {
            return this;
        }
        List children = getChildren();
        if (children == null) {
            return null;
        }
        for (final Iterator i = children.iterator(); i.hasNext();) {
            final Node child = (Node)i.next();
            Node result = child.search(remainingId, returnParent);
            if (result != null) {
                return result;
            }
        }
        return returnParent ? this : null;
    }


    public Node getChildWithSubId(String subId) {
        List children = getChildren();
        if (children != null) {
            for (final Iterator i = children.iterator(); i.hasNext();) {
                final Node child = (Node)i.next();
                if (child.getSubId().equals(subId)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * @see NodeId#toString()
     */
    public String toString() {
        // Shows only children already cached and never triggers createChildren, so an unloaded
        // folder prints null.
        return getIdentifier()
            + (isFolder() ? " " + _cachedChildren : "");
    }

    public final List getPathOfIdentifiers() {
        return _pathOfIdentifiers;
    }

    
    public final List getPathOfNodes() {
        return _pathOfNodes;
    }

    protected Node getChildWithName(String name) {
        List children = getChildren();
        // Same lookup as getChildWithSubId, except that a null name returns null at once.
        if (children == null || name == null) {
            return null;
        }
        for (final Iterator i = children.iterator(); i.hasNext();) {
            final Node childNode = (Node)i.next();
            if (childNode.getSubId().equals(name)) {
                return childNode;
            }
        }
        return null;
    }

}
