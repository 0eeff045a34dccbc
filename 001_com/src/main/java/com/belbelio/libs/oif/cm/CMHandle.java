package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * Base of all handles: a cheap reference to one entity of the CM (an object, a content, a link,
 * an object class, a user, ...) by its identifier. A handle is made and cached by a manager and
 * fetches the entity's data on demand. Two handles are equal if they are of the same class and
 * have the same identifier, so handles may be kept in sets and used as map keys.
 */
public abstract class CMHandle {

	private final String _identifier;

	/**
	 * Creates the handle of the entity with the given identifier (id, name or login).
	 */
	protected CMHandle(String identifier) {
		_identifier = identifier;
	}

	/**
	 * Returns the identifier of the entity: its id, name or login.
	 */
	public String getIdentifier() {
		return _identifier;
	}

	/**
	 * Fetches the entity this handle stands for.
	 *
	 * @return the entity's record, e.g. the object of an object handle
	 * @throws com.belbelio.libs.oif.DoesNotExistException if the entity does not exist (any more)
	 */
	public abstract Object fetchNpsObject() throws OifException;

	/**
	 * Tells whether the other handle is of the same class and has the same identifier.
	 */
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& (_identifier == null ? ((CMHandle) other)._identifier == null
						: _identifier.equals(((CMHandle) other)._identifier));
	}

	/**
	 * Returns the hash code of the identifier.
	 */
	public int hashCode() {
		return _identifier == null ? 0 : _identifier.hashCode();
	}

	/**
	 * Returns the class name and the identifier.
	 */
	public String toString() {
		return getClass().getName() + "[" + _identifier + "]";
	}
}
