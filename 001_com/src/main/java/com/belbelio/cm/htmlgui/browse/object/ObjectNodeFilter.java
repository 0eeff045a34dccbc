/*
 * Decides which object nodes a browser tree shows, and which the user may select and accept, by
 * combining the type rules of AbstractTypedFilter with, when the preferences fallback is on,
 * per-user preferences for object types and inactive files. isShowable(Node, Node, ViewConfig) is
 * the main path: it always shows the root and the selection, then rejects by type, keeps
 * publications that have children, and finally rejects inactive objects unless they are allowed.
 * isSelectable and isAcceptable add further type checks on top of showability. A failed fetch
 * hides the node or treats its type as unknown.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.AbstractTypedFilter;
import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

public class ObjectNodeFilter extends AbstractTypedFilter {

    /**
     * When true, type visibility and inactive-file visibility also consult the user's preferences.
     */
    private final boolean _usePreferencesFallback;
    private boolean _allowInactiveFiles;

    public ObjectNodeFilter(final boolean usePreferencesFallback, final boolean allowInactiveFiles) {
        _usePreferencesFallback = usePreferencesFallback;
        if (usePreferencesFallback) {
            // With the fallback, every type is made acceptable up front, and the preferences
            // narrow what is shown.
            setAcceptable(CMObjectType.getTypes());
        }
        _allowInactiveFiles = allowInactiveFiles;
    }

    public boolean showabilityDependsOnPreference() {
        return _usePreferencesFallback;
    }

    public boolean showabilityDependsOnPreference(final CMObjectType type) {
        return showabilityDependsOnPreference() && super.showabilityDependsOnPreference(type);
    }

    public boolean isShowable(final Node node, final Node selection, final ViewConfig viewConfig) {
        assert node instanceof ObjectHandler;

        // Invalid nodes are hidden before anything is fetched.
        if (!node.isValid()) {
            return false;
        }

        try {
            if (node.getParent() == null) {
                return true;
            }
            final CMObjectHandle opHandle = ((ObjectHandler) node).getObjectHandle();
            // The selection itself, and any node whose identifier reports being the parent of the
            // selection's, is shown regardless of type or activity.
            if (node == selection || node.getIdentifier().isParentIdOf(selection.getIdentifier())) {
                return true;
            } else if (rejectType(opHandle)) {
                return false;
            } else if (allowNonEmptyFolder(opHandle)) {
                return true;
            } else if (rejectForbiddenInactive(opHandle, viewConfig)) {
                return false;
            } else {
                return true;
            }
        } catch (final OifException e) {
            // Any OifException on the way hides the node.
            return false;
        }
    }

    private boolean allowNonEmptyFolder(final CMObjectHandle opHandle) throws OifException {
        final CMMiniObject object = opHandle.fetchMiniObject();
        return object.isPublication() && object.hasChildren();
    }

    private boolean rejectType(final CMObjectHandle opHandle) throws OifException {
        final CMObjectType type = fetchObjectType(opHandle);
        if (type != null) {
            return !isShowable(type);
        } else {
            // A type that cannot be read is not rejected here.
            return false;
        }
    }

    private boolean rejectForbiddenInactive(final CMObjectHandle opHandle,
            final ViewConfig viewConfig) throws OifException {
        // The inactive check runs when inactive files are disallowed, or when the fallback is on
        // and the user's preference hides inactive files.
        if (!_allowInactiveFiles || (_usePreferencesFallback &&
                !ObjectFilterPreferences.showInactiveFiles(SessionData.getInstance().getPreferences()))) {
            final CMMicroObject object = opHandle.fetchMiniObject(true);
            // With inactive files allowed and only the preference applying, an object shown
            // through its edited or committed version is never rejected; otherwise its activity in
            // the viewed version decides. E.g. with inactive files allowed, fallback on, inactive
            // files hidden and a view preferring released data, an inactive released object is
            // rejected.
            if (!_allowInactiveFiles || !viewConfig.preferEdited(object.isTemplate()) || !opHandle.fetchMiniObject().isEditedOrCommitted()) {
                return ObjectNode.isInactive(object, viewConfig);
            }
        }
        return false;
    }

    public boolean isShowable(final CMObjectType objectType) {
        // With the fallback off, only the inherited type rule applies.
        return super.isShowable(objectType) && (
            !_usePreferencesFallback ||
            ObjectFilterPreferences.isToBeShown(
                SessionData.getInstance().getPreferences(), objectType
            )
        );
    }

    public boolean isSelectable(final Node node, final ViewConfig viewConfig) {
        // Because the node is passed as its own selection, the first call returns true for any
        // valid node, so selectability rests on validity and the type check.
        return isShowable(node, node, viewConfig)
            && isSelectable(fetchObjectType(((ObjectHandler) node).getObjectHandle()));
    }

    public boolean isAcceptable(final Node node, final ViewConfig viewConfig) {
        return isSelectable(node, viewConfig)
            && isAcceptable(fetchObjectType(((ObjectHandler) node).getObjectHandle()));
    }

    public String toString() {
        return new StringBuffer().append(super.toString()).append(
            _usePreferencesFallback ? ", use preferences fallback" : ""
        ).toString();
    }

    /**
     * A null handle or a failed fetch gives a null type.
     */
    private CMObjectType fetchObjectType(final CMObjectHandle opHandle) {
        if (opHandle == null) {
            return null;
        }
        try {
            return opHandle.fetchMiniObject(true).getType();
        } catch (final OifException e) {
            return null;
        }
    }
}
