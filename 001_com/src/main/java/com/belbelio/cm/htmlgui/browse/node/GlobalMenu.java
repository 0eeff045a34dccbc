package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the menu root and a map from fixed keys to node identifiers, resolved through the root on
 * each lookup.
 */
public class GlobalMenu {

    public static final String ROOTPUB_KEY = "rootpub";
    public static final String OBJ_SEARCH_KEY = "objSearch";
    public static final String OBJ_CLASSES_KEY = "objClasses";
    public static final String ATTRIBUTES_KEY = "attributes";
    public static final String USER_MANAGEMENT_KEY = "userManagement";
    public static final String LIVE_USER_MANAGEMENT_KEY = "liveUserManagement";
    public static final String USER_MENU_KEY = "bookmarks";
    public static final String TASKS_KEY = "tasks";

    /**
     * Identifiers are stored instead of nodes, so every lookup finds the current node under the
     * root.
     */
    private Map /* String key -> String id */ _primaryNodes = new HashMap();
    private Node _rootNode;

    public void setRootNode(Node rootNode) throws OifException, IOException {
        assert rootNode != null;
        // Children are fetched before the root is replaced, so if the fetch fails the previous
        // root is kept.
        rootNode.fetchChildren();
        _rootNode = rootNode;
        assert _rootNode != null;
    }

    public Node getRootNode() {
        assert _rootNode != null;
        return _rootNode;
    }

    /**
     * @return null if no such item exists
     */
    public Node getPrimaryNode(String key) {
        // An unknown key gives a null identifier, so the result is null.
        String id = (String) _primaryNodes.get(key);
        return search(id);
    }

    /**
     * Registers the node as primary node for this key unless one is
     * already registered.
     */
    public void applyForPrimaryNodeStatus(String key, Node node) {
        Object old = _primaryNodes.get(key);
        // The first registration wins and later calls for the same key are ignored.
        if (old == null) {
            _primaryNodes.put(key, node.getIdentifier());
        }
    }

    /**
     * @return null if the node has not been found
     */
    public Node search(String identifier)  {
        Node result = null;
        if (identifier != null) {
            try {
                // The lookup passes false, and any exception becomes an InternalError. setRootNode
                // must have been called first.
                result = _rootNode.searchOrFetch(identifier, false);
            } catch (Exception invalidCode) {
                Error e = new InternalError("Got an exception which "
                    + "was promised never to happen.");
                e.initCause(invalidCode);
                throw e;
            }
        }
        
        return result;
    }

    /**
     * Searches the node specified by <tt>identifier</tt> or one of its parents.
     * @return null if identifier is null
     */
    public Node searchNodeOrParent(String identifier)  {
        if (identifier == null) {
            return null;
        }
        
        try {
            return _rootNode.searchOrFetch(identifier, false, true);
        } catch (Exception e) {
            Error error = new InternalError("Got an exception which "
                + "was promised never to happen.");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * @return null if identifier is null or no such Node exists
     */
    public Node fetch(String identifier) 
        throws OifException, IOException
    {
        // Unlike search, this passes true and lets OifException and IOException propagate.
        return(identifier == null) ? null
            : _rootNode.searchOrFetch(identifier, true);
    }

    public interface MenuChangeListener {

        void menuChanged() throws OifException, IOException;
    }

}
