package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.bookmark.BookmarkFolderNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class of nodes in the user menu.
 * <p>
 * The names of these nodes are computed by the parent as unique child names
 * from a common prefix.
 * <p>
 * Beside the features of a normal <code>Node</code> in the browse tree, they
 * offer an optional preferred icon. Short and long label are the same.
 */
public abstract class MenuNode extends Node {
	/**
	 * Shown by getInfo for path entries whose label is missing in the requested locales.
	 */
	public static final LocalizedString UNKNOWN_LABEL =
		new LocalizedMessage("unknown_label", "com.belbelio.cm.htmlgui.browse.BrowsePage");

	private String preferredIconName;

	/**
	 * The root gets the plain prefix. Nodes with a parent get a unique child name computed by that
	 * parent from it.
	 */
	private static final String NAME_PREFIX = "bm";

	protected MenuNode(NodeSet nodeSet, Node parent, LocalizedString label,
					String preferredIconName) {
		// use our label for both labels
		super(nodeSet, parent, computeUniqueNameWithin(parent), label, label);
		this.preferredIconName = preferredIconName;
	}

	public LocalizedString getLabel(boolean needsLongLabel) {
		// Both labels are the same object, so returning the long one serves either request.
		return super.getLabel(true); // ignore the flag
	}

	public void setLabels(LocalizedString shortLabel, LocalizedString longLabel) {
		// fall back to the short label if no long label is given
		super.setLabels(shortLabel, longLabel == null ? shortLabel : longLabel);
	}

	/**
	 * Overrides the super-class method to return <code>true</code> always.
	 */
	protected boolean refetchNode() throws IOException, OifException {
		// Always true, so the node is always refetched.
		return true;
	}

	/**
	 * Removes the node from its parent's known children.
	 */
	public void delete() {
		if(getParent() != null)
			getParent().removeKnownChild(this);
	}

	public final boolean isValid() {
		return true;
	}

	public final String getIconName(boolean extended) {
		String iconName = preferredIconName;
		if(iconName == null) {
			// No preferred icon is set, so the default for the requested variant is used.
			iconName = getDefaultIconName(extended);
		}
		return iconName;
	}

	public String getPreferredIconName() {
		return preferredIconName;
	}

	public Comparable getPropertyValue(NodeProperty property, List locales) {
		if(property == NodeProperty.NAME) {
			// Sorting by name uses the visible label, not the computed internal name.
			return getLabel(false).get(locales);
		} else {
			return super.getPropertyValue(property, locales);
		}
	}

    public abstract String getDefaultIconName(boolean extended);

	/**
	 * Moves a node into the user menu folder. There is no default
	 * implementation.
	 *
	 * @param newParent the new parent of this node
	 * @return the node newly inserted into the user menu or <code>null</code>
	 */
	public MenuNode importSubtreeIntoUserMenu(BookmarkFolderNode newParent) {
		// Subclasses that can be imported must override this. Otherwise it always throws.
		throw new InternalError("Missing implementation of importSubtreeIntoUserMenu");
	}

	/**
	 * Builds a path such as "/Menu/Sub" from the short labels from the root down.
	 */
	public String getInfo(List locales) {
		List nodes = getPathOfNodes();
		StringBuffer sb = new StringBuffer();
		for(Iterator i = nodes.iterator(); i.hasNext();) {
			Node n = (Node) i.next();
			sb.append("/");
			LocalizedString shortLabel = n.getShortLabel();
			if(shortLabel == null || shortLabel.get(locales) == null) {
				shortLabel = UNKNOWN_LABEL;
			}
			sb.append(shortLabel.get(locales));
		}
		return sb.toString();
    }

	/**
	 * Does nothing for menu nodes.
	 */
	protected void refreshBackendInternal(int depth) {
	}

	private static String computeUniqueNameWithin(Node parent) {
		try {
			// Checked exceptions are wrapped, since this runs inside the super() argument list.
			return parent != null ? parent.computeUniqueChildName(NAME_PREFIX) : NAME_PREFIX;
		} catch (OifException e) {
			throw new RuntimeException("Unexpected error while computing unique name", e);
		} catch (IOException e) {
			throw new RuntimeException("Unexpected error while computing unique name", e);
		}
	}
}
