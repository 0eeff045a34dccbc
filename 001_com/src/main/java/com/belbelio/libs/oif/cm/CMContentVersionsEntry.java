package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Comparator;
import java.util.Date;

/**
 * One version of the content of an object: the edited, the released or an archived content.
 */
public class CMContentVersionsEntry {

	private final String _contentId;
	private final String _contentStatus;
	private final String _contentTitle;
	private final Date _lastChangedDate;
	private final XMLAPICalendar _validUntilDate;
	private final CMObjectType _type;

	/**
	 * Creates the entry; validUntilDate may be null.
	 */
	CMContentVersionsEntry(String contentId, String contentStatus, String contentTitle,
			Date lastChangedDate, XMLAPICalendar validUntilDate, CMObjectType type) {
		_contentId = contentId;
		_contentStatus = contentStatus;
		_contentTitle = contentTitle;
		_lastChangedDate = lastChangedDate;
		_validUntilDate = validUntilDate;
		_type = type;
	}

	/**
	 * Returns the id of the content.
	 */
	public String getContentId() {
		return _contentId;
	}

	/**
	 * Returns the state of the content, e.g. <code>edited</code>, <code>released</code> or
	 * <code>archived</code>.
	 */
	public String getContentStatus() {
		return _contentStatus;
	}

	/**
	 * Returns the title of the content.
	 */
	public String getContentTitle() {
		return _contentTitle;
	}

	/**
	 * Returns when the content was last changed.
	 */
	public Date getLastChangedDate() {
		return _lastChangedDate;
	}

	/**
	 * Returns the end of the content's validity, or null if it has none.
	 */
	public XMLAPICalendar getValidUntilDate() {
		return _validUntilDate;
	}

	/**
	 * Returns the type of the object.
	 */
	public CMObjectType getType() {
		return _type;
	}

	/**
	 * Orders entries; mode 0, the only one, orders them by the time of their last change, the
	 * oldest first.
	 */
	public static class CMContentVersionsEntryComparator implements Comparator {

		/**
		 * Creates the comparator for the given mode; only mode 0 exists.
		 */
		public CMContentVersionsEntryComparator(int mode) {
			if (mode != 0) {
				throw new IllegalArgumentException("Unknown mode " + mode);
			}
		}

		/**
		 * Compares the times of the last change of two entries.
		 */
		public int compare(Object o1, Object o2) {
			return ((CMContentVersionsEntry) o1)._lastChangedDate.compareTo(
					((CMContentVersionsEntry) o2)._lastChangedDate);
		}
	}
}
