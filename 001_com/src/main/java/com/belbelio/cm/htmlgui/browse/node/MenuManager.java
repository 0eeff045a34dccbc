package com.belbelio.cm.htmlgui.browse.node;

import com.belbelio.cm.htmlgui.browse.bookmark.BookmarkFolderNode;
import com.belbelio.cm.htmlgui.browse.bookmark.BookmarkNode;
import com.belbelio.cm.htmlgui.browse.preference.Preferences;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles serializing/deserializing menus for the user. The nodes which form the
 * tree do not know each other's serialization format and thus need to be
 * handled from a central point.
 * <p>
 * The user menu is kept in the preferences as a DOM element.
 * <p>
 * Here is the code snipped to query the menu element from the user preferences:
 *
 * <pre><code>
 * Element menuElement = (Element)preferences.get(MenuManager.USER_MENU);
 * </code></pre>
 */
public class MenuManager {
	/**
	 * Preferences key under which the menu is stored as a DOM element. It is also the tag name
	 * written for the menu root.
	 */
	public static final String USER_MENU = "userMenu";

	private static final String NAME = "name";
	public static final String TITLE = "title";

	private static final String SUBMENU = "submenu";
	private static final String SYMLINK_ITEM = "symlinkItem";
	private static final String BOOKMARK_ITEM = "bookmarkItem";

	private static final String TARGET = "target";

	private static final String PREFERRED_ICON_NAME = "preferredIcon";

	private static final String TARGET_ICON_NAME = "targetIcon";

	private Preferences _preferences;
	private BookmarkFolderNode _userMenuRoot;

	public MenuManager(Preferences preferences) {
		_preferences = preferences;
	}

	/**
	 * Creates a folder node within <code>nodeSet</code> below
	 * <code>parent</code>, which can be <code>null</code>.
	 *
	 * @param nodeSet
	 *            the node set where the new node is added
	 * @param parent
	 *            the new node's parent or <code>null</code>
	 * @param menuElement
	 *            the corresponding subelement containing the definition of the
	 *            menu to parse
	 * @return the newly created folder node
	 * @throws ParseException
	 *             if the XML structure is incorrect
	 * @throws OifException
	 * @throws IOException
	 */
	private BookmarkFolderNode parseSubmenu(
		NodeSet nodeSet,
		BookmarkFolderNode parent,
		Element menuElement)
	throws ParseException, OifException, IOException {
		// parse the name element, which must be the first one
		Element element = XmlUtil.getFirstElementChild(menuElement, NAME);
		// parse title
		LocalizedText label = new LocalizedText();
		// Title is required next. Element order is fixed: name, title, optional longTitle,
		// description and roles, optional preferredIcon, then children.
		element = label.parseXml(element, TITLE);
		// skip any deprecated attributes: longTitle, description, roles
		element = parseAndSkipDepricated(element);
		// parse optional preferred icon name
		List icon = new ArrayList(1);
		// The icon comes back through the list. The returned element is the icon element when one
		// exists, so the sibling step below moves past it.
		element = parsePreferredIcon(icon, element);
		String iconName = icon.size() == 0 ? null : (String)icon.get(0);
		// jump to next element
		element = XmlUtil.getNextElementSibling(element);

		// create new folder node
		BookmarkFolderNode thisNode =
			new BookmarkFolderNode(nodeSet, parent, label, iconName);
		List children = new ArrayList();
		// The name element's text is never read. Names come from MenuNode's computed unique names,
		// and a repeated one fails the whole parse.
		Set childNames = new HashSet();

		// now parse all children
		while(element != null) {
			String elementName = element.getNodeName();
			com.belbelio.cm.htmlgui.browse.node.Node node = null;
			// Symlink and bookmark items parse the same way. Saving writes both back as
			// bookmarkItem.
			if(SYMLINK_ITEM.equals(elementName)) {
				node = parseBookmarkItem(thisNode, element);
			} else if(BOOKMARK_ITEM.equals(elementName)) {
				node = parseBookmarkItem(thisNode, element);
			} else if(SUBMENU.equals(elementName)) {
				node = parseSubmenu(nodeSet, thisNode, element);
			} else {
				// Any other tag aborts the whole menu parse rather than being skipped.
				throw new ParseException(
					"Encountered unknown child '" + elementName + "' inside element '"
						+ menuElement.getNodeName() + "'.");
			}

			// now check if the child node's name has already been encountered inside
			// the same subnode
			String nodeName = node.getName();
			if(childNames.contains(nodeName)) {
				throw new ParseException(
					"The child name '" + nodeName + "' is used more than once inside element '"
						+ menuElement.getNodeName() + "'.");
			}
			childNames.add(nodeName);
			children.add(node);

			element = XmlUtil.getNextElementSibling(element);
		}

		// Children are attached only after every sibling parsed without error.
		thisNode.setChildren(children);

		return thisNode;
	}


