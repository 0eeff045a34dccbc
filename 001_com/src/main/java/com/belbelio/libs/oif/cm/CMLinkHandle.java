package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of a link in a content (in a link list or in the body), by id. It loads the link
 * on demand and keeps it.
 */
public class CMLinkHandle extends CMHandle {

	private final CMObjectManager _manager;
	private CMLink _link;

	/**
	 * Creates the handle of the link with the given id.
	 */
	CMLinkHandle(CMObjectManager manager, String id) {
		super(id);
		_manager = manager;
	}

	/**
	 * Returns the id of the link.
	 */
	public String getLinkId() {
		return getIdentifier();
	}

	/**
	 * Fetches the link.
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchLink();
	}

	/**
	 * Returns the link.
	 *
	 * @throws LinkDoesNotExistException if the link does not exist (any more)
	 */
	public CMLink fetchLink() throws OifException {
		synchronized (this) {
			if (_link != null) {
				return _link;
			}
		}
		CMLink link = _manager.loadLink(getLinkId());
		setLink(link);
		return link;
	}

	/**
	 * Returns the manager that made the handle.
	 */
	CMObjectManager getManager() {
		return _manager;
	}

	/**
	 * Keeps a loaded link, or forgets it with null.
	 */
	synchronized void setLink(CMLink link) {
		_link = link;
	}

	/**
	 * Tells whether the link is kept.
	 */
	synchronized boolean hasLink() {
		return _link != null;
	}
}
