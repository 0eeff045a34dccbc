/*
 * Wraps one workflow task handle as a leaf browse node that shows the task's target object. Each
 * displayed value is fetched live, from the task, then the task's object handle, then the object
 * or its edited content. Any OifException becomes null or a fallback, so the browser shows a blank
 * cell instead of failing. getPropertyValue matches the shared ColumnSpecification constants by
 * reference. The order of GOOD_WF_ACTIONS both picks a task's workflow action and sorts the
 * workflow-action column.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.RelativeDate;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NpsEntityNode;
import com.belbelio.cm.htmlgui.browse.node.ObjectPathProvidingNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectHandler;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMMicroObject;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMTask;
import com.belbelio.libs.oif.cm.CMTaskHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TaskNode extends NpsEntityNode implements ObjectHandler, ObjectPathProvidingNode {

    /**
     * Status icon returned instead of the inherited one whenever isComplete is false, including
     * when the object or content cannot be fetched.
     */
    public static final String STATE_ICON_INCOMPLETE = "incompletePrefix.png";

    public static final String PROPERTY_KEY_WORKFLOW_ACTION = "task-workflow-action";
    public static final ColumnSpecification WORKFLOW_ACTION =
            ColumnSpecification.createColumnSpec(PROPERTY_KEY_WORKFLOW_ACTION);
    public static final String PROPERTY_KEY_TASK_TYPE = "task-type";
    public static final ColumnSpecification TASK_TYPE =
            ColumnSpecification.createColumnSpec(PROPERTY_KEY_TASK_TYPE);

    // bad actions like "reject" and "revert" are not supported
    private static final List GOOD_WF_ACTIONS = Collections.unmodifiableList(
            Arrays.asList(new String[] { "forward", "commit", "sign", "release", "take" }));

    /**
     * A copy of the default property list, so the static block can append the task columns after
     * the defaults without changing Node.DEFINED_PROPERTIES_DEFAULT.
     */
    private static final List DEFINED_PROPERTIES = new ArrayList(Node.DEFINED_PROPERTIES_DEFAULT);

    static {
        DEFINED_PROPERTIES.add(ColumnSpecification.LAST_MODIFIED);
        DEFINED_PROPERTIES.add(ColumnSpecification.EDITOR);
        DEFINED_PROPERTIES.add(ColumnSpecification.COMMENT);
        DEFINED_PROPERTIES.add(ColumnSpecification.PATH_CLIPPED);
        DEFINED_PROPERTIES.add(TASK_TYPE);
        DEFINED_PROPERTIES.add(WORKFLOW_ACTION);
    }

    /**
     * The node has no parent, and the task handle is stored as the entity handle, which
     * getTaskHandle casts back.
     */
    public TaskNode(CMTaskHandle task) {
        super(null, task);
    }

    @Override
    public List getDefinedProperties() {
        return DEFINED_PROPERTIES;
    }

    @Override
    public String getInfo(List locales) {
        // The info text is the target object's path, or null when it cannot be fetched.
        return getPath();
    }

    public CMTaskHandle getTaskHandle() {
        return (CMTaskHandle) getHandle();
    }

    /**
     * Turns a fetch failure into null, which WorkflowAction.isAvailable treats as "not available".
     */
    public CMObjectHandle getObjectHandle() {
        try {
            return fetchObjectHandle();
        } catch (OifException e) {
            return null;
        }
    }

    /**
     * Takes two fetches, first the task and then its object handle, and every object-related
     * getter in this class starts here.
     */
    private CMObjectHandle fetchObjectHandle() throws OifException {
        return getTaskHandle().fetchTask().getObjectHandle();
    }

    /**
     * The result is used for the NAME and PATH columns and for getInfo, and is null when the task
     * or object fetch fails.
     */
    public String getPath() {
        try {
            return fetchObjectHandle().fetchMiniObject(true).getPath();
        } catch (OifException e) {
            return null;
        }
    }

    /**
     * Fetches the full object for its allowed workflow actions and reduces them to one preferred
     * action, or null when none of GOOD_WF_ACTIONS is allowed or a fetch fails.
     */
    public String getWorkflowAction() {
        try {
            return findMinimalWFAction(fetchObjectHandle().fetchObject(false).getWorkflowActions());
        } catch (OifException e) {
            return null;
        }
    }

    @Override
    protected List createChildren() {
        // Tasks are leaves and isFolder reports false, so building children is refused with an
        // exception.
        throw new UnsupportedOperationException("Leaf must not create children!");
    }

    public String getIconName(boolean open) {
        try {
            return ObjectNode.getIconName(
                    fetchObjectHandle().fetchMiniObject(true).getType(), open);
        } catch (OifException e) {
            return null;
        }
    }

    public String getIconPrefix(ViewConfig viewConfig) {
        try {
            CMMicroObject object = fetchObjectHandle().fetchMiniObject(true);
            return ObjectNode.getIconPrefix(
                    ObjectNode.isInactive(object, viewConfig), object.isMirror());
        } catch (OifException e) {
            // Unlike the other getters, a failure here falls back to the inherited prefix instead
            // of null.
            return super.getIconPrefix(viewConfig);
        }
    }

    @Override
    public String getRenderingClass(ViewConfig viewConfig) {
        try {
            return ObjectNode.getRenderingClass(
                    fetchObjectHandle().fetchMiniObject(true), viewConfig);
        } catch (OifException e) {
            return null;
        }
    }

    public boolean isFolder() {
        return false;
    }

    @Override
    public String getStatusIconName() {
        return isComplete() ? super.getStatusIconName() : STATE_ICON_INCOMPLETE;
    }

    /**
     * Counts as complete when the user cannot read the object or no edited content exists, since
     * there is nothing to check; a fetch failure counts as incomplete, so errors show the
     * incomplete icon.
     */
    private boolean isComplete() {
        try {
            CMMicroObject object = fetchObjectHandle().fetchMiniObject(true);
            if (!object.userHasReadPermission()) {
                return true;
            }
            CMContentHandle contentHandle = ((CMMiniObject)object).getEditedContentHandle();
            if (contentHandle == null) {
                return true;
            }
            return contentHandle.fetchContent().isComplete();
        } catch (OifException e) {
            return false;
        }
    }

    public boolean isMultiActionExecutable() {
        // True when the object allows at least one of GOOD_WF_ACTIONS.
        return getWorkflowAction() != null;
    }

    @Override
    public Object getPropertyValue(ColumnSpecification property, List locales, ViewConfig viewConfig){
        // Both NAME and PATH show the object path, and TITLE resolves the title from getTitle for
        // the requested locales.
        if (property == ColumnSpecification.NAME) {
            return getPath();
        }
        if (property == ColumnSpecification.TITLE) {
            LocalizedString title = getTitle(viewConfig);
            return title == null ? null : title.get(locales);
        }
        if (property == ColumnSpecification.LAST_MODIFIED) {
            try {
                // The task timestamp is wrapped for relative display and localized with the browse
                // bundle.
                return new RelativeDate("com.belbelio.cm.htmlgui.browse.localizer",
                        getTaskHandle().fetchTask().getTimestamp());
            } catch (OifException ignored) {
                return null;
            }
        }
        if (property == ColumnSpecification.EDITOR) {
            try {
                return getOwner(getTaskHandle().fetchTask());
            } catch (OifException ignored) {
                return null;
            }
        }
        if (property == ColumnSpecification.COMMENT) {
            try {
                return getTaskHandle().fetchTask().getComment();
            } catch (OifException ignored) {
                return null;
            }
        }
        if (property == ColumnSpecification.PATH) {
            return getPath();
        }
        if (property == TASK_TYPE) {
            try {
                // The edit flag picks both the label key and the sort key of the value.
                return new TaskTypePropertyValue(getTaskHandle().fetchTask().isEditTask());
            } catch (OifException ignored) {
                return null;
            }
        }
        if (property == WORKFLOW_ACTION) {
            // The value is built even when getWorkflowAction returns null.
            return new WorkflowActionPropertyValue(getWorkflowAction());
        }
        return super.getPropertyValue(property, locales, viewConfig);
    }

    /**
     * The order of GOOD_WF_ACTIONS decides, not the order of validActions: for ["take", "commit"]
     * the loop checks forward and then commit, so it returns "commit". An empty list gives null.
     */
    public static String findMinimalWFAction(List validActions) {
        for (Iterator i = GOOD_WF_ACTIONS.iterator(); i.hasNext();) {
            String goodAction = (String) i.next();
            if (validActions.contains(goodAction)) {
                return goodAction;
            }
        }
        return null;
    }

    /**
     * A task assigned to a user shows that user, and only a task with no user handle shows its
     * group.
     */
    private static String getOwner(CMTask task) throws OifException {
        if (task.getUserHandle() != null) {
            return task.getUserHandle().fetchUser().getDisplayTitle();
        }
        return task.getGroupHandle().fetchGroup().getDisplayTitle();
    }

    private static class WorkflowActionPropertyValue
            extends LocalizedMessage implements Comparable {

        private String _workflowAction;

        WorkflowActionPropertyValue(String workflowAction) {
            super("workflow_title_" + workflowAction, "com.belbelio.cm.htmlgui.browse.localizer");
            _workflowAction = workflowAction;
        }

        /**
         * Sorts by position in GOOD_WF_ACTIONS, from forward (0) to take (4); a null or unlisted
         * action has index -1 and sorts before all of them.
         */
        public int compareTo(Object o) {
            return (new Integer(GOOD_WF_ACTIONS.indexOf(_workflowAction)))
                    .compareTo(new Integer(GOOD_WF_ACTIONS.indexOf(((WorkflowActionPropertyValue)o)._workflowAction)));
        }
    }

    public static class TaskTypePropertyValue
            extends LocalizedMessage implements Comparable {

        private String _taskType;

        /**
         * With the sort keys "edit" and "sign", edit tasks sort before sign tasks in ascending
         * order.
         */
        TaskTypePropertyValue(boolean isEditTask) {
            super("task_type_" + (isEditTask ? "edit" : "sign"),
                    "com.belbelio.cm.htmlgui.browse.localizer");
            _taskType = (isEditTask ? "edit" : "sign");
        }

        public int compareTo(Object o) {
            return _taskType.compareTo(((TaskTypePropertyValue)o)._taskType);
        }
    }

    @Override
    protected LocalizedString getTitle(ViewConfig viewConfig) {
        try {
            CMMicroObject object = fetchObjectHandle().fetchMiniObject(true);
            if (object.userHasReadPermission()) {
                CMContentHandle contentHandle = ((CMMiniObject)object).getEditedContentHandle();
                if (contentHandle != null) {
                    return new LocalizedText(contentHandle.fetchContent().getDisplayTitle());
                }
            }
            return new LocalizedText(object.getName());
        } catch (OifException e) {
            return null;
        }
    }
}
