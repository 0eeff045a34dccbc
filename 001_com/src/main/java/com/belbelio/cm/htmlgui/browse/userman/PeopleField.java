package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.CompletionField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMGroupManager;
import com.belbelio.libs.oif.cm.CMPeople;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.oif.cm.PeopleMapQuery;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A completion field to search for groups and / or users.
 *
 * @see PeopleResultPage
 */
public class PeopleField extends CompletionField {
    /**
     * The group manger, such methods as <code>getPeopleHandle</code> are called upon. 
     */
    private final CMGroupManager _groupManager;
    /**
     * Tells, whether this field searches for groups.
     */
    private final boolean _isGroupSearch;
    /**
     * Tells, whether this field searches for users.
     */
    private final boolean _isUserSearch;
    /**
     * The last search string.
     */
    private String _prevSearchString;
    /**
     * The list of groups fetched by the last search.
     */
    private List _fetchedGroupHandles;
    /**
     * The list of users fetched by the last search.
     */
    private List _fetchedUserHandles;
    /**
     * Handle resolved for _prevSearchString. It is returned again while the trimmed text is
     * unchanged and is cleared before any new resolution.
     */
    private CMPeopleHandle _lastFieldValue;

    /**
     * Create a field for the selection of a group or user (or both).
     *
     * @param name name of the <code>Field</code>
     * @param label label of the <code>Field</code>
     * @param viewManager a ViewManager
     * @param locales list of preferred locales
     * @param groupSearch true, iff groups can be selected.
     * @param userSearch true, iff users can be selected.
     */
    public PeopleField(String name, LocalizedString label, CMGroupManager groupManager,
            ViewManager viewManager, List locales, boolean groupSearch, boolean userSearch) {
        super(name, label, "PeopleSelector", viewManager, locales);
        setLength(36); // the prefered length of the field
        _groupManager = groupManager;
        // At least one kind must be searched. User search needs a CMUserManager, because
        // fetchPeopleHandles casts to it.
        if (!groupSearch && !userSearch) {
            throw new IllegalArgumentException(
                    "At least one of isGroupSearch or isUserSearch must be true.");
        }
        if (userSearch && !(groupManager instanceof CMUserManager)) {
            throw new IllegalStateException("Cannot perform user search without a user manager.");
        }
        _isGroupSearch = groupSearch;
        _isUserSearch = userSearch;
        _fetchedGroupHandles = new ArrayList();
        _fetchedUserHandles = new ArrayList();
    }

    /**
     * @return the group manager
     */
    protected CMGroupManager getGroupManager() {
        return _groupManager;
    }

    protected String computeRawValueFromRequest(Object raw) throws IllegalStateException {
        try {
            // Refreshes the fetched handle lists for the raw value held before this request is
            // read. A fetch failure becomes an IllegalArgumentException naming that value.
            searchPeople(getRawValue(), true);
        } catch (OifException e) {
            throw new IllegalArgumentException(
                    "Cannot fetch people for old value: " + getRawValue());
        }
        return super.computeRawValueFromRequest(raw);
    }

    /**
     * @param fieldValue The value for which the raw value is to be computed
     * @return the long or short title
     * @throws IllegalArgumentException thrown if fieldValue is not of the
     *         form CMPeopleHandle
     * @throws AssertionError if fieldValue == null
     */
    protected String computeRawValue(Object fieldValue) {
        assert fieldValue != null;
        if (fieldValue instanceof CMPeopleHandle) {
            CMPeopleHandle handle = (CMPeopleHandle) fieldValue;
            try {
                // If fetching the long title fails, the short title is used instead.
                return (getViewManager().useLongLabels())
                    ? handle.fetchPeople().getLongTitle().get(getLocales())
                    : handle.getShortTitle();
            } catch (OifException e) {
                return handle.getShortTitle();
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported value " + fieldValue + " of class "
                    + fieldValue.getClass().getName() + ".");
        }
    }

    /**
     * Converts a short or long title string to a (Collection of) CMPeopleHandles.
     * @param wantsExactMatch iff true a single CMPeopleHandle is returned, otherwise a (possibly
     *        modifiable) list of all CMPeopleHandles matching the string is returned
     * @return the result
     * @throws IllegalInputException thrown if no people have been found (and
     *         wantsExactMatch==false) or if there is no exact match of the string and
     *         login/real name (and wantsExactMatch==true)
     */
    protected Object processInput(boolean wantsExactMatch) throws IllegalInputException {
        String searchString = getRawValue().trim();

        // Same text as the last successful resolution returns the cached handle without querying
        // again.
        if ((_lastFieldValue != null) && searchString.equals(_prevSearchString)) {
            // hit
            return _lastFieldValue;
        }

        _lastFieldValue = null;

        // Only exact mode treats empty text as no value. A non-exact empty search still queries
        // with the empty string.
        if (wantsExactMatch && (searchString.length() == 0)) {
            if (isRequired()) {
                throw new IllegalInputException(EMPTY_BUT_REQUIRED);
            }

            return null;
        }

        try {
            List hits = searchPeople(searchString, wantsExactMatch);
            // searchPeople trims exact-mode hits to at most one, so here exact mode has one hit or
            // throws.
            if ((hits.size() == 1) && wantsExactMatch) {
                _lastFieldValue = (CMPeopleHandle) hits.get(0);
                return _lastFieldValue;
            }

            // Non-exact mode returns the hit list, even with a single entry, and throws only when
            // it is empty.
            if (hits.isEmpty() || wantsExactMatch) {
                throw new IllegalInputException(getDoesNotExistErrorMessage(searchString));
            }

            return hits;
        } catch (OifException e) {
            throw new IllegalInputException(new LocalizedText(e.getMessage()));
        }
    }

