/*
 * Serves the workflow selection page: it supplies the list view, the page header texts and the
 * search question, runs the search and decides which results can be chosen. performSearch reads
 * the search text from the form data and asks the workflow accessor for the name, title and
 * isEnabled of workflows matching it by name, then passes the list to sortSearch. isGoodFor then
 * checks each result; when the Microtran attribute enabledWorkflow is true, only workflows whose
 * isEnabled property is true pass. The localization methods forward to getLocalizer() with this
 * page as context.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMWorkflowSelectPageServlet extends CMSelectPage {
    protected static final String LCL_SEARCH_QUESTION_WORKFLOW_LIST =
            "search_question_workflow_list";
    protected static final String LCL_HEADER_TITLE_WORKFLOW_LIST =
            "header_title_workflow_list";
    protected static final String LCL_HEADER_SUBTITLE_WORKFLOW_LIST =
            "header_subtitle_workflow_select";
    protected static final String KEY_SEARCH_ENABLED_WORKFLOW =
            "enabledWorkflow";

    protected ListView getListView() {
        return new CMWorkflowListView(this);
    }

    /**
     * Answers the four page-specific keys with a fixed tab name or localized texts and passes
     * every other key to the superclass, so these keys override whatever the superclass would
     * return.
     */
    protected Object get(String key) {
        if (key.equals("selectedLocalNavigationTabView")) {
            return "viewTabWorkflowList";
        }
        if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_LIST);
        }
        if (key.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_LIST);
        }
        if (key.equals(SearchFormView.KEY_SEARCH_QUESTION)) {
            return getLocalizedString(LCL_SEARCH_QUESTION_WORKFLOW_LIST);
        }
        return super.get(key);
    }

    /**
     * A new accessor is built on each call from the shared XML-API config and the current user's
     * client. A LocalizableException from the query is rethrown as a FatalErrorException, so
     * sortSearch is reached only after the query has returned.
     */
    protected List performSearch(Map dataSource)
            throws FatalErrorException {
        String searchTextFieldValue = (String)dataSource.get(
                SearchFormView.KEY_SEARCH_TEXT);
        CMWorkflowAccessor accessor = new CMWorkflowAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                getUserInfo().getClient());
        List results = null;
        try {
            Vector properties = new Vector();
            HashMap conditions = new HashMap();
            // These three properties are what each result map carries; isGoodFor reads isEnabled
            // from them.
            properties.add("name");
            properties.add("title");
            properties.add("isEnabled");
            // The raw search text is passed unchanged as the nameLike condition; how it matches is
            // left to the accessor.
            conditions.put("nameLike", searchTextFieldValue);
            results = accessor.mgetWhere(conditions, properties);
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        sortSearch(results);
        return results;
    }

    /**
     * Reads the enabledWorkflow flag from the current Microtran; a missing attribute counts as
     * false, so filtering happens only when the flag was set to true.
     */
    private boolean isEnabledWorkflowSearch() {
        Microtran microtran = getMicrotran();
        Boolean isEnabledWorkflowSearch =
                (Boolean)microtran.getAttribute(KEY_SEARCH_ENABLED_WORKFLOW);
        if (isEnabledWorkflowSearch != null) {
            if (isEnabledWorkflowSearch.booleanValue()) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false for a missing property map. With the enabled-only search on, the result is the
     * workflow's isEnabled value, so a workflow with isEnabled false is rejected; otherwise every
     * non-null result is accepted. sourceObjectId is not consulted.
     */
    protected boolean isGoodFor(Map destinationObjectProperties,
            String sourceObjectId) {
        if (destinationObjectProperties == null) {
            return false;
        }
        if (isEnabledWorkflowSearch()) {
            Boolean enabled =
                    (Boolean)destinationObjectProperties.get("isEnabled");
            return enabled.booleanValue();
        }
        return true;
    }

    /**
     * These four overloads forward to the localizer, passing this page as the context argument.
     */
    public String getLocalizedString(String key) {
        return getLocalizer().getLocalizedString(key, this);
    }

    public String getLocalizedString(String key, Object[] params) {
        return getLocalizer().getLocalizedString(key, params, this);
    }

    public List getLocalizedList(List keyList) {
        return getLocalizer().getLocalizedList(keyList, this);
    }

    public List getLocalizedList(List keyList, List paramsList) {
        return getLocalizer().getLocalizedList(keyList, paramsList, this);
    }
}
