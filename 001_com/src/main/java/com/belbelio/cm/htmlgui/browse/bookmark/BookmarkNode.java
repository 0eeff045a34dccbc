/*
 * Leaf of the bookmark tree that points at a content object through a CMObjectHandle.
 * parseBookmark reads a bookmark element, resolves the target id through the session's object
 * manager and builds the node. buildXml writes the element back with the object id as the target
 * text. Icon, status icon, rendering class and clipped path are derived by fetching the target's
 * mini object, and each returns a fallback value instead of failing when that fetch throws an
 * OifException.
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BookmarkNode extends MenuNode implements ObjectHandler {

	static final String BOOKMARK_ITEM = "bookmarkItem";
	private static final String TARGET = "target";
	
	public static BookmarkNode parseBookmark(BookmarkFolderNode parent, Element bookmarkElement) throws ParseException {
		// The layout mirrors a folder: name, title elements, skipped legacy elements, then a
		// required target element.
		Element element = XmlUtil.getFirstElementChild(bookmarkElement, "name");
		LocalizedText shortLabel = new LocalizedText();
		element = shortLabel.parseXml(element, "title");
		element = parseAndSkipDepricated(element);
		element = XmlUtil.getNextElementSibling(element, TARGET);
		String targetId = XmlUtil.getExistingText(element);
		// Only the last token after splitting on '.', '-' and '~' is kept as the object id. For
		// example, the target text "a.b-c" resolves to "c".
		StringTokenizer tokens = new StringTokenizer(targetId, ".-~");
		while (tokens.hasMoreTokens()) {
			targetId = tokens.nextToken();
		}
		CMObjectHandle target = SessionData.getInstance().getUserInfo().getObjectManager().getObjectHandle(targetId);
		return new BookmarkNode(parent, target, shortLabel);
	}

	private final CMObjectHandle _target;
	private String _targetIconName;
	
	public BookmarkNode(BookmarkFolderNode parent, CMObjectHandle target, LocalizedText label) {
		super(parent, label);
		_target = target;
		_targetIconName = null;
	}

	public boolean isValid() {
		try {
			// A missing object makes the bookmark invalid, which hides it through
			// BookmarkEntry.isVisible. Any other backend failure still counts as valid.
			_target.fetchMiniObject(true);
			return true;
		} catch (ObjectDoesNotExistException e) {
			return false;
		} catch (OifException e) {
			return true;
		}
	}

	public String getIconName(boolean extended) {
		// The first successfully computed name is cached and returned on later calls, whatever
		// extended flag they pass. A failed fetch returns null without caching, so the fetch is
		// tried again on the next call.
		if (_targetIconName == null) {
			try {
				_targetIconName = ObjectNode.getIconName(getObjectHandle().fetchMiniObject(true).getType(), extended);
			} catch (OifException e) {
				return null;
			}
		}
		return _targetIconName;
	}

	public String getStatusIconName() {
		try {
			getObjectHandle().fetchMiniObject(true);
			return null;
		} catch (OifException e) {
			// Any failure to fetch the target marks the bookmark with this status icon.
			return "incompletePrefix.png";
		}
	}
	
	public String getRenderingClass(ViewConfig viewConfig) {
		try {
			return ObjectNode.getRenderingClass(getObjectHandle().fetchMiniObject(true), viewConfig);
		} catch (OifException e) {
			return null;
		}
	}

	public CMObjectHandle getObjectHandle() {
		return _target;
	}

	public Object getPropertyValue(ColumnSpecification property, List locales, ViewConfig viewConfig) {
		// Compared by identity, so only the shared PATH_CLIPPED constant takes this branch.
		if (ColumnSpecification.PATH_CLIPPED == property) {
			Comparable path = null;
			try {
				CMObjectHandle objectHandle = getObjectHandle();
				CMMicroObject obj = objectHandle.fetchMiniObject(true);
				path = obj.getPath();
			} catch (OifException e) {
			}
			return path;
		} else {
			return super.getPropertyValue(property, locales, viewConfig);
		}
	}

	MenuNode importSubtreeIntoUserMenu(BookmarkFolderNode parent) {
		// Copies the target handle and the title-form label into a new node beneath the given
		// folder.
		return new BookmarkNode(parent, _target, (LocalizedText)getLabel(true, ViewConfig.getCurrentViewConfig()));
	}

	public String getTargetIconName() {
		// Null until getIconName has succeeded once.
		return _targetIconName;
	}

	public synchronized String toString() {
		// Includes the identity hash, so two nodes with the same target and label still print
		// differently. The label is read for a null locale.
		return getClass().getName()+System.identityHashCode(this)+"(id="+getIdentifier()+", title="+getLabel(true, ViewConfig.getCurrentViewConfig()).get((Locale)null)+", target="+_target+")";
	}

	public static BookmarkNode makeBookmark(BookmarkFolderNode parent, ObjectNode target, LocalizedText label) {
		// Stores the target's handle, not the ObjectNode itself.
		return new BookmarkNode(parent, target.getObjectHandle(), label);
	}

	protected List createChildren() {
		throw new UnsupportedOperationException("Leaf must not create children!");
	}

	public boolean isFolder() {
		return false;
	}

	protected void buildXml(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element bookmarkElement = doc.createElement(BOOKMARK_ITEM);
		parent.appendChild(bookmarkElement);
		
		createCommonSubelements(bookmarkElement, doc);
		
		Element targetElement = doc.createElement(TARGET);
		// Written as the plain object id, which parseBookmark reads back from the same target
		// element.
		targetElement.appendChild(doc.createTextNode(_target.getObjectId()));
		bookmarkElement.appendChild(targetElement);
	}

}
