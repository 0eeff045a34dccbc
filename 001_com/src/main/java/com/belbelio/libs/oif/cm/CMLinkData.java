package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

import java.util.HashMap;
import java.util.Map;

/**
 * A link as an entry of a link list or of the links of a body: its destination (an external
 * URL or an object path or id, with query and anchor), title and target frame, and the handle of
 * the stored link.
 */
public class CMLinkData {

	private CMObjectManager _manager;
	private String _linkId;
	private String _title;
	private String _destination;
	private String _anchor;
	private String _target;

	/**
	 * Creates link data that belongs to no stored link yet.
	 */
	CMLinkData() {
	}

	/**
	 * Creates the link data from the fields of a stored link (<code>id</code>,
	 * <code>title</code>, <code>destination</code> with its anchor, <code>target</code>).
	 */
	CMLinkData(CMObjectManager manager, Map fields) {
		_manager = manager;
		_linkId = CMFieldValues.string(fields, "id");
		_title = CMFieldValues.string(fields, "title");
		_target = CMFieldValues.string(fields, "target");
		String destination = CMFieldValues.string(fields, "destination");
		if (destination != null) {
			PseudoUri uri = new PseudoUri(destination);
			_destination = uri.getValueWithoutFragment();
			_anchor = uri.getFragment();
		}
	}

	/**
	 * Returns the handle of the stored link, or null if there is none.
	 */
	public CMLinkHandle getLinkHandle() throws OifException {
		return _linkId == null ? null : _manager.getLinkHandle(_linkId);
	}

	/**
	 * Returns the stored link, or null if there is none.
	 */
	public CMLink fetchLink() throws OifException {
		CMLinkHandle handle = getLinkHandle();
		return handle == null ? null : handle.fetchLink();
	}

	/**
	 * Returns the destination with its anchor, or null if there is none.
	 */
	public PseudoUri getUri() throws OifException {
		return createUri();
	}

	/**
	 * Returns the title, or null.
	 */
	public String getTitle() throws OifException {
		return _title;
	}

	/**
	 * Tells whether the link was removed from its list: never for a stored link.
	 */
	public boolean isDeleted() {
		return false;
	}

	/**
	 * Returns the destination with its anchor, or null if there is none.
	 */
	PseudoUri createUri() {
		if (_destination == null || _destination.length() == 0) {
			return null;
		}
		return new PseudoUri(_anchor == null || _anchor.length() == 0 ? _destination
				: _destination + "#" + _anchor);
	}

	/**
	 * Returns the fields of the link as they are sent in a link list.
	 */
	Map toWire() {
		Map fields = new HashMap();
		if (_linkId != null) {
			fields.put("id", _linkId);
		}
		PseudoUri uri = createUri();
		fields.put("title", _title);
		fields.put("destination", uri == null ? null : uri.getValue());
		fields.put("target", _target);
		return fields;
	}

	/**
	 * Copies the stored link and the values of another link data.
	 *
	 * @param withLink whether the stored link is copied as well (else the copy is new)
	 */
	void copyFrom(CMLinkData other, boolean withLink) {
		_manager = other._manager;
		_linkId = withLink ? other._linkId : null;
		_title = other._title;
		_destination = other._destination;
		_anchor = other._anchor;
		_target = other._target;
	}

	/**
	 * Returns the id of the stored link, or null.
	 */
	String linkId() {
		return _linkId;
	}

	/**
	 * Returns the manager, or null for new link data.
	 */
	CMObjectManager manager() {
		return _manager;
	}

	String title() {
		return _title;
	}

	void title(String title) {
		_title = title;
	}

	String destination() {
		return _destination;
	}

	void destination(String destination) {
		_destination = destination;
	}

	String anchor() {
		return _anchor;
	}

	void anchor(String anchor) {
		_anchor = anchor;
	}

	String target() {
		return _target;
	}

	void target(String target) {
		_target = target;
	}
}
