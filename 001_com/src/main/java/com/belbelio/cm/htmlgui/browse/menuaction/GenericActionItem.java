package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.node.Node;

/**
 * This abstract subclass of DialogActionItem provides common
 * functionality for different type of action items.
 */
public abstract class GenericActionItem extends DialogActionItem {

    /**
     * Corresponds to the "single" selection type.
     */
    public static final String SELECTION_TYPE_SINGLE = "single";

    /**
     * Corresponds to the "extended" selection type.
     */
    public static final String SELECTION_TYPE_EXTENDED = "extended";

    /**
     * Corresponds to the absence of the selection: no checkboxes are
     * displayed for the node and no selected nodes are required.
     */
    public static final String SELECTION_TYPE_NONE = "none";

    /**
     * Stores the value, configured by setRequiredNodeType.
     */
    private Class _requiredNodeType;

    /**
     * Stores the value, configured by setSelectionType.
     */
    private boolean _useExtendedSelection;

    /**
     * Used by setSelectionType. The value corresponds to
     * com.belbelio.cm.htmlgui.browse.node.Node.class
     *
     */
    static Class nodeClass;


    /**
     * Set the class of the nodes that must be selected to execute the action.
     * Later on only instances of this class or its descendants will be accepted
     * by generic methods.
     * However, the concrete implementation may use more narrow interface
     * depending on the node class.
     *
     * @param className
     *            The full name of the class with package name
     */
    public void setRequiredNodeType(String className) {
        // A null or empty name clears the restriction. If the lookup fails, the field keeps its
        // previous value and the failure is only logged.
        if (className != null && className.length() > 0) {
            try {
                _requiredNodeType = Class.forName(className);
            } catch (Exception e) {
                _log.error(new StringBuffer().append("The required node type '").append(className).append(
                        "' does not exist! Therefore the item '").append(getId()).append(
                        "' is now unrestricted.").toString());
            }
        } else {
            _requiredNodeType = null;
        }
    }

    /**
     * Set the type of selection to work with.
     *
     * @param type
     *            One of the following values:
     *            <ul>
     *            <li>{@link GenericActionItem#SELECTION_TYPE_NONE none} - requires no selection and does not need checkboxes to be displayed</li>
     *            <li>{@link GenericActionItem#SELECTION_TYPE_SINGLE single} - requires only one selected instance of the required node type</li>
     *            <li>{@link GenericActionItem#SELECTION_TYPE_EXTENDED extended} - requires one or more selected instances of the required node type</li>
     *            </ul>
     */
    public void setSelectionType(String type) {
        // The result depends on call order. "none" clears any required node type, while "single"
        // and "extended" fill in Node only when no type is set. For example,
        // setRequiredNodeType(X) followed by "single" keeps X, and a later "none" drops it.
        if (SELECTION_TYPE_NONE.equals(type)) {
            _requiredNodeType = null;
            _useExtendedSelection = false;
        } else if (SELECTION_TYPE_SINGLE.equals(type)) {
            _useExtendedSelection = false;
            if (_requiredNodeType == null) {
                // The Node class is loaded once and cached in the static field. If it cannot be
                // loaded, loadClass throws NoClassDefFoundError.
                _requiredNodeType = nodeClass == null ? nodeClass = loadClass("com.belbelio.cm.htmlgui.browse.node.Node") : nodeClass;
            }
        } else if (SELECTION_TYPE_EXTENDED.equals(type)) {
            _useExtendedSelection = true;
            if (_requiredNodeType == null) {
                _requiredNodeType = nodeClass == null ? nodeClass = loadClass("com.belbelio.cm.htmlgui.browse.node.Node") : nodeClass;
            }
        } else {
            // A null type also ends up here, because the constant's equals returns false for null.
            throw new IllegalArgumentException(
                    new StringBuffer().append("Unknown selection type '").append(type).append("! Use ").append(
                            SELECTION_TYPE_NONE).append(", ").append(SELECTION_TYPE_SINGLE).append(" or ").append(
                            SELECTION_TYPE_EXTENDED).append(".").toString());
        }
    }

    /**
     * Overridden from DialogActionItem (and AbstractActionItem).
     */
    protected boolean useSingleSelection(ViewManager manager) {
        // Single selection is offered only when some node type is required, which means "none"
        // never uses it.
        return _requiredNodeType != null && super.useSingleSelection(manager);
    }

    /**
     * Overridden from DialogActionItem (and AbstractActionItem).
     * <p>
     * <b>says:</b> Returns whether the given node is an instance of the
     * required node type, or true if no node type is required.
     * <p>
     */
    protected boolean isAvailable(Node node) {
    	// Item is only available if
        // - no node type is required or
    	// - the given node is an instance of the required node type
    	if (_requiredNodeType != null) {
            // isInstance returns false for a null node, so a null node is never available while a
            // type is required.
            return _requiredNodeType.isInstance(node);
        }
        return true;
    }


    /**
     *  Returns true if this action item works only in context of a browse manager
     *  and not with the media archive.
     */
    protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }

    /**
     * Overridden from DialogActionItem (and AbstractActionItem).
     * <p>
     * <b>says:</b> Returns {@link #isAvailable(Node)} for the given node if a
     * node type is required, otherwise false.
     * <p>
     */
    protected boolean isExecutable(Node node) {
        // Without a required type, isAvailable returns true but this method returns false. Such
        // items are shown but never executed on a node.
        if (_requiredNodeType != null) {
            return isAvailable(node);
        }
        return false;
    }

    /**
     * Returns true if this action work without selected nodes.
     */
    protected final boolean worksWithoutSelection() {
        // A null required type is exactly the "none" selection state, whether it came from
        // setSelectionType or from an empty setRequiredNodeType.
        return _requiredNodeType == null;
    }

    /**
     * Overridden from DialogActionItem (and AbstractActionItem).
     * <p>
     * <b>says:</b> Returns true, if the command works without selected nodes or
     * accepts multiple nodes as source.
     * <p>
     */
    protected boolean isAvailableInMultiSelectionBrowsers() {
        // An item qualifies either when it needs no selection or when it is configured for
        // "extended".
        return worksWithoutSelection() || useExtendedSelection();
    }


    protected final boolean useExtendedSelection(ViewManager manager) {
        // Both the item's own configuration and the manager's answer must allow extended
        // selection.
        return useExtendedSelection() && super.useExtendedSelection(manager);
    }

    /**
     * Returns true if this item is configured for the extended selection type.
     *
     */
    public final boolean useExtendedSelection() {
        return _useExtendedSelection;
    }

    /**
     * Returns the class, set by setRequiredNodeType
     *
     * @return The class or null
     */
    public final Class getRequiredNodeTypeClass() {
        return _requiredNodeType;
    }

    /**
     * Loads the class with the given name. If the class cannot be found a
     * <code>java.lang.NoClassDefFoundError</code> is thrown instead.
     *
     * @param name
     *          The full name of the class with package name
     * @return Loaded class
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The ClassNotFoundException is kept as the cause of the error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