	/**
	 * Each optional element is consumed only in the order longTitle, description, roles.
	 */
	private Element parseAndSkipDepricated(Element element) {
		element = new LocalizedText().parseXml(element, "longTitle");
		element = new LocalizedText().parseXml(element, "description");
		Element next = XmlUtil.getNextElementSibling(element);
		if(next != null && "roles".equals(next.getNodeName()))
			 element = next;
		return element;
	}


	/**
	 * Creates the user menu from the user preferences, which must have been
	 * initialized properly at the start.
	 *
	 * @param nodeSet
	 *            the node set within which all the nodes of the user menu will
	 *            be created
	 * @return the root node of the user menu to create (or of a possible
	 *         previously created user menu by a previous operation)
	 * @throws OifException
	 * @throws ParseException
	 * @throws IOException
	 */
	public BookmarkFolderNode createUserMenu(NodeSet nodeSet)
	throws OifException, ParseException, IOException {
		// Parsed only once. Later calls return the cached tree and ignore nodeSet.
		if(_userMenuRoot == null) {
			Element userMenuElement = (Element)_preferences.get(USER_MENU);
			_userMenuRoot = parseSubmenu(nodeSet, null, userMenuElement);
		}
		return _userMenuRoot;
	}

	/**
	 * Creates a node of type {@link BookmarkNode} from a bookmark or symlink
	 * item element.
	 *
	 * @param parent
	 *            the parent of the new node
	 * @param bookmarkItemElement
	 *            the XML structure to parse for creating the node
	 * @return the newly created node
	 * @throws ParseException
	 */
	private BookmarkNode parseBookmarkItem(BookmarkFolderNode parent,
			Element bookmarkItemElement) throws ParseException {
		// Both item kinds share one layout: the common header, then target, then targetIcon.
		assert SYMLINK_ITEM.equals(bookmarkItemElement.getNodeName())
				|| BOOKMARK_ITEM.equals(bookmarkItemElement.getNodeName());

		// parse the name element, which must be the first one
		Element element = XmlUtil.getFirstElementChild(bookmarkItemElement, NAME);
		// parse title
		LocalizedText shortLabel = new LocalizedText();
		element = shortLabel.parseXml(element, "title");
		// skip any deprecated attributes: longTitle, description, roles
		element = parseAndSkipDepricated(element);
		// parse optional preferred icon name
		List icon = new ArrayList(1);
		element = parsePreferredIcon(icon, element);
		String iconName = icon.size() == 0 ? null : (String)icon.get(0);

		// parse target identifier
		element = XmlUtil.getNextElementSibling(element, TARGET);
		// Target must exist and carry text. targetIcon is looked up after it, so that order is
		// required.
		String target = XmlUtil.getExistingText(element);
		// migrate CM treeview object identifiers
		target = migrateIdentifier(target);
		// parse target icon
		element = XmlUtil.getNextElementSibling(element, TARGET_ICON_NAME);
		String targetIconName = XmlUtil.getText(element);

		return new BookmarkNode(parent, iconName, target, shortLabel,
			targetIconName);
	}


	// keeps only the last part of the identifier, split at '-' and '.'
	private String migrateIdentifier(String target) {
		// Example: "ab-12.34" gives tokens ab, 12, 34 and returns "34". A value without '-' or '.'
		// is returned unchanged, so migrating twice gives the same result. Input made only of
		// delimiters yields no token and is returned as given.
		StringTokenizer tokens = new StringTokenizer(target, "-.");
		String id = target;
		while (tokens.hasMoreTokens()) {
			id = tokens.nextToken();
		}
		return id;
	}

