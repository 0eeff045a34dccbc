/*
 * Lists the tasks returned by the session user's object manager through fetchFinishTasks and lets
 * the user pick some to forward to the "CommentObjects" page. computeBasicHandles supplies the
 * task handles, and fetchHandles loads the objects those tasks point to in one batch request.
 * createNodes then builds one TaskNode per task whose object the user may read, and records
 * whether any task was skipped so renderAdditionalMessages can show a notice. prepareListView
 * builds a selectable list with four fixed columns and preselects incoming TaskNodes. accept
 * checks that the selection is not empty, and updateAndLeave forwards the selected nodes.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListView;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.search.BrowseListView;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMTask;
import com.belbelio.libs.oif.cm.CMTaskHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FinishTasksPage extends ResultPage {

  private final Log _log = LogFactory.getLog(getClass());

  public static final LocalizedString TITLE = new LocalizedMessage(
      "finish_tasks_title", "com.belbelio.cm.htmlgui.browse.localizer"
  );

  private static final LocalizedString SUBTITLE = new LocalizedMessage(
          "finish_tasks_subtitle",
          "com.belbelio.cm.htmlgui.browse.localizer"
  );

  private static final LocalizedString SUBTITLE_EMPTY = new LocalizedMessage(
          "finish_tasks_subtitle_empty",
          "com.belbelio.cm.htmlgui.browse.localizer"
  );

  private static final LocalizedString ERROR_NO_SELECTION =
          new LocalizedMessage(
                  "finish_tasks_error_no_file_selected",
                  "com.belbelio.cm.htmlgui.browse.localizer"
          );

  /**
   * Indicates whether some fetched tasks refer to objects the user may not read.
   */
  private boolean _hasFoundObjectsWithoutReadPermission;

  public FinishTasksPage(String name) {
    super(name, 178, null);
    setTitle(TITLE);
    setSubtitle(SUBTITLE);
  }

  protected List computeBasicHandles(RequestContext context)
          throws OifException {
    UserInfo systemInfo = SessionData.getInstance().getUserInfo();
    CMObjectManager manager = systemInfo.getObjectManager();
    return manager.fetchFinishTasks();
  }

  protected void accept(RequestContext context)
          throws IOException, PageException {
    // The selection has to be extracted from the request before it is read; otherwise the set
    // would not reflect the user's latest choices.
    getResultManager().getNodeSet().getSelectionManager().
            extractSelection(context);
    Set selection = getResultManager().getNodeSet().getSelection();
    if (selection.isEmpty()) {
      // An empty selection only records an error here; the selection is not changed.
      addError(ERROR_NO_SELECTION);
    }
  }

  protected void updateAndLeave(RequestContext context)
          throws IOException, PageException {
    Set nodes = getResultManager().getNodeSet().getSelection();
    // The selected nodes are copied into a new list, so the data passed on does not depend on the
    // node set's live selection.
    GuiSubpage.BasicInputData data = new GuiSubpage.BasicInputData(
            getInputData().getManager(), new ArrayList(nodes), false, null);
    forward(context, "CommentObjects", data);
  }

  protected void prepareListView(ListViewPage framePage, ViewManager manager) {
    ListView view = new BrowseListView(
            "view", manager, getReturnPage(), Navigator.Mode.SELECT, true, true);
    // Shown instead of rows when the task list is empty.
    view.setEmptyMessage(SUBTITLE_EMPTY);
    // Preselection is applied before the view is handed to the frame page.
    initializeNodeSelection(view);
    framePage.setView(view);
    // Every node gets the same four columns: workflow action, title, path and comment. A new list
    // is built on each call, so callers can change it freely.
    framePage.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
      public List determineFields(Node node) {
        List properties = new ArrayList(Arrays.asList(new ColumnSpecification[] {
          TaskNode.WORKFLOW_ACTION, ColumnSpecification.TITLE, ColumnSpecification.PATH, ColumnSpecification.COMMENT }));
        return properties;
      }
    });
    view.refineSortOrder(TaskNode.WORKFLOW_ACTION, true);
  }

  protected void fetchHandles(List taskHandles) throws OifException {
    // Each task is fetched to reach its object handle, and all handles are then passed to
    // fetchMissingObjects in one call rather than one request per object.
    List objectHandles = new ArrayList(taskHandles.size());
    Iterator i = taskHandles.iterator();
    while (i.hasNext()) {
      CMTask task = ((CMTaskHandle)i.next()).fetchTask();
      objectHandles.add(task.getObjectHandle());
    }
    CMObjectManager manager =
            SessionData.getInstance().getUserInfo().getObjectManager();
    manager.fetchMissingObjects(objectHandles, true, false);
  }

  protected List createNodes(RequestContext context, List taskHandles)
          throws OifException {
    // Reset on each build so the notice reflects only the current set of tasks.
    _hasFoundObjectsWithoutReadPermission = false;
    List nodes = new ArrayList(taskHandles.size());
    Iterator i = taskHandles.iterator();
    while (i.hasNext()) {
      CMTaskHandle taskHandle = (CMTaskHandle)i.next();
      CMTask task = taskHandle.fetchTask();
      CMObjectHandle handle = task.getObjectHandle();
      // The lighter mini object is fetched first to check read permission; the full object is
      // fetched only for readable ones.
      CMMicroObject obj = handle.fetchMiniObject(true);
      if (obj.userHasReadPermission()) {
        CMObject object = handle.fetchObject(false);
        List actions = object.getWorkflowActions();
        String minimalAction = TaskNode.findMinimalWFAction(actions);
        _log.debug("object: " + object.getId() + "; workflow actions: " + actions +
                "; min wf action:" + minimalAction);
        TaskNode taskNode = new TaskNode(taskHandle);
        nodes.add(taskNode);
      } else {
        // Unreadable objects get no node, so the list can be shorter than taskHandles; the flag
        // makes renderAdditionalMessages print the "tasks_no_obj_perm" message.
        _hasFoundObjectsWithoutReadPermission = true;
        _log.debug("ignore unreadable object: "+handle.getObjectId());
      }
    }

    return nodes;
  }

  protected void renderAdditionalMessages(RequestContext context, HtmlWriter out) throws IOException {
    if (_hasFoundObjectsWithoutReadPermission) {
      LocalizedString msg = new LocalizedMessage("tasks_no_obj_perm",
              "com.belbelio.cm.htmlgui.browse.localizer");
      out.write(msg, context.getPreferredLocales());
    }
  }

  protected LocalizedString getMoreResultsMessage() {
    return new LocalizedMessage("there_are_more_tasks", "com.belbelio.cm.htmlgui.browse.localizer");
  }

  private void initializeNodeSelection(ListView view) {
    // Only input nodes that are TaskNodes are marked as selected by their identifier; other node
    // kinds are ignored.
    Iterator i = getInputData().getAffectedNodes().iterator();
    while (i.hasNext()) {
      Node inputNode = (Node)i.next();
      if (inputNode instanceof TaskNode) {
        view.getNodeSet().getSelectionManager().mark(
                inputNode.getIdentifier());
      }
    }
    // The list from getAffectedNodes is cleared after marking, so the preselection is applied from
    // it only once.
    getInputData().getAffectedNodes().clear();
  }
}
