package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

/**
 * Link data that an edit field or dialog changes: the destination (an external URL, if
 * supported, or an object path or id, with an optional query), the anchor and target frame (if
 * supported) and the title. New link data belongs to no stored link; link data may be marked as
 * deleted from its list.
 */
public class CMModifableLinkData extends CMLinkData {

	private boolean _supportsExternal;
	private boolean _supportsAnchorAndFrame;
	private boolean _deleted;

	/**
	 * Creates new, empty link data.
	 *
	 * @param supportsExternal whether the destination may be an external URL
	 * @param supportsAnchorAndFrame whether the link has an anchor and a target frame
	 * @param supportsTitle whether the link has a title of its own; the title is kept either way
	 */
	public CMModifableLinkData(boolean supportsExternal, boolean supportsAnchorAndFrame,
			boolean supportsTitle) {
		_supportsExternal = supportsExternal;
		_supportsAnchorAndFrame = supportsAnchorAndFrame;
	}

	/**
	 * Creates link data to change a stored link; the link is loaded now.
	 */
	public CMModifableLinkData(CMLinkHandle handle) throws OifException {
		super(handle.getManager(), handle.fetchLink().getFields());
		_supportsExternal = true;
		_supportsAnchorAndFrame = true;
	}

	/**
	 * Returns a copy of link data, of the same stored link.
	 */
	public static CMModifableLinkData copy(CMLinkData data) {
		CMModifableLinkData copy = new CMModifiableLinkData(true, true, true);
		copy.copyFrom(data, true);
		if (data instanceof CMModifableLinkData) {
			CMModifableLinkData modifiable = (CMModifableLinkData) data;
			copy._supportsExternal = modifiable._supportsExternal;
			copy._supportsAnchorAndFrame = modifiable._supportsAnchorAndFrame;
			copy._deleted = modifiable._deleted;
		}
		return copy;
	}

	/**
	 * Returns new link data with the values of the given one, for a new entry of a list.
	 */
	public static CMModifableLinkData create(CMModifableLinkData data) {
		CMModifableLinkData copy = new CMModifiableLinkData(data._supportsExternal,
				data._supportsAnchorAndFrame, true);
		copy.copyFrom(data, false);
		return copy;
	}

	/**
	 * Returns the stored link, or null if the link data is new or the link cannot be loaded.
	 */
	public CMLink fetchLink() {
		try {
			return super.fetchLink();
		} catch (OifException e) {
			return null;
		}
	}

	/**
	 * Returns a link whose changed values may be stored.
	 *
	 * @throws OifException if the link data is new
	 */
	public CMModifiableLink createModifiableLink() throws OifException {
		if (linkId() == null) {
			throw new OifException("The link is not stored yet.");
		}
		PseudoUri uri = createUri();
		return new CMModifiableLink(manager(), linkId(), title(), uri == null ? null : uri.getValue(),
				target());
	}

	/**
	 * Marks the link data as deleted from its list.
	 */
	public void delete() {
		_deleted = true;
	}

	/**
	 * Tells whether the link data was deleted from its list.
	 */
	public boolean isDeleted() {
		return _deleted;
	}

	/**
	 * Tells whether the link data belongs to no stored link yet.
	 */
	public boolean isNew() {
		return linkId() == null;
	}

	/**
	 * Tells whether the destination may be an external URL.
	 */
	public boolean supportsExternal() {
		return _supportsExternal;
	}

	/**
	 * Tells whether the link has an anchor and a target frame.
	 */
	public boolean supportsAnchorAndFrame() {
		return _supportsAnchorAndFrame;
	}

	/**
	 * Returns the destination with its anchor, or null if there is none.
	 */
	public PseudoUri getUri() {
		return createUri();
	}

	/**
	 * Sets destination and anchor from a destination with its anchor; null clears both.
	 */
	public void setUri(PseudoUri uri) {
		destination(uri == null ? null : uri.getValueWithoutFragment());
		anchor(uri == null ? null : uri.getFragment());
	}

	/**
	 * Returns the destination as it was entered, without the anchor, or null.
	 */
	public String getDestination() {
		return destination();
	}

	/**
	 * Sets the destination; an anchor in it (after "#", as in an editor's href) becomes the
	 * anchor, otherwise the anchor stays.
	 */
	public void setDestination(String destination) {
		int hash = destination == null ? -1 : destination.indexOf('#');
		destination(hash < 0 ? destination : destination.substring(0, hash));
		if (hash >= 0) {
			anchor(destination.substring(hash + 1));
		}
	}

	/**
	 * Sets the destination and the anchor.
	 */
	public void setDestination(String destination, String anchor) {
		destination(destination);
		anchor(anchor);
	}

	/**
	 * Returns the object path or id of an internal destination, or null.
	 */
	public String getInternalPath() {
		PseudoUri uri = createUri();
		return uri == null ? null : uri.getInternalPath();
	}

	/**
	 * Returns the anchor, or null.
	 */
	public String getAnchor() {
		return anchor();
	}

	/**
	 * Sets the anchor.
	 */
	public void setAnchor(String anchor) {
		anchor(anchor);
	}

	/**
	 * Returns the title, or null.
	 */
	public String getTitle() {
		return title();
	}

	/**
	 * Sets the title.
	 */
	public void setTitle(String title) {
		title(title);
	}

	/**
	 * Returns the target frame, or null for the default target.
	 */
	public String getTargetFrame() {
		return target();
	}

	/**
	 * Sets the target frame; null is the default target.
	 */
	public void setTargetFrame(String target) {
		target(target);
	}
}
