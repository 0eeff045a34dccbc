package com.belbelio.libs.oif.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A search for entities of one kind (e.g. <code>obj</code>): an ordered list of conditions
 * ({@link QueryFragment}), all of which must hold. The fields and operators come from a
 * {@link SearchRegistry}.
 */
public class GenericQuery {

	private final SearchRegistry _registry;
	private final String _entityName;
	private final List _fragments = new ArrayList();
	private RelativeDateValueContainer _dynamicValues;

	/**
	 * Creates an empty query.
	 *
	 * @param entityName the kind of entity searched, e.g. <code>obj</code>
	 */
	public GenericQuery(SearchRegistry registry, String entityName) {
		_registry = registry;
		_entityName = entityName;
	}

	/**
	 * Returns the kind of entity searched.
	 */
	public String getEntityName() {
		return _entityName;
	}

	/**
	 * Adds a condition without a value.
	 *
	 * @param index the position, or -1 to append it
	 * @param fieldName the id of the field
	 * @param operatorId the id of the operator
	 * @return the condition
	 * @throws IllegalArgumentException if the registry has no such field or operator
	 */
	public QueryFragment addFragment(int index, String fieldName, String operatorId) {
		QueryFragment fragment = createFragment(fieldName, operatorId);
		_fragments.add(index == -1 ? _fragments.size() : index, fragment);
		return fragment;
	}

	/**
	 * Replaces the condition at a position by a new one without a value.
	 *
	 * @return the new condition
	 * @throws IllegalArgumentException if the registry has no such field or operator
	 */
	public QueryFragment replaceFragment(int index, String fieldName, String operatorId) {
		QueryFragment fragment = createFragment(fieldName, operatorId);
		_fragments.set(index, fragment);
		return fragment;
	}

	/**
	 * Removes the condition at a position.
	 */
	public void removeFragment(int index) {
		_fragments.remove(index);
	}

	/**
	 * Returns the condition at a position.
	 */
	public QueryFragment getFragment(int index) {
		return (QueryFragment) _fragments.get(index);
	}

	/**
	 * Returns the number of conditions.
	 */
	public int size() {
		return _fragments.size();
	}

	/**
	 * Tells whether the query has no conditions.
	 */
	public boolean isEmpty() {
		return _fragments.isEmpty();
	}

	/**
	 * Tells whether the query has conditions and each of them has a value.
	 */
	public boolean isSet() {
		for (Iterator i = _fragments.iterator(); i.hasNext();) {
			if (!((QueryFragment) i.next()).isSet()) {
				return false;
			}
		}
		return !_fragments.isEmpty();
	}

	/**
	 * Returns the fields of the registry that are valid for this query ({@link AbstractField}).
	 */
	public List getValidFields() {
		List fields = new ArrayList();
		for (Iterator i = _registry.getFields().iterator(); i.hasNext();) {
			AbstractField field = (AbstractField) i.next();
			if (field.isValidFor(getSearchContext())) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Returns the operators of the registry that apply to the field in this query
	 * ({@link Operator}).
	 */
	public List getAvailableOperatorsFor(AbstractField field) {
		List operators = new ArrayList();
		for (Iterator i = _registry.getOperators().iterator(); i.hasNext();) {
			Operator operator = (Operator) i.next();
			if (operator.isAvailableFor(field, getSearchContext())) {
				operators.add(operator);
			}
		}
		return operators;
	}

	/**
	 * Sets the container that turns relative dates into dates, in the user's time zone. Without
	 * one, the default time zone and locale are used.
	 */
	public void setDynamicValues(RelativeDateValueContainer dynamicValues) {
		_dynamicValues = dynamicValues;
	}

	/**
	 * Returns the conditions of the query as the CM takes them in a where: for each condition
	 * with a value, field id and operator id joined by a dot (with ".2", ".3", ... for repeated
	 * pairs, as a repeated name would be an alternative) to its value; several values of one
	 * condition as a List (any of them), a date or relative date as a Date.
	 */
	public Map getConditions() {
		Map conditions = new LinkedHashMap();
		for (Iterator i = _fragments.iterator(); i.hasNext();) {
			QueryFragment fragment = (QueryFragment) i.next();
			if (!fragment.isSet()) {
				continue;
			}
			String name = fragment.getField().getId() + "." + fragment.getOperator().getId();
			String unique = name;
			for (int n = 2; conditions.containsKey(unique); n++) {
				unique = name + "." + n;
			}
			Object value = fragment.getValue();
			if (fragment.getOperator().isRelativeDate()) {
				RelativeDateValueContainer dynamicValues = _dynamicValues != null ? _dynamicValues
						: new RelativeDateValueContainer(Calendar.getInstance());
				value = dynamicValues.getDate((String) value);
			} else if (value instanceof String[]) {
				value = Arrays.asList((String[]) value);
			}
			conditions.put(unique, value);
		}
		return conditions;
	}

	/**
	 * Returns the entity that fields and operators must be valid for: the searched one, or null
	 * for the full-text search.
	 */
	String getSearchContext() {
		return _entityName;
	}

	private QueryFragment createFragment(String fieldName, String operatorId) {
		AbstractField field = _registry.getField(fieldName);
		Operator operator = _registry.getOperator(operatorId);
		if (field == null || operator == null) {
			throw new IllegalArgumentException("Unknown field " + fieldName + " or operator " + operatorId);
		}
		return new QueryFragment(field, operator);
	}
}
