/*
 * Six fixed refresh strategies, each an anonymous subclass whose refresh calls one Node method.
 * parseType turns a name back into its instance, and toString returns that same name, so
 * parseType(t.toString()) gives back t. The three backend variants all call refreshBackend,
 * passing 0, 1 and -1 for the node, children and subtree names.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.oif.OifException;

import java.io.IOException;

public abstract class RefreshType {
    private static final String NODE = "node";
    private static final String CHILDREN = "children";
    private static final String SUBTREE = "subtree";

    private static final String NODE_BACKEND = "node_backend";
    private static final String CHILDREN_BACKEND = "children_backend";
    private static final String SUBTREE_BACKEND = "subtree_backend";

    public static final RefreshType NODE_REFRESH = new RefreshType(NODE) {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshNode();
        }
    };
    public static final RefreshType CHILDREN_REFRESH = new RefreshType(CHILDREN) {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshChildren();
        }
    };
    public static final RefreshType SUBTREE_REFRESH = new RefreshType(SUBTREE) {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshSubtree();
        }
    };

    public static final RefreshType NODE_BACKEND_REFRESH = new RefreshType(NODE_BACKEND) {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshBackend(0);
        }
    };

    public static final RefreshType CHILDREN_BACKEND_REFRESH =
        new RefreshType(CHILDREN_BACKEND)
    {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshBackend(1);
        }
    };

    public static final RefreshType SUBTREE_BACKEND_REFRESH = new RefreshType(SUBTREE_BACKEND) {
        public void refresh(Node node) throws IOException, OifException {
            node.refreshBackend(-1);
        }
    };

    /**
     * This array must come after the six constants, because static fields initialise in order and
     * an earlier array would hold nulls. A constant left out of it cannot be parsed.
     */
    private static final RefreshType[] TYPES = {
        NODE_REFRESH, CHILDREN_REFRESH, SUBTREE_REFRESH,
        NODE_BACKEND_REFRESH, CHILDREN_BACKEND_REFRESH, SUBTREE_BACKEND_REFRESH
    };

    /**
     * Matching is exact and case-sensitive, so "children_backend" returns CHILDREN_BACKEND_REFRESH
     * but "Children" throws. A null type matches nothing and also throws.
     */
    public static RefreshType parseType(String type) throws IllegalArgumentException {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i]._type.equals(type)) {
                return TYPES[i];
            }
        }
        throw new IllegalArgumentException("The refresh type '" + type + "' is unknown.");
    }

    private String _type;

    /**
     * The private constructor means that only the six instances declared here exist, so callers
     * can compare them with ==.
     */
    private RefreshType(String type) {
        _type = type;
    }

    public abstract void refresh(Node node) throws IOException, OifException;

    /**
     * Returns the name that parseType accepts.
     */
    public String toString() {
        return _type;
    }
}
