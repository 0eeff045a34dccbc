/*
 * Base class for a tree of browse nodes, where each node keeps its parent and a NodeId formed from
 * the parent's id plus its own sub-id. The constructor builds unmodifiable paths from the root by
 * extending the parent's paths. Children come from the subclass's createChildren, are loaded on
 * the first getChildren call and stay cached until forgetChildren. Equality, hashing and search
 * all go by identifiers, and search walks the cached children one sub-id at a time.
 */
package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class NodeImpl implements Node {
    public static final String PROPERTY_KEY_COMMENT = "node-comment";
    public static final String PROPERTY_KEY_DESCRIPTION = "node-description";
    public static final String PROPERTY_KEY_EDITOR = "node-editor";
    public static final String PROPERTY_KEY_EMAIL = "node-email";
    public static final String PROPERTY_KEY_ICON = "node-icon";
    public static final String PROPERTY_KEY_LASTMODIFIED = "node-modified";
    public static final String PROPERTY_KEY_LONG_LABEL = "node-long-label";
    public static final String PROPERTY_KEY_NAME = "node-name";
    public static final String PROPERTY_KEY_OWNER = "node-owner";
    public static final String PROPERTY_KEY_PATH = "node-path";
    public static final String PROPERTY_KEY_SHORT_LABEL = "node-short-label";
    public static final String PROPERTY_KEY_TITLE = "node-title";
    public static final String PROPERTY_KEY_TYPE = "node-type";
    public static final String PROPERTY_KEY_VALIDFROM = "node-valid-from";
    public static final String PROPERTY_KEY_VALIDUNTIL = "node-valid-until";
    /**
     * Fixed-size list shared by every instance through getDefinedProperties; each of its five
     * columns has a branch in getPropertyValue.
     */
    protected static final List<ColumnSpecification> DEFINED_PROPERTIES_DEFAULT =
        Arrays.asList(
            ColumnSpecification.NAME, ColumnSpecification.TITLE_CLIPPED, ColumnSpecification.SHORT_LABEL,
            ColumnSpecification.LONG_LABEL, ColumnSpecification.ICON);
    private final Node _parent;
    private final NodeId _id;
    private List<Node> _pathOfNodes;
    private List<NodeId> _pathOfIdentifiers;
    private List<Node> _cachedChildren;

    protected NodeImpl(Node parent, String subId) {
        // A root node's id holds only its sub-id; a child's id is built from the parent's id and
        // the sub-id.
        _id = (parent == null) ? new NodeId(subId) : new NodeId(parent.getIdentifier(), subId);
        _parent = parent;
        // Must run after _id and _parent are assigned, because it reads getIdentifier and the
        // parent's paths.
        adjustOptimizationMembers();
        // Joins the parent's child list only if it is already loaded; otherwise the parent's next
        // getChildren builds it. Locks on the parent because getChildren and forgetChildren
        // synchronize on that same monitor. A new list replaces the old one, so that lists
        // already handed out are never modified.
        if (parent != null && parent instanceof NodeImpl) {

            synchronized (parent) {
                if (((NodeImpl) parent)._cachedChildren != null) {
                    List<Node> children = new ArrayList<Node>(((NodeImpl) parent)._cachedChildren);
                    children.add(this);
                    ((NodeImpl) parent)._cachedChildren = children;
                }
            }
        }
    }

    public final String getSubId() {
        return getIdentifier().getSubId();
    }
    
    public String getInfo(List<Locale> preferredLocales) {
        return getSubId();
    }

    /**
     * Loaded once and kept until forgetChildren. Non-folders return null. The cached list itself
     * is returned; a new child node replaces it with a longer copy.
     */
    public synchronized List<Node> getChildren() {
        if (_cachedChildren == null && isFolder()) {
            _cachedChildren = createChildren();
        }
        return _cachedChildren;
    }

    protected abstract List<Node> createChildren();

    public synchronized void forgetChildren() {
        _cachedChildren = null;
    }

    /**
     * Copies the parent's paths and appends this node, so root A and child B give B the node path
     * [A, B] and the identifier path [id of A, id of B]. The parent is final, so the paths are
     * computed once, and callers get lists they cannot modify.
     */
    private void adjustOptimizationMembers() {
        if (_parent == null) {
            _pathOfNodes = Collections.singletonList(this);
        } else {
            _pathOfNodes = new ArrayList<Node>(_parent.getPathOfNodes());
            _pathOfNodes.add(this);
            _pathOfNodes = Collections.unmodifiableList(_pathOfNodes);
        }

        if (_parent == null) {
            _pathOfIdentifiers = Collections.singletonList(getIdentifier());
        } else {
            _pathOfIdentifiers = new ArrayList<NodeId>(_parent.getPathOfIdentifiers());
            _pathOfIdentifiers.add(getIdentifier());
            _pathOfIdentifiers = Collections.unmodifiableList(_pathOfIdentifiers);
        }
        _cachedChildren = null;
    }

    public final NodeId getIdentifier() {
        return _id;
    }

    public String getIconPrefix(ViewConfig viewConfig) {
        return null;
    }
    
    public String getStatusIconName() {
        return "emptyPrefix.png";
    }

    public String getRenderingClass(ViewConfig viewConfig) {
        return null;
    }

    public final Node getParent() {
        return _parent;
    }

    /**
     * Returns false for null; otherwise the result is NodeId.isParentIdOf called on the given
     * node's id with this node's id.
     */
    public final boolean hasAncestor(Node node) {
        return node != null
            && node.getIdentifier().isParentIdOf(getIdentifier());
    }

    public boolean hasChildren() {
        // isFolder is checked first because getChildren returns null for non-folders, and isEmpty
        // would then throw. For folders this call loads the children if they are not cached.
        return isFolder() && !getChildren().isEmpty();
    }
    
    public List<ColumnSpecification> getDefinedProperties() {
        return DEFINED_PROPERTIES_DEFAULT;
    }

    public final NodePropertyValues getProperties(
            Collection<ColumnSpecification> columnSpec, List<Locale> preferredLocales, ViewConfig viewConfig) {
        return new NodePropertyValues(this, columnSpec, preferredLocales, viewConfig);
    }

    /**
     * An invalid node yields null for every column. TITLE_CLIPPED returns the same long label as
     * LONG_LABEL, and any column not listed yields null.
     */
    public Comparable<?> getPropertyValue(ColumnSpecification columnSpec,
            List<Locale> preferredLocales, ViewConfig viewConfig) {
        if (!isValid()) {
            return null;
        }
        if (columnSpec == ColumnSpecification.NAME) {
            return getSubId();
        } else if (columnSpec == ColumnSpecification.SHORT_LABEL) {
            return getLabel(false, viewConfig).get(preferredLocales);
        } else if (columnSpec == ColumnSpecification.LONG_LABEL) {
            return getLabel(true, viewConfig).get(preferredLocales);
        } else if (columnSpec == ColumnSpecification.TITLE_CLIPPED) {
            return getLabel(true, viewConfig).get(preferredLocales);
        } else if (columnSpec == ColumnSpecification.ICON) {
            return getIconName(false);
        } else {
            return null;
        }
    }

    /**
     * Hashes only the identifier, matching equals, so two node objects with the same NodeId hash
     * and compare alike. Final so subclasses cannot break that pairing.
     */
    @Override
    public final int hashCode() {
        return getIdentifier().hashCode();
    }

    /**
     * Accepts any Node implementation, not only NodeImpl, as long as its identifier is equal.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Node
            && ((Node) obj).getIdentifier().equals(getIdentifier());
    }

    /**
     * Matches the root part of the id against this sub-id, then passes the relative remainder to
     * each child in order, and the first non-null result wins. When the path A, B, C is sought and
     * B has no child C, the flag makes B's call return B, so the result is the deepest node that
     * matched; without the flag the result is null.
     */
    public final Node search(SearchNodeId id, boolean findEvenIfNotDirectlyInSelection) {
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
        // Loads the children on first use, so a search can create child nodes along the matched
        // path.
        List<Node> children = getChildren();
        if (children == null) {
            return null;
        }
        for (Node child : children) {
            Node result = child.search(remainingId, findEvenIfNotDirectlyInSelection);
            if (result != null) {
                return result;
            }
        }
        return findEvenIfNotDirectlyInSelection ? this : null;
    }
    
    /**
     * Linear scan that returns the first child with an equal sub-id. It returns null for
     * non-folders or when nothing matches, and it triggers loading the children.
     */
    public Node getChildWithSubId(String subId) {
        List<Node> children = getChildren();
        if (children != null) {
            for (Node child : children) {
                if (child.getSubId().equals(subId)) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Reads _cachedChildren directly instead of calling getChildren, so printing never loads
        // children; a folder whose children are not loaded prints "null" after its id.
        return "" + getIdentifier() + (isFolder() ? (" " + _cachedChildren) : "");
    }
    
    public final List<NodeId> getPathOfIdentifiers() {
        return _pathOfIdentifiers;
    }
    
    public final List<Node> getPathOfNodes() {
        return _pathOfNodes;
    }
    
    public boolean isMultiActionExecutable() {
        return true;
    }
}
