package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectIdPath;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class represents the main publication, the root of the
 * object tree.
 * <p>
 * The Rootpub provides context information for tree elements,
 * i.e. the starting publication.
 */
public final class Rootpub extends ObjectNode {

    private static Log _log = LogFactory.getLog(Rootpub.class);

    /** The ID of the main publication.
     */
    public static final String ROOTPUB_ID = "2001";

    private final CMObjectManager _manager;

    public Rootpub(CMObjectManager manager) {
        // The root has no parent node.
        super(null, manager.getObjectHandle(ROOTPUB_ID));
        _manager = manager;
    }

    /**
     * Looks up the starting publication taken from the user preferences.
     * It may be the Rootpub (standard) or any publication.
     */
    public ObjectNode fetchStartingPublication()
            throws OifException {
        try {
            final String id = (String)SessionData.getInstance()
                    .getPreferences().get("startingPublication");
            _log.debug("Starting publication: " + id);
            return fetchById(id);

        // if the startingPublication is set to an object which can't be fetched
        // then use the Rootpub
        } catch (ObjectDoesNotExistException unknownStart) {
            return this;
        }
    }

    /**
     * Looks up the object with the given path.
     * @param path the objects path, slash separated
     * @return the object with the given path, or null if the given object
     *         doesn't exist
     */
    public synchronized ObjectNode fetchByPath(String path)
                throws OifException {
        try {
            final CMObjectHandle h = SessionData.getInstance()
                    .getUserInfo().getObjectManager()
                    .fetchObjectHandleByPath(path, false);
            return fetchById(h.getObjectId());
        } catch (DoesNotExistException e) {
            return null;
        }
    }

    /**
     * Looks up the object with a given ID and returns its tree node if it can
     * be found. May be null.
     */
    public synchronized ObjectNode fetchById(String objectId)
            throws OifException {
        // Shortcut for the root itself. Its object ID path would otherwise be empty after the
        // first shift.
        if (getObjectHandle().getObjectId().equals(objectId)) {
            return this;
        }
        return fetchByPath(
                _manager.getObjectHandle(objectId).fetchMiniObject(true)
                .getObjectsToRoot());
    }

    /**
     * Walks down from this node along the IDs, using the cached child nodes. Returns null if an
     * object on the path no longer exists, or if a child cannot be found under its parent.
     */
    private ObjectNode fetchByPath(CMObjectIdPath path) {
        ObjectNode result = this;
        ObjectNode parent = null;
        // skip the Rootpub itself at the start of the object id path
        path = path.getShiftedPath();
        while (path != null) {
            parent = result;
            final String objectId = path.getStartId();
            try {
                // Without read permission the parent's cached children are dropped, so
                // getChildWithSubId loads them again instead of returning a stale entry.
                if (!_manager.getObjectHandle(objectId).fetchMiniObject(true)
                        .userHasReadPermission()) {
                    // forget the children so they are fetched again
                    // in the next step
                    parent.forgetChildren();
                }
            } catch (ObjectDoesNotExistException e) {
                return null;
            } catch (OifException ee) {
                // other lookup failures are ignored
            }
            result = (ObjectNode)parent.getChildWithSubId(objectId);
            if (result == null) break;
            path = path.getShiftedPath();
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ObjectNode methods
    ///////////////////////////////////////////////////////////////////////////

    protected Rootpub getRootpub() {
        return this;
    }

    /**
     * Returns false always.
     */
    public boolean hasMirrors() {
        return false;
    }

}
