package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A searchable field of the {@link SearchRegistry}: what a condition of a query tests, e.g. the
 * title or the last change. A field has a type (<code>string</code>, <code>date</code>,
 * <code>enum</code>, <code>multienum</code>, <code>fulltext</code>) that decides which operators
 * apply to it; an enumerated field has values. A field is valid for the entities it names (e.g.
 * <code>obj</code>) and, if marked so, for the full-text search (entity null). Fields are equal
 * if their ids are.
 */
public class AbstractField {

	private final String _id;
	private final LocalizedString _title;
	private final String _type;
	private final Set _entities;
	private final boolean _fullText;
	private final Map _values;

	/**
	 * Creates the field.
	 *
	 * @param entities the names of the entities the field is valid for
	 * @param fullText whether the field is valid for the full-text search
	 * @param values value to title (LocalizedString) of an enumerated field, or null
	 */
	AbstractField(String id, LocalizedString title, String type, Collection entities, boolean fullText,
			Map values) {
		_id = id;
		_title = title;
		_type = type;
		_entities = new HashSet(entities);
		_fullText = fullText;
		_values = values;
	}

	/**
	 * Returns the id, which names the field in conditions.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns the title.
	 */
	public LocalizedString getTitle() {
		return _title;
	}

	/**
	 * Tells whether the field is valid for searches of the given entity.
	 *
	 * @param entityName e.g. <code>obj</code>, or null for the full-text search
	 */
	public boolean isValidFor(String entityName) {
		return entityName == null ? _fullText : _entities.contains(entityName);
	}

	/**
	 * Returns the type.
	 */
	String getType() {
		return _type;
	}

	/**
	 * Returns value to title of an enumerated field, or null.
	 */
	Map getValues() {
		return _values;
	}

	/**
	 * Tells whether the other object is a field with the same id.
	 */
	public boolean equals(Object other) {
		return other instanceof AbstractField && _id.equals(((AbstractField) other)._id);
	}

	/**
	 * Returns the hash code of the id.
	 */
	public int hashCode() {
		return _id.hashCode();
	}
}
