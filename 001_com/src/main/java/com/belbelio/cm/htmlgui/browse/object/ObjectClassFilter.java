/*
 * Filters CMS objects by object class, with an optional exclusion by object type. The constructor
 * copies the classes and drops any whose class cannot be fetched, setNonShowableTypes removes
 * classes of excluded types, and isAcceptable checks both rules. isSelectable and isShowable both
 * delegate to isAcceptable. An empty class set accepts every class, so removing all classes widens
 * the filter instead of closing it.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Filter accepting only objects of the given object classes (all objects if
 * no class is given), optionally excluding objects of non-showable types.
 */
public class ObjectClassFilter extends AbstractObjectNodeFilter {

    private final Set<CMObjClassHandle> _acceptableClasses;
    private Set<CMObjectType> _nonShowableTypes;

    public ObjectClassFilter(Collection<CMObjClassHandle> acceptableClasses) {
        // The copy means the removals below do not change the caller's collection.
        _acceptableClasses = new HashSet(acceptableClasses);
        // Removing through the iterator drops handles whose class fetch fails without breaking the
        // iteration.
        for (Iterator<CMObjClassHandle> i = _acceptableClasses.iterator(); i.hasNext(); ) {
            try {
                i.next().fetchObjClass();
            }
            catch (OifException e) {
                i.remove();
            }
        }
    }

    /**
     * True only when at least one class is of type IMAGE and no fetchable class has another type;
     * classes that fail to fetch are skipped, and an empty set gives false.
     */
    public boolean acceptsOnlyImages() {
        boolean foundImageRestriction = false;
        for (CMObjClassHandle handle: _acceptableClasses) {
            try {
                if (handle.fetchObjClass().getType() == CMObjectType.IMAGE) {
                    foundImageRestriction = true;
                }
                else {
                    return false;
                }
            }
            catch (OifException e) {
                // ignored
            }
        }
        return foundImageRestriction;
    }
    
    /**
     * When the mini object cannot be fetched, the type exclusion is not checked, and the object is
     * accepted only if there is no class restriction.
     */
    public boolean isAcceptable(CMObjectHandle handle) {
        try {
            CMMiniObject object = handle.fetchMiniObject();
            return (_nonShowableTypes == null || 
                    !_nonShowableTypes.contains(object.getType())) &&
                    (_acceptableClasses.isEmpty() ||
                    _acceptableClasses.contains(object.getObjClassHandle()));
        } 
        catch (OifException e) {
            return _acceptableClasses.isEmpty();
        }
    }

    public boolean isSelectable(CMObjectHandle handle) { 
        return isAcceptable(handle); 
    }

    public boolean isShowable(CMObjectHandle handle, ViewConfig viewConfig)
            throws OifException { 
        return isAcceptable(handle); 
    }

    /**
     * Passing null clears the exclusion but does not restore classes removed earlier. If every
     * class gets removed, all classes become acceptable, while objects of the excluded types are
     * still rejected.
     */
    public void setNonShowableTypes(Collection<CMObjectType> types) {
        _nonShowableTypes =
                (types == null) ? null : new HashSet<CMObjectType>(types);
        if (_nonShowableTypes != null) {
            for (Iterator<CMObjClassHandle> i = _acceptableClasses.iterator();
                    i.hasNext(); ) {
                CMObjClassHandle handle = i.next();
                try {
                    if (types.contains(handle.fetchObjClass().getType())) {
                        i.remove();
                    }
                } 
                catch (OifException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns the internal set itself, so later removals by setNonShowableTypes are visible
     * through it.
     */
    public Collection<CMObjClassHandle> getAcceptableClasses() {
        return _acceptableClasses;
    }
}