	/**
	 * Tries to parse the preferred icon.
	 *
	 * @param iconList
	 *            the list of icon names as a list of strings; must be empty
	 *            when called on
	 * @param element
	 *            the current element inside the parsing process
	 * @return the last element being parsed for the icon in question
	 *         representing the next element inside the parsing process
	 */
	private Element parsePreferredIcon(List iconList, Element element) {
		// Used as an out-parameter. At most one name is added.
		assert iconList.isEmpty();
		if(element != null) {
			// The icon may be the current element or its next sibling. If neither matches, nothing
			// is consumed and the input is returned.
			Element iconElement = PREFERRED_ICON_NAME.equals(element.getNodeName()) ?
				element : XmlUtil.getNextElementSibling(element);
			if(iconElement != null
					&& PREFERRED_ICON_NAME.equals(iconElement.getNodeName())) {
				iconList.add(XmlUtil.getText(iconElement));
				return iconElement;
			}
		}
		return element;
	}

	/**
	 * Overwrites the user menu in the preferences with the menu created by
	 * <code>createUserMenu</code>.
	 */
	public void fixPreferences() {
		// createUserMenu must have run first, since this serializes _userMenuRoot.
		Element oldUserMenu = (Element)_preferences.get(USER_MENU);
		Document doc = oldUserMenu.getOwnerDocument();

		// Detached holder element. createSubmenuElement appends to a parent, and the new menu is
		// taken back as its first child.
		Element tmpParent = doc.createElement("tmpParent");
		createSubmenuElement(_userMenuRoot, tmpParent, doc, true);
		Element newUserMenu = XmlUtil.getFirstElementChild(tmpParent);

		_preferences.set(USER_MENU, newUserMenu);
	}

	/**
	 * Always writes the top element with the userMenu tag.
	 */
	public void createSubmenuElement(BookmarkFolderNode node, Element parent, Document doc) {
		createSubmenuElement(node, parent, doc, true);
	}

	private void createSubmenuElement(BookmarkFolderNode node, Element parent, Document doc, boolean isUserMenu) {
		// Only the top call writes userMenu. Nested folders become submenu elements.
		Element submenuElement = doc.createElement(isUserMenu ? USER_MENU : SUBMENU);
		parent.appendChild(submenuElement);

		createCommonSubelements(node, submenuElement, doc);

		List children = node.getKnownChildren();
		// A folder without known children is written with just its header elements.
		if(children != null) {
			for(Iterator i = children.iterator(); i.hasNext();) {
				MenuNode child = (MenuNode) i.next();
				if( child instanceof BookmarkFolderNode) {
					createSubmenuElement((BookmarkFolderNode)child, submenuElement, doc, false);
				} else if ( child instanceof BookmarkNode) {
					createBookmarkElement((BookmarkNode) child, submenuElement, doc);
				} else {
					// Only folders and bookmarks can be written. Any other MenuNode subclass
					// aborts serialization.
					throw new IllegalArgumentException("Unsupported node: " + child.getClass().getName());
				}
			}
		}
	}

	private void createBookmarkElement(BookmarkNode node, org.w3c.dom.Node parent, Document doc) {

		Element bookmarkElement = doc.createElement(BOOKMARK_ITEM);
		parent.appendChild(bookmarkElement);

		createCommonSubelements(node, bookmarkElement, doc);

		// Written in the same order parseBookmarkItem reads: header, target, targetIcon.
		Element targetElement = doc.createElement(TARGET);
		targetElement.appendChild(doc.createTextNode(node.getTargetIdentifier()));
		bookmarkElement.appendChild(targetElement);

		String iconName = node.getTargetIconName();
		Element iconElement = doc.createElement(TARGET_ICON_NAME);
		iconElement.appendChild(doc.createTextNode(iconName));
		bookmarkElement.appendChild(iconElement);
	}

	/**
	 * Writes name, title and the optional preferredIcon in the order parseSubmenu and
	 * parseBookmarkItem expect.
	 */
	private void createCommonSubelements(MenuNode node, org.w3c.dom.Node parent, Document doc) {
		Element nameElement = doc.createElement(NAME);
		nameElement.appendChild(doc.createTextNode(node.getName()));
		parent.appendChild(nameElement);

		((LocalizedText)node.getLabel(false)).buildXml(parent, TITLE);

		createPreferredIconElement(node, parent, doc);
	}

	private void createPreferredIconElement(MenuNode node, org.w3c.dom.Node parent, Document doc) {
		String preferredIconName = node.getPreferredIconName();
		if(preferredIconName != null) {
			Element element = doc.createElement(PREFERRED_ICON_NAME);
			element.appendChild(doc.createTextNode(preferredIconName));
			parent.appendChild(element);
		}
	}
}