    /**
     * Searches all fetched groups and or users for a match.
     */
    private List searchPeople(String searchString, boolean wantsExactMatch) throws OifException {
        // An empty string refetches on every call. _prevSearchString is updated only after both
        // fetches succeed.
        if (!searchString.equals(_prevSearchString) || (searchString.length() == 0)) {
            // changed or empty search string -> fetch the people anew
            fetchPeopleHandles(searchString);
            fetchMissingPeople();
            _prevSearchString = searchString;
        }

        List hits = new ArrayList();
        if (_isGroupSearch) {
            hits.addAll(computeMatches(_fetchedGroupHandles, searchString, wantsExactMatch));
        }
        if (_isUserSearch) {
            hits.addAll(computeMatches(_fetchedUserHandles, searchString, wantsExactMatch));
        }

        // just pick one element in doubt
        if (wantsExactMatch && (hits.size() > 1)) {
            // Groups are added before users, so a group wins over a user with the same title.
            return Collections.singletonList(hits.get(0));
        }

        return hits;
    }

    private List computeMatches(List handles, String searchString, boolean exactMode)
            throws DoesNotExistException, OifException {
        List result = new ArrayList();
        
        // Matching ignores case. Exact mode compares the whole short or long title in the given
        // locales and never consults isMatching, so subclass filters do not apply there.
        String lowerSearchString = searchString.toLowerCase();
        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            CMPeopleHandle handle = (CMPeopleHandle) i.next();
            CMPeople people = handle.fetchPeople();
            List locales = getLocales();
            String shortTitle = people.getShortTitle().get(locales).toLowerCase();
            String longTitle = people.getLongTitle().get(locales).toLowerCase();
    
            boolean accept;
            if (exactMode) {
                accept = shortTitle.equals(lowerSearchString)
                        || longTitle.equals(lowerSearchString);
            } else {
                accept = isMatching(lowerSearchString, handle);
            }
            if (accept) {
                result.add(handle);
            }
        }
        return result;
    }

    /**
     * Fetches all group and / or user handles to avoid exceptions for unfetched handles.
     */
    private void fetchMissingPeople() throws OifException {
        // Copied into sets before fetching. Users are fetched only when the manager is a user
        // manager.
        _groupManager.fetchMissingGroups(new HashSet(_fetchedGroupHandles));
        if (_groupManager instanceof CMUserManager) {
            ((CMUserManager) _groupManager).fetchMissingUsers(
                    new HashSet(_fetchedUserHandles));
        }
    }
    /**
     * Fetches all group and / or user handles matching the search string.
     */
    private void fetchPeopleHandles(String searchString) throws OifException {
        // Only the lists of enabled kinds are replaced. The other list keeps its earlier,
        // initially empty, content.
        if (_isGroupSearch) {
            PeopleMapQuery q = _groupManager.createGroupQuery("text", searchString);
            _fetchedGroupHandles = _groupManager.fetchPeopleHandles(q);
        }
        
        if (_isUserSearch) {
            PeopleMapQuery q = ((CMUserManager) _groupManager)
                    .createUserQuery("text", searchString);
            _fetchedUserHandles = _groupManager.fetchPeopleHandles(q);
        }
    }

    /**
     * Returns <code>true</code> for all instances.
     */
    protected boolean isMatching(String lowerCaseSearchString, CMPeopleHandle handle) {
        return true;
    }

    protected Object createSubpageData() throws IllegalStateException
    {
        try {
            // Clearing the cache forces a fresh search. A single handle becomes the field value
            // without a subpage, a list opens the result page, and input errors are recorded
            // without a subpage.
            _lastFieldValue = null;
            Object result = processInput(false);
            if (result instanceof CMPeopleHandle) {
                setFieldValue(result);
                return null;
            } else if (result instanceof List) {
                return new PeopleResultPage.InputData(getViewManager(),
                        (List) result, _isGroupSearch, _isUserSearch);
            } else if (result != null) {
                throw new IllegalStateException("Unhandled data of class "
                        + result.getClass());
            }
            return null;
        } catch (IllegalInputException e) {
            setLastError(e.getDescription());
            return null;
        }
    }

    public void returning(PageReturnEvent event) throws IOException, PageException {
        // The handle chosen on the result page becomes the cached value, so processInput returns
        // it while the text is unchanged.
        _lastFieldValue = (CMPeopleHandle) event.getResult();
        super.returning(event);
    }

    /**
     * The message key follows the enabled search kinds. The search string is the message argument.
     */
    protected LocalizedMessage getDoesNotExistErrorMessage(String searchString) {
        String key;
        if (_isGroupSearch && _isUserSearch) {
            key = "group_or_user_does_not_exist";
        } else if (_isGroupSearch) {
            key = "group_does_not_exist";
        } else {
            key = "user_does_not_exist";
        }
        return new LocalizedMessage(key, "com.belbelio.cm.htmlgui.browse.localizer", new Object[] {searchString});
    }
}
