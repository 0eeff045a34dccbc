package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * The handle of one content (the working, released or an archived version) of a CM object, by
 * id. It loads the content on demand and keeps it.
 */
public class CMContentHandle extends CMHandle {

	private final CMObjectManager _manager;
	private CMDetailedContent _content;

	/**
	 * Creates the handle of the content with the given id.
	 */
	CMContentHandle(CMObjectManager manager, String id) {
		super(id);
		_manager = manager;
	}

	/**
	 * Returns the id of the content.
	 */
	public String getContentId() {
		return getIdentifier();
	}

	/**
	 * Fetches the content.
	 */
	public Object fetchNpsObject() throws OifException {
		return fetchContent();
	}

	/**
	 * Returns the content.
	 *
	 * @throws ContentDoesNotExistException if the content does not exist (any more)
	 */
	public CMContent fetchContent() throws OifException {
		return fetchDetailedContent();
	}

	/**
	 * Returns the content with its attribute values, text links and anchors.
	 *
	 * @throws ContentDoesNotExistException if the content does not exist (any more)
	 */
	public CMDetailedContent fetchDetailedContent() throws OifException {
		synchronized (this) {
			if (_content != null) {
				return _content;
			}
		}
		CMDetailedContent content = new CMDetailedContent(_manager, this,
				_manager.loadContentFields(getContentId()));
		setContent(content);
		return content;
	}

	/**
	 * Returns a freshly loaded copy of the content whose fields and attribute values may be
	 * changed and stored.
	 */
	public CMModifiableContent createModifiableContent() throws OifException {
		return new CMModifiableContent(_manager, this, _manager.loadContentFields(getContentId()));
	}

	/**
	 * Returns the sort order of the children of the publication this content belongs to.
	 */
	public CMContentSortOrder fetchSortOrder() throws OifException {
		return new CMContentSortOrder(_manager, getContentId(),
				_manager.loadSortOrderFields(getContentId()));
	}

	/**
	 * Returns the body of the content as HTML whose links lead to the given pages.
	 */
	public String fetchHtmlSource(CMHtmlSourceParameters parameters) throws OifException {
		return _manager.fetchHtmlSource(getContentId(), parameters);
	}

	/**
	 * Keeps a loaded content.
	 */
	synchronized void setContent(CMDetailedContent content) {
		_content = content;
	}

	/**
	 * Tells whether the content is kept.
	 */
	synchronized boolean hasContent() {
		return _content != null;
	}

	/**
	 * Forgets the kept content.
	 */
	synchronized void forgetData() {
		_content = null;
	}
}
