package com.belbelio.libs.oif.search;

/**
 * A search for objects through the full-text search of the CM: its fields are those of the
 * registry that are valid for the full-text search, including the attributes registered as
 * searchable there.
 */
public class SESObjectQuery extends GenericQuery {

	/**
	 * Creates an empty query for objects.
	 */
	public SESObjectQuery(SearchRegistry registry) {
		super(registry, "obj");
	}

	/**
	 * Returns null: fields and operators must be valid for the full-text search.
	 */
	String getSearchContext() {
		return null;
	}
}
