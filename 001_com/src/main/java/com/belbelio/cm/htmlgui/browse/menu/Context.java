package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.cm.htmlgui.browse.bookmark.EditBookmarksPage;
import com.belbelio.cm.htmlgui.browse.component.select.SelectPage;
import com.belbelio.cm.htmlgui.browse.search.SearchPage;
import com.belbelio.libs.page.Page;

import java.util.Set;

public class Context {

	public static final char SUBCONTEXT_SEPARATOR = '.';
	public static final String CONTEXT_WILDCARD = "*";

	public static final String OBJECT = "object";
	public static final String BOOKMARK = "bookmark";
	public static final String SELECT = "select";
	public static final String SEARCH = "search";

	private final String _mainContextName;
	private final String _subContextName;

	/**
	 * Derived from the page type. SelectPage and SearchPage set a sub context, EditBookmarksPage
	 * selects "bookmark", and everything else is "object"; a SearchPage prints as "search.object".
	 */
	Context(Page page) {
		if (page instanceof SelectPage) {
			_subContextName = SELECT;
		} else if (page instanceof SearchPage) {
			_subContextName = SEARCH;
		} else {
			_subContextName = null;
		}

		if (page instanceof EditBookmarksPage) {
			_mainContextName = BOOKMARK;
		} else {
			_mainContextName = OBJECT;
		}
	}

	/**
	 * A null or empty set matches everywhere. "object" or "*" match only pages without a sub
	 * context, and "*.object" matches any object page. A search page also matches "search.*" or
	 * "search.object".
	 */
	public boolean isContext(Set contexts) {

		// empty contexts set is supposed to be top level context, allowing everything
		if ((contexts == null) || contexts.isEmpty()) {
			return true;
		}

		// regard Main context, if no sub context is set, and contexts contains main context or wildcard
		if ((_subContextName == null) && (contexts.contains(_mainContextName) || contexts.contains(CONTEXT_WILDCARD))) {
			return true;
		}

		// regard Main context, if contains wildcard main context
		if (contexts.contains(CONTEXT_WILDCARD + SUBCONTEXT_SEPARATOR + _mainContextName)) {
			return true;
		}

		// regard subcontext, if contexts contains subcontext wildcard
		if (contexts.contains(_subContextName + SUBCONTEXT_SEPARATOR + CONTEXT_WILDCARD)) {
			return true;
		}

		// regard subcontext, if contexts contains fully qualified name (subcontext.context)
		if (contexts.contains(_subContextName + SUBCONTEXT_SEPARATOR + _mainContextName)) {
			return true;
		}

		return false;
	}

	public String toString() {
		return ((_subContextName != null) ? _subContextName + SUBCONTEXT_SEPARATOR : "") +
			_mainContextName;
	}
}
