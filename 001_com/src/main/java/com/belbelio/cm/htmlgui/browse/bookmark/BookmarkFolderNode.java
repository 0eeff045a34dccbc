/*
 * Folder node of the bookmark tree, read from and written back to the preference XML. parseFolder
 * reads a folder element's labels, then turns each following child element into a BookmarkNode or
 * a nested folder, recursing for submenus. buildXml writes the same structure back, naming the
 * root "userMenu" and inner folders "submenu". The child list is guarded by the folder's own
 * monitor, and buildXml and BookmarkSubmenu copy it under that lock before iterating.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BookmarkFolderNode extends MenuNode {

	public static final String PREFIX_BOOKMARK = "bookmark";
	private static final String NAME_PREFIX = "bm";
	private static final String USER_MENU = "userMenu";
	private static final String EXPLICIT_MIRROR_ITEM = "explicitMirrorItem";
	private static final String SUBMENU = "submenu";
	
	/**
	 * Entry point for the stored root menu, and the resulting folder has no parent.
	 */
	public static BookmarkFolderNode parseFolder(Element folderElement) throws ParseException {
		return parseFolder(null, folderElement);
	}
	
	private static BookmarkFolderNode parseFolder(BookmarkFolderNode parent, Element folderElement) throws ParseException {
		// The folder element must start with a "name" child, followed by the title elements the
		// label parses and any skipped legacy elements. The elements after these are the folder's
		// children.
		Element element = XmlUtil.getFirstElementChild(folderElement, "name");
		LocalizedText label = new LocalizedText();
		element = label.parseXml(element, "title");
		element = parseAndSkipDepricated(element);
		element = XmlUtil.getNextElementSibling(element);
		
		BookmarkFolderNode thisNode = new BookmarkFolderNode(parent, label);
		Set childNames = new HashSet();
		while (element != null) {
			String elementName = element.getNodeName();
			MenuNode node = null;
			// Explicit mirror items are read the same way as plain bookmark items.
			if (EXPLICIT_MIRROR_ITEM.equals(elementName) || BookmarkNode.BOOKMARK_ITEM.equals(elementName)) {
				node = BookmarkNode.parseBookmark(thisNode, element);
			} else if (SUBMENU.equals(elementName)) {
				node=parseFolder(thisNode, element);
			} else {
				// Any other element aborts the whole parse, so one unknown child makes the stored
				// menu unreadable.
				throw new ParseException("Encountered unknown child '" + elementName + "' inside element '" + folderElement.getNodeName() + "'.");
			}
			String nodeName = node.getSubId();
			// Sibling sub-ids must be unique, so two children with the same sub-id in one folder
			// fail the parse.
			if (childNames.contains(nodeName)) {
				throw new ParseException("The child name '" + nodeName + "' is used more than once inside element '" + folderElement.getNodeName() + "'.");
			}
			childNames.add(nodeName);
			element = XmlUtil.getNextElementSibling(element);
		}
		return thisNode;
	}

	public boolean isValid() {
		return true;
	}

	private final List _children;
	/**
	 * Counter for synthetic child names, which starts at 1 and only grows.
	 */
	private int _nextSyntheticNodeName = 1;
	
	public BookmarkFolderNode(BookmarkFolderNode parent, LocalizedText label) {
		super(parent, label);
		_children = new ArrayList();
	}

	/**
	 * Returns the live list, not a copy, so callers that iterate synchronize on this folder, as
	 * buildXml and BookmarkSubmenu do.
	 */
	public synchronized List getChildren() {
		return _children;
	}

	synchronized void addChild(MenuNode child) {
		_children.add(child);
		
	}

	synchronized void removeChild(MenuNode node) {
		_children.remove(node);
		
	}

	public String getIconName(boolean extended) {
		return ObjectNode.getIconName(CMObjectType.PUBLICATION, extended);
	}

	public String getIconPrefix(ViewConfig viewConfig) {
		return PREFIX_BOOKMARK;
	}

	public boolean isFolder() {
		return true;
	}

	synchronized MenuNode importSubtreeIntoUserMenu(BookmarkFolderNode parent) {
		// Builds a new folder under the given parent using this folder's non-title label. It then
		// asks each child to import itself beneath that new folder.
		BookmarkFolderNode root = new BookmarkFolderNode(parent, (LocalizedText)getLabel(false, ViewConfig.getCurrentViewConfig()));

		for (Iterator i = _children.iterator(); i.hasNext();) {
			MenuNode node = (MenuNode) i.next();
			node.importSubtreeIntoUserMenu(root);
		}
		return root;
	}

	/**
	 * Tries the prefix plus the counter and increments until no child has that name. Example: with
	 * children bm1 and bm2 and the counter at 1, it tries bm1, then bm2, and returns bm3, leaving
	 * the counter at 3. The same name is then returned again until a child named bm3 exists.
	 */
	private final synchronized String computeUniqueChildName(String prefix) {
		String newName = prefix + _nextSyntheticNodeName;
		while (getChildWithName(newName) != null) {
			_nextSyntheticNodeName++;
			newName = prefix + _nextSyntheticNodeName;
		}
		return newName;
	}
	
	static String computeUniqueNameWithin(BookmarkFolderNode parent) {
		// A node without a parent is the root and simply gets the bare prefix "bm".
		return parent == null ? NAME_PREFIX : parent.computeUniqueChildName(NAME_PREFIX);
	}

	protected List createChildren() {
		// Folders do not build children on demand, so calling this throws.
		throw new UnsupportedOperationException();
	}

	public void buildXml(Element parent) {
		Document doc = parent.getOwnerDocument();
		// These element names mirror the ones parseFolder accepts, so the written XML can be
		// parsed back.
		Element submenuElement = doc.createElement(getParent() == null ? USER_MENU : SUBMENU);
		parent.appendChild(submenuElement);

		createCommonSubelements(submenuElement, doc);

		List children;
		// The copy is taken under the lock, and the children are serialized outside it.
		synchronized (this) {
			children = new ArrayList(getChildren());
		}
		for (Iterator i = children.iterator(); i.hasNext();) {
			MenuNode child = (MenuNode) i.next();
			child.buildXml(submenuElement);
		}
		
	}
	
}
