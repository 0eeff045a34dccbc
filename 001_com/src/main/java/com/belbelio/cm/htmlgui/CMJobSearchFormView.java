/*
 * Builds a job search form with a popup for where to search and a popup for job category, then
 * copies submitted values into a data map. The initialize method registers the search-in popup,
 * fills it from the top-level view's "searchInValues" list and forbids an empty choice, then
 * registers the category popup. Later, updateFromRequest copies three request values into the
 * caller's map.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.SearchFormView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CMJobSearchFormView extends SearchFormView {
    public static final String KEY_SEARCH_IN = "searchIn";
    public static final String KEY_WHERE_TITLE = "whereTitle";
    public static final String KEY_WHERE_CATEGORY = "whereCategory";
    public static final String WHERE_TITLE = KEY_WHERE_TITLE;
    /**
     * The title key is not listed, so updateFromRequest never copies it.
     */
    private static final List RESPONSE_KEYS = Arrays.asList(
        new String[]{KEY_SEARCH_TEXT, KEY_SEARCH_IN, KEY_WHERE_CATEGORY});
    private static final List CATEGORY_NAMES;
    static {
        // Index-parallel with the localizer keys below: "user" pairs with "job_category_user".
        List categoryNames = Arrays.asList(new String[]{"user", "system"});
        CATEGORY_NAMES = Collections.unmodifiableList(categoryNames);
    }
    private static final List CATEGORY_LOCALIZER_KEYS;
    static {
        List categoryKeys = Arrays.asList(new String[]{"job_category_user", "job_category_system"});
        CATEGORY_LOCALIZER_KEYS = Collections.unmodifiableList(categoryKeys);
    }

    protected void initSearchInView() {
        try {
            PopupEditFieldView searchIn = new PopupEditFieldView(KEY_SEARCH_IN);
            registerSubView(searchIn, KEY_SEARCH_IN);
        } catch (NameAlreadyUsedException e) {
            // A name clash during registration becomes an unchecked failure of form setup.
            throw new RuntimeException(e.toString(), e);
        }
    }

    protected void initCategoryView() {
        try {
            PopupEditFieldView category = new PopupEditFieldView(
                KEY_WHERE_CATEGORY,
                CATEGORY_NAMES,
                getLocalizedList(CATEGORY_LOCALIZER_KEYS),
                false,
                false);
            registerSubView(category, KEY_WHERE_CATEGORY);
        } catch (NameAlreadyUsedException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    protected void initialize() {
        initSearchInView();
        // Only works after initSearchInView has registered the view under this key.
        PopupEditFieldView searchIn = (PopupEditFieldView)getSubView(KEY_SEARCH_IN);
        // The same list serves as the stored values and as the localizer keys for their titles.
        List searchInValues = (List) getFromTopLevelView("searchInValues");
        searchIn.setValuesAndTitles(
            searchInValues,
            getLocalizedList(searchInValues));
        searchIn.setIsNullAllowed(false);

        initCategoryView();
    }

    private static final String JSP_VIEW_JOB_SEARCH_FORM_VIEW = "CMJobSearchFormJSPView.jsp";

    protected String getJSPViewName() {
        return JSP_VIEW_JOB_SEARCH_FORM_VIEW;
    }

    public void updateFromRequest(RequestParameters requestParameters, Map dataSource) {
        for (Iterator iter = RESPONSE_KEYS.iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String text = (String) requestParameters.get(key);
            // Each key is written on every call, whatever the request yields for it, overwriting
            // earlier entries.
            dataSource.put(key, text);
        }
    }
}
