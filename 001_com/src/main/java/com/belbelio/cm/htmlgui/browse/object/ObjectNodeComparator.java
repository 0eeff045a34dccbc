package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.node.NodePropertyValues;
import com.belbelio.libs.htmlgui.SessionData;

import java.util.Comparator;
import java.util.List;

/** An {@link ObjectNode}s comparator. */
public class ObjectNodeComparator implements Comparator {

    /** Whether or not the titles should be preferred over the names for comparison. */
    private final boolean _useTitles;

    /** The {@link Locale}s sorted by priority. */
    private final List _locales;

    private final ViewConfig _viewConfig;

    /** The view mode at creation: a manager changes its view config in place. */
    private final int _mode;

    /** Creates an {@link ObjectNodeComparator} with the given parameters. */
    public ObjectNodeComparator(final ViewConfig viewConfig) {
        _viewConfig = viewConfig;
        _mode = viewConfig == null ? -1 : viewConfig.getMode();
        // Locales and the title preference are read from the session once, at construction.
        final SessionData sessionData = SessionData.getInstance();
        _locales = sessionData.getUserInfo().getPreferredLocales();
        _useTitles = sessionData.getPreferences().getBoolean("browserShowsTitles");
    }

    /**
     * Null nodes sort first. Names are compared with the collator for the preferred locales.
     */
    public int compare(final Object one, final Object two) {
        final ObjectNode o1 = (ObjectNode) one;
        final ObjectNode o2 = (ObjectNode) two;

        if (one == null) {
            return two == null ? 0 : -1;
        } else if (two == null) {
            return 1;
        }

        String n1 = null;
        String n2 = null;

        if (_useTitles) {
            n1 = o1.getTitle(_viewConfig).get(_locales);
            n2 = o2.getTitle(_viewConfig).get(_locales);
        }

        // Reached when titles are off or a title is missing for these locales.
        if (n1 == null) {
            n1 = o1.getName();
        }
        if (n2 == null) {
            n2 = o2.getName();
        }

        return NodePropertyValues.getCollator(_locales).compare(n1, n2);
    }

    /** @return whether <code>obj</code> is an {@link ObjectNodeComparator} with same settings as <code>this</code>. */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ObjectNodeComparator)) {
            return false;
        }

        ObjectNodeComparator other = (ObjectNodeComparator) obj;

        // The view mode is compared only when titles are used, as only titles depend on it. Null
        // locales on either side make two distinct comparators unequal.
        return super.equals(obj) || (
                _locales != null && other._locales != null &&
                _locales.equals(other._locales) &&
                _useTitles == other._useTitles &&
                (!_useTitles || _mode == other._mode)
        );
    }
}
