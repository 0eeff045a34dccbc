/*
 * Shows a single workflow and links it to its list, edit and delete pages. getValues loads the
 * properties named by getFetchKeys for the current object id through a workflow accessor.
 * getEditGroups and getSignDefs read the stored editGroups and signatureDefs through get and turn
 * the group and attribute names into display titles by querying the group proxy and attribute
 * accessors. When the server reports no entry for a name, that name is shown instead. get supplies
 * the selected tab, the header title and a subtitle built from the workflow's displayTitle, and
 * leaves other keys to the superclass.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMGroupProxyAccessor;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMWorkflowViewPageServlet extends CMRTCViewPage {
    public static final String KEY_INSTALLED_LANGUAGES = "installedLanguages";

    protected static final String PAGE_WORKFLOW_LIST =
            "CMWorkflowListPage.jsp";
    protected static final String PAGE_WORKFLOW_DELETE =
            "CMWorkflowDeletePage.jsp";
    protected static final String PAGE_WORKFLOW_EDIT =
            "CMWorkflowMainEditPage.jsp";
    protected static final String LCL_HEADER_TITLE_WORKFLOW_VIEW =
            "header_title_workflow_view";
    protected static final String LCL_HEADER_SUBTITLE_WORKFLOW_VIEW =
            "header_subtitle_workflow_view";

    /**
     * Any LocalizableException from the server is rethrown as a FatalErrorException; otherwise the
     * map is whatever the accessor returns for the given keys and object id.
     */
    protected Map getValues(List keys) throws FatalErrorException {
        CMWorkflowAccessor accessor = new CMWorkflowAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                getUserInfo().getClient());
        try {
            return accessor.mget(getObjectId(), keys);
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /**
     * A new Vector is built on each call, so a caller can add keys without affecting later calls.
     * getEditGroups, getSignDefs and the subtitle read editGroups, signatureDefs and displayTitle,
     * which are among these keys.
     */
    protected List getFetchKeys() {
        Vector fetchKeys =
                new Vector(Arrays.asList(new String[] { "name", "title",
                        "displayTitle", "editGroups", "signatureDefs",
                        "isEnabled", "allowsMultipleSignatures" }));
        return fetchKeys;
    }

    protected String getEditPageName() {
        return PAGE_WORKFLOW_EDIT;
    }

    protected String getDeletePageName() {
        return PAGE_WORKFLOW_DELETE;
    }

    protected String getListPageName() {
        return PAGE_WORKFLOW_LIST;
    }

    /**
     * Only the no-entry error code is tolerated: a group the server does not know is shown under
     * its plain name, so "editors" stays "editors". Any other server error, or any
     * LocalizableException, aborts the page as a FatalErrorException.
     */
    private String getGroupDisplayTitle(String group,
            CMGroupProxyAccessor accessor) throws FatalErrorException {
        String title;
        try {
            title = (String)accessor.get(group, "displayTitle");
        }
        catch (XMLAPIServerAnswerException exception) {
            int errorCode = exception.getErrorCode();
            // unknown group: fall back to its name
            if (errorCode != CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_ENTRY_FOUND) {
                throw new FatalErrorException(exception);
            }
            title = group;
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        return title;

    }

    /**
     * Uses the same fallback as getGroupDisplayTitle, applied to attribute names.
     */
    private String getAttributeDisplayTitle(String attribute,
            CMAttributeAccessor accessor) throws FatalErrorException {
        String title;
        try {
            title = (String)accessor.get(attribute, "displayTitle");
        }
        catch (XMLAPIServerAnswerException exception) {
            int errorCode = exception.getErrorCode();
            // unknown attribute: fall back to its name
            if (errorCode != CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_ENTRY_FOUND) {
                throw new FatalErrorException(exception);
            }
            title = attribute;
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        return title;
    }

    /**
     * One accessor is built and reused for all groups. The result has one display title per group,
     * in the same order as editGroups.
     */
    protected List getEditGroups() throws FatalErrorException {
        List groups = (List)get("editGroups");
        Iterator i = groups.iterator();
        CMGroupProxyAccessor accessor = new CMGroupProxyAccessor(
                SystemInfo.getInstance().getXmlapiConfig(),
                getUserInfo().getClient());
        List displayTitles = new LinkedList();
        while (i.hasNext()) {
            String group = (String)i.next();
            displayTitles.add(getGroupDisplayTitle(group, accessor));
        }
        return displayTitles;
    }

    /**
     * Each signature definition is a list whose element 0 is an attribute name and element 1 a
     * group name. The output pair keeps that order, so [sigAttr, reviewers] becomes [title of
     * sigAttr, title of reviewers]. Both accessors share one config and client and are created
     * once per call.
     */
    protected List getSignDefs() throws FatalErrorException {
        List defs = (List)get("signatureDefs");
        Iterator i = defs.iterator();
        XMLAPIConfig config = SystemInfo.getInstance().getXmlapiConfig();
        XMLAPIClient client = getUserInfo().getClient();
        CMGroupProxyAccessor groupAccessor = new CMGroupProxyAccessor(config,
            client);
        CMAttributeAccessor attributeAccessor = new CMAttributeAccessor(config,
            client);
        List localizedDefs = new LinkedList();
        while (i.hasNext()) {
            List def = (List)i.next();
            List localizedDef = new LinkedList();
            String group = (String)def.get(1);
            String sign = (String)def.get(0);
            localizedDef.add(getAttributeDisplayTitle(sign, attributeAccessor));
            localizedDef.add(getGroupDisplayTitle(group, groupAccessor));
            localizedDefs.add(localizedDef);
        }
        return localizedDefs;
    }

    /**
     * The subtitle passes getDisplayValue("displayTitle") as the only parameter of the localized
     * subtitle text.
     */
    protected Object get(String key) {
        if (key.equals("selectedLocalNavigationTabView")) {
            return "viewTabWorkflowList";
        }
        if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_HEADER_TITLE_WORKFLOW_VIEW);
        }
        if (key.equals("headerSubtitle")) {
            return getLocalizedString(LCL_HEADER_SUBTITLE_WORKFLOW_VIEW, new
                    String[] {getDisplayValue("displayTitle")});
        }
        return super.get(key);
    }

    /**
     * These overloads forward to the localizer with this page as the context argument.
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
