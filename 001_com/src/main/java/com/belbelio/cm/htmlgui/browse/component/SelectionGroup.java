package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a list of selection items, optionally with a title.
 */
public class SelectionGroup {

	private final String _name;
	private final LocalizedString _title;
	private List _items;


	/**
	 * @param name must not be null.
	 * @param title must not be null.
	 * @param items must not be null.
	 */
	public SelectionGroup(String name, LocalizedString title, List items) {
		Util.checkName(name);
		assert title != null;
		assert items != null;
		_name = name;
		_title = title;
		_items = Collections.unmodifiableList(items);
		Iterator i = items.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (!(o instanceof SelectionItem)) {
				throw new IllegalArgumentException("Items list contains object '"
						+ o + "' of type '" + o.getClass().getName()
						+ "' that is not a SelectionItems.");
			}
		}
	}


	String getName() {
		return _name;
	}


	LocalizedString getTitle() {
		return _title;
	}


	List getItems() {
		return _items;
	}
}
