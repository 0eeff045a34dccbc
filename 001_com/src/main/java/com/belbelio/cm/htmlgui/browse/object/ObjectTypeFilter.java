/*
 * Decides which object types a browser may show, select and accept, using three type sets kept
 * nested so that accepted types are also selectable and selectable types are also showable. The
 * add setters cascade downward (accepting also makes selectable and showable) and the remove
 * setters cascade upward (hiding also removes selectability and acceptance). With the preferences
 * fallback, showing a type also needs the session's object filter preferences to allow it.
 * Handle-based checks read the object's type through a fetch that yields null on failure, and the
 * handle check for showing also filters out inactive objects.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * A filter on object types. It accepts and hence selects no types by
 * default - you must explicitly invoke {@code setAcceptable} or
 * {@code setSelectable} to make some types accepted and selectable.
 * </p><p>
 * This filter can take into account the object filter preferences and
 * the preference for showing inactive files. If you want this filter to take
 * those preferences into consideration, you should invoke the constructor with
 * {@code usePreferencesFallback} set to {@code true}. In that case the
 * filter initially accepts and selects everything.
 * </p>
 */
public class ObjectTypeFilter extends AbstractObjectNodeFilter {

    /**
     * Grows only through the set methods and shrinks only through the unset methods, which keeps
     * this set inside the selectable set and that one inside the showable set.
     */
    private final Set<CMObjectType> _acceptableTypes = new HashSet<CMObjectType>();
    private final Set<CMObjectType> _showableTypes = new HashSet<CMObjectType>();
    private final Set<CMObjectType> _selectableTypes = new HashSet<CMObjectType>();

    private final boolean _usePreferencesFallback;
    private boolean _allowInactiveFiles;

    public ObjectTypeFilter(
            boolean usePreferencesFallback, boolean allowInactiveFiles) {
        _usePreferencesFallback = usePreferencesFallback;
        if (usePreferencesFallback) {
            // With the fallback on, every type starts accepted, and so also selectable and
            // showable; the preferences then narrow what is shown.
            setAcceptable(CMObjectType.getTypes());
        }
        _allowInactiveFiles = allowInactiveFiles;
    }

    public boolean showabilityDependsOnPreference() {
        return _usePreferencesFallback;
    }

    /**
     * True only when the fallback is on, the type is showable here, and the user's preferences do
     * not fix that type's visibility.
     */
    public boolean showabilityDependsOnPreference(CMObjectType type) {
        return showabilityDependsOnPreference()
            && _showableTypes.contains(type)
            && !ObjectFilterPreferences.isFixed(SessionData.getInstance().getPreferences(), type);
    }

    public boolean isShowable(CMObjectHandle handle, ViewConfig viewConfig) throws OifException {
        CMObjectType type = fetchObjectType(handle);
        boolean rejectBecauseInactive = false;
        // Inactivity is checked when inactive files are never allowed, or when the fallback is on
        // and the preference hides inactive files.
        if (!_allowInactiveFiles || (_usePreferencesFallback && !ObjectFilterPreferences.showInactiveFiles(SessionData.getInstance().getPreferences()))) {
            CMMicroObject object = handle.fetchMiniObject(true);

            // When inactive files are allowed but hidden by preference, an edited or committed
            // object is still kept if the view prefers edited versions.
            if (_allowInactiveFiles && viewConfig.preferEdited(object.isTemplate()) &&
                    (handle.fetchMiniObject().isEditedOrCommitted())) {
                rejectBecauseInactive = false;
            } else {
                rejectBecauseInactive = ObjectNodeImpl.isInactive(object, viewConfig);
            }
        }

        // The type check and the inactivity check must both pass.
        return isShowable(type) && !rejectBecauseInactive;
    }

    public boolean isShowable(CMObjectType type) {
        // A null type, as from a failed fetch, is never showable.
        return type != null
                && _showableTypes.contains(type)
                && (!_usePreferencesFallback
                        || ObjectFilterPreferences.isToBeShown(
                                SessionData.getInstance().getPreferences(), type));
    }

    public boolean isSelectable(CMObjectType type) {
        return _selectableTypes.contains(type);
    }

    public boolean isAcceptable(CMObjectType type) {
        return _acceptableTypes.contains(type);
    }

    /**
     * Returns null for a null handle or when fetching the object fails, so such handles fall
     * through the type checks as having no type.
     */
    private CMObjectType fetchObjectType(CMObjectHandle handle) {
        if (handle == null) {
            return null;
        }
        try {
            return handle.fetchMiniObject(true).getType();
        } catch (OifException e) {
            return null;
        }
    }

    /**
     * Hands out the live set, so changes made to it change what this filter accepts.
     */
    public Collection<CMObjectType> getAcceptableTypes() {
        return _acceptableTypes;
    }

    /**
     * Calls the selectable setter first, which also marks the types showable.
     */
    public void setAcceptable(Collection<CMObjectType> types) {
        setSelectable(types);
        _acceptableTypes.addAll(types);
    }

    public void setSelectable(Collection<CMObjectType> types) {
        setShowable(types);
        _selectableTypes.addAll(types);
    }

    public void setShowable(Collection<CMObjectType> types) {
        assert types != null;
        _showableTypes.addAll(types);
    }

    /**
     * Removes acceptance only, so these types stay selectable and showable.
     */
    public void setUnacceptable(Collection<CMObjectType> types) {
        _acceptableTypes.removeAll(types);
    }

    public void setNonSelectable(Collection<CMObjectType> types) {
        setUnacceptable(types);
        _selectableTypes.removeAll(types);
    }

    @Override
    public void setNonShowableTypes(Collection<CMObjectType> types) {
        setNonSelectable(types);
        _showableTypes.removeAll(types);
    }

    @Override
    public boolean acceptsOnlyImages() {
        boolean acceptsImages = false;
        boolean acceptsOther = false;
        // For example, if only IMAGE is accepted this returns true; if IMAGE and any other type
        // are accepted, or none at all, it returns false.
        for (Iterator<CMObjectType> i = CMObjectType.getTypes().iterator(); i.hasNext(); ) {
            CMObjectType type = i.next();
            if (isAcceptable(type)) {
                if (type == CMObjectType.IMAGE) {
                    acceptsImages = true;
                } else {
                    acceptsOther = true;
                }
            }
        }
        return acceptsImages && !acceptsOther;
    }

    @Override
    public String toString() {
        return super.toString()
        +", accept "//NON-NLS
        +_acceptableTypes
        +", select "//NON-NLS
        +_selectableTypes
        +", show " //NON-NLS
        +_showableTypes
        +(_usePreferencesFallback
                ? ", use preferences fallback"//NON-NLS
                : "");
    }

    /**
     * A handle whose type cannot be fetched is looked up as null.
     */
    public boolean isSelectable(CMObjectHandle handle) {
        return isSelectable(fetchObjectType(handle));
    }

    public boolean isAcceptable(CMObjectHandle handle) {
        return isAcceptable(fetchObjectType(handle));
    }
}
