/*
 * Lists the session user's workflow tasks, and includes group tasks when the filter selector's
 * value is "own_and_group". computeBasicHandles supplies no handles; instead createNodes fetches
 * the overview entries through the session user's XML API client and wraps each entry map in a
 * TaskOverviewNode. The empty message, the column set and the fetch all read the same filter value
 * through includeGroupTasks.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.search.BrowseListView;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.jif.cm.CMTaskAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Page representing the tasks overview table.
 *
 */
public class TasksOverviewPage extends ResultPage {
    @SuppressWarnings({"FieldCanBeLocal"})
    private final Log _log = LogFactory.getLog(this.getClass());
    private static final LocalizedMessage LABEL_OWN_TASKS =
            new LocalizedMessage("own_tasks", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final LocalizedMessage LABEL_OWN_AND_GROUP_TASKS =
            new LocalizedMessage("own_and_group_tasks", "com.belbelio.cm.htmlgui.browse.localizer");
    private static final String OWN = "own";
    private static final String OWN_AND_GROUP = "own_and_group";
    /**
     * The filter choices, with the values OWN and OWN_AND_GROUP. Any selection other than
     * OWN_AND_GROUP means own tasks only.
     */
    private static final List FILTER_ITEMS = new ArrayList();

    static {
        FILTER_ITEMS.add(new StringSelectionItem(OWN, LABEL_OWN_TASKS, null));
        FILTER_ITEMS.add(new StringSelectionItem(OWN_AND_GROUP, LABEL_OWN_AND_GROUP_TASKS, null));
    }

    public TasksOverviewPage(String name) {
        // The button flags are combined with bitwise OR.
        super(name, CLOSE_BUTTON | REFRESH_BUTTON, FILTER_ITEMS, null);
        setTitle(new LocalizedMessage("tasks_overview_title", "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    @Override
    protected List computeBasicHandles(RequestContext context) throws OifException {
        // The nodes do not come from handles, so createNodes ignores the handle list it gets.
        return Collections.EMPTY_LIST;
    }

    @Override
    protected void prepareListView(ListViewPage framePage, ViewManager manager) {
        ListView view = new BrowseListView("view", manager, getReturnPage(),
                Navigator.Mode.SINGLESELECT, false, true);
        // With group tasks selected, the key becomes
        // "tasks_overview_subtitle_empty_including_group_tasks".
        view.setEmptyMessage(new LocalizedMessage("tasks_overview_subtitle_empty" +
                (includeGroupTasks() ? "_including_group_tasks" : ""), "com.belbelio.cm.htmlgui.browse.localizer"));
        framePage.setView(view);
        // Every node gets the same columns; the responsible column is inserted second, after the
        // task type, only when group tasks are shown.
        framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
            public List determineFields(Node node) {
                List columns = new ArrayList();
                columns.add(TaskNode.TASK_TYPE);
                if (includeGroupTasks()) {
                    columns.add(TaskOverviewNode.RESPONSIBLE_SPEC);
                }
                columns.add(ColumnSpecification.TITLE);
                columns.add(ColumnSpecification.PATH);
                columns.add(ColumnSpecification.COMMENT);
                return columns;
            }
        });
        // The list starts out sorted by task type.
        view.refineSortOrder(TaskNode.TASK_TYPE, true);
    }

    @Override
    protected List createNodes(RequestContext context, List handles) throws OifException {
        _log.debug("Fetching all tasks from CM that can be displayed " +
                "in the task overview page for the current user");
        // The fetch runs with the client of the session user.
        final XMLAPIClient client = SessionData.getInstance().getUserInfo().getClient();
        final CMTaskAccessor accessor = new CMTaskAccessor(SystemInfo.getInstance().getXmlapiConfig(), client);
        try {
            final List taskEntries = accessor.fetchOverview(includeGroupTasks());
            final List nodes = new ArrayList(taskEntries.size());
            for (Iterator i = taskEntries.iterator(); i.hasNext();) {
                Map taskData = (Map) i.next();
                nodes.add(new TaskOverviewNode(taskData));
            }
            return nodes;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    private boolean includeGroupTasks() {
        return OWN_AND_GROUP.equals(getFilterSelector().getFieldValue());
    }
}
