/*
 * Decides node visibility by object type using three sets: showable, selectable and acceptable
 * types. The add setters cascade upward, so accepting a type also makes it selectable and
 * showable. The remove setters cascade downward, so hiding a type also makes it unselectable and
 * unacceptable; together the setters keep acceptable within selectable within showable. The
 * is-methods are plain membership tests on those sets, and setSimilarTo replaces all three sets
 * with another filter's contents.
 */
package com.belbelio.cm.htmlgui.browse.nodefilter;

import com.belbelio.cm.htmlgui.browse.preference.ObjectFilterPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractTypedFilter extends AbstractFilter {
    /**
     * Raw sets of CMObjectType that subclasses may read and change directly, which bypasses the
     * cascading setters.
     */
    protected final Set _showableTypes = new HashSet();
    protected final Set _selectableTypes = new HashSet();
    protected final Set _acceptableTypes = new HashSet();



    protected AbstractTypedFilter() {}



    /**
     * Copys my type information from the specified other filter. Afterwards,
     * the state of this filter will be the same as the one of
     * <code>similarFilter</code>.
     */
    public void setSimilarTo(
            final AbstractTypedFilter similarFilter) {

        // Each set is cleared before copying, so types this filter had but the other lacks are
        // dropped rather than merged.
        _showableTypes.clear();
        _showableTypes.addAll(similarFilter._showableTypes);

        _selectableTypes.clear();
        _selectableTypes.addAll(similarFilter._selectableTypes);

        _acceptableTypes.clear();
        _acceptableTypes.addAll(similarFilter._acceptableTypes);
    }

    public void setShowable(
            final Collection types) {

        assert types != null;

        _showableTypes.addAll(types);
    }

    /**
     * Demotion runs before removal: for a type T, setNonShowable removes T from acceptable, then
     * from selectable, then from showable.
     */
    public void setNonShowable(
            final Collection types) {

        setNonSelectable(types);
        _showableTypes.removeAll(types);
    }

    public void setSelectable(
            final Collection types) {

        setShowable(types);
        _selectableTypes.addAll(types);
    }

    public void setNonSelectable(
            final Collection types) {

        setUnacceptable(types);
        _selectableTypes.removeAll(types);
    }

    public void setAcceptable(
            final Collection types) {

        setSelectable(types);
        _acceptableTypes.addAll(types);
    }

    public void setUnacceptable(
            final Collection types) {

        _acceptableTypes.removeAll(types);
    }

    public boolean isShowable(
            final CMObjectType type) {

        return _showableTypes.contains(type);
    }

    public boolean isSelectable(
            final CMObjectType type) {

        return _selectableTypes.contains(type);
    }

    public boolean isAcceptable(
            final CMObjectType type) {

        return _acceptableTypes.contains(type);
    }

    /**
     * True only for types that are showable here and that the session's ObjectFilterPreferences do
     * not mark as fixed; a type missing from the showable set yields false without consulting
     * preferences.
     */
    public boolean showabilityDependsOnPreference(
            final CMObjectType type) {

        return _showableTypes.contains(type)
                && !ObjectFilterPreferences.isFixed(
                        SessionData.getInstance().getPreferences(),
                        type);
    }

    public String toString() {
        return super.toString()
                + ", accept "
                + _acceptableTypes
                + ", select "
                + _selectableTypes
                + ", show "
                + _showableTypes;
    }

}
