/*
 * Describes one column of a node table: its property key, a localized title looked up by that key,
 * how over-long values are shortened, and how its sort criteria are built. The two factory methods
 * give comparable, full-width columns without shortening; createTextColumnSpec adds collator
 * sorting and createColumnSpec does not. ShorteningStrategy has exactly three instances, which
 * getShortenedValue compares by identity.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.node.NodePropertyValues;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.util.StringUtils;

/**
 * Abstraction for the column types and/or their sorting criteria.
 */
public class ColumnSpecification {
	/**
	 * PATH and PATH_CLIPPED share the key "node-path" and differ only in middle shortening to 37
	 * characters; TITLE_CLIPPED shortens "node-title" at the end to 37 and sorts with the
	 * collator.
	 */
	public static final ColumnSpecification
	COMMENT = createTextColumnSpec("node-comment"),
	EDITOR = createTextColumnSpec("node-editor"),
	EMAIL = createTextColumnSpec("node-email"),
	ICON = createColumnSpec("node-icon"),
	LAST_MODIFIED = new ColumnSpecification(
			"node-modified",
			ShorteningStrategy.NONE,
			false, 0,
			/* path */false,
			/* comparable */true,
			/* prefers prepended title */true, /* prefers full width */
			false),
	LONG_LABEL = createTextColumnSpec("node-long-label"),
	NAME = createTextColumnSpec("node-name"),
	OWNER = createTextColumnSpec("node-owner"),
	PATH = new ColumnSpecification("node-path", ShorteningStrategy.NONE, false, 0, true, true, false, true),
	PATH_CLIPPED = new ColumnSpecification("node-path", ShorteningStrategy.MIDDLE, false, 37, true, true, false, true),
	SHORT_LABEL = createTextColumnSpec("node-short-label"),
	TITLE = createTextColumnSpec("node-title"),
	TITLE_CLIPPED = new ColumnSpecification(
			"node-title",
			ShorteningStrategy.END,
			true, 37,
			/* path */false,
			/* comparable */true,
			/* prefers prepended title */false,
			/* prefers full width */true),
	TYPE = createColumnSpec("node-type"),
	VALID_FROM = createColumnSpec("node-valid-from"),
	VALID_UNTIL = new ColumnSpecification(
			"node-valid-until",
			ShorteningStrategy.NONE,
			false, 0,
			false,
			true,
			/*prefers prepended title*/true,
			/*prefers full width*/true);

	/**
	 * Creates a new instance with collator sorting enabled, using the given
	 * key for its title.
	 */
	public static ColumnSpecification createTextColumnSpec(String keyPrefix) {
		return new ColumnSpecification(keyPrefix, true);
	}

	public static ColumnSpecification createColumnSpec(String columnType) {
		return new ColumnSpecification(columnType, false);
	}

	/**
	 * Private constructor to be used only by {@link #createTextColumnSpec(String)} and
	 * {@link #createColumnSpec(String)}.
	 */
	private ColumnSpecification(String columnType, boolean wantsCollateSort) {
		// Defaults: no shortening, max length 0, not a path, comparable, no prepended title, full
		// width.
		this(
				columnType,
				ShorteningStrategy.NONE, wantsCollateSort, 0,
				false,
				true,
				/* prefers prepended title */false,
				/* prefers full width */true);
	}

	public ColumnSpecification(
			String columnType,
			ShorteningStrategy shorteningStrategy,
			boolean wantsCollationSorting,
			int maxLength,
			boolean isPath,
			boolean isComparabel,
			boolean prefersTitleInline, boolean prefersFullWidth) {
		_key = columnType;
		// The column key itself is the message key in the localizer bundle, so keys shared by two
		// constants share one title.
		_title = new LocalizedMessage(
				_key, "com.belbelio.cm.htmlgui.browse.localizer");
		_prefersPrependedTitle = prefersTitleInline;
		_prefersFullWidth = prefersFullWidth;
		_shorteningStrategy = shorteningStrategy;
		_wantsCollateSorting = wantsCollationSorting;
		_maxLength = maxLength;
		_isPath = isPath;
		_isComparable = isComparabel;
	}

	public String getKey() {
		return _key;
	}

	public boolean isComparable() {
		return _isComparable;
	}

	public LocalizedString getTitle() {
		return _title;
	}

	public boolean prefersValueWithPrependedTitle() {
		return _prefersPrependedTitle;
	}

	public String getShortenedValue(String value) {
		// _maxLength is read only for MIDDLE and END; with NONE the value is returned as is, so
		// the 0 stored by most constants never applies.
		if (_shorteningStrategy == ShorteningStrategy.MIDDLE) {
			return StringUtils.getStringShortenedInTheMiddle(value , _maxLength);
		} else if (_shorteningStrategy == ShorteningStrategy.END) {
			return StringUtils.getStringShortenedAtTheEnd(value , _maxLength);
		}
		return value;
	}

	public boolean isPath() {
		return _isPath;
	}

	public String toString() {
		return "NodeProperty[" + _key + "]";
	}

	public static class ShorteningStrategy {
		/**
		 * The private constructor limits strategies to these three objects, which is why identity
		 * comparison in getShortenedValue is enough.
		 */
		public static final ShorteningStrategy
		NONE = new ShorteningStrategy("none"),
		MIDDLE = new ShorteningStrategy("middle"),
		END = new ShorteningStrategy("end");

		private String _name;

		private ShorteningStrategy(String name) {
			_name = name;
		}

		public String toString() {
			return "shortening strategy: " + _name;
		}
	}

	/** Returns a sort criterion for this column, using the collator if wanted */
	public NodePropertyValues.SortCriteria createSortCriterion(boolean ascending) {
		// Delegates with null as the secondary criteria, so no follow-up criterion is chained.
		return createSortCriteria(ascending, null);
	}

	/**
	 * Returns a sort criterion for this column, using the collator if wanted,
	 * followed by the given secondary criteria
	 */
	public NodePropertyValues.SortCriteria createSortCriteria(
			boolean ascending, NodePropertyValues.SortCriteria criteria
	){
		// Columns built with collation sorting get a CollateSortCriteria and all others a plain
		// SortCriteria; both chain the given criteria after their own key.
		if (_wantsCollateSorting) {
			return new NodePropertyValues.CollateSortCriteria(
					getKey(), ascending, criteria);
		}
		return new NodePropertyValues.SortCriteria(getKey(), ascending, criteria);
	}

	public boolean prefersFullWidth() {
		return _prefersFullWidth;
	}

	private final boolean _prefersFullWidth;
	private final LocalizedString _title;
	private final boolean _prefersPrependedTitle;
	private final String _key;
	/**
	 * Not declared final, but only the constructor assigns these fields.
	 */
	private ShorteningStrategy _shorteningStrategy;
	private int _maxLength;
	private boolean _isPath;
	private boolean _isComparable;
	private boolean _wantsCollateSorting;
}
