package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.CMSystemInfo;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.search.ResultPage;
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
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A page showing a list of tasks whose objects the current user may read. Provides a refresh
 * button in addition to the buttons of the result page.
 * 
 */
public abstract class TasksPage extends ResultPage {
	/** Localizer Base Name */
	private static final String LOCALIZER_BASE_NAME =
		"com.belbelio.cm.htmlgui.browse.workflow.localizer";

	/** Localized content for the refresh button. */
	private static final LocalizedString REFRESH_BUTTON =
		new LocalizedMessage("refresh_button", LOCALIZER_BASE_NAME);

	/** Logging the internal functions of this task page */
	private static Log _log = LogFactory.getLog(TasksPage.class);

	/** Button to refresh this page. */
	private SubmitButton _refreshButton = new SubmitButton("refreshButton");

	/**
	 * Set if at least one found object has no read permission for the current user. If mixed objects
	 * with and without read permission have been found this flag is still <code>true</code>.
	 * 
	 * @see TasksPage#createNodes
	 */
	private boolean _hasFoundObjectsWithoutReadPermission;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of this page
	 * @param buttons
	 *            which buttons to show
	 * @see ResultPage#ResultPage
	 */
	public TasksPage(final String name, final int buttons) {
		// 0x80 is always OR-ed into the caller's button value, whatever the subclass passes.
		super(name, buttons | 0x80, null);
		// Pressing refresh recomputes the result. Backend OifExceptions are turned into a
		// PageException for the page framework.
		_refreshButton.addSubmitButtonListener(new SubmitButtonListener() {
			public void buttonPressed(final SubmitButtonEvent event) throws PageException,
				IOException {
				try {
					updateResult(event.getContext());
				} catch (OifException e) {
					throw BrowseUtil.createPageException(event.getContext(), e);
				}
			}
		});
	}

	/**
	 * Fetches objects for given task handles.
	 * The number of object handles to be fetched is restricted by the given size parameter.
	 * 
	 * @param context
	 *            current render context, used here for system info
	 * @param taskHandles
	 *            handles of tasks to get the objects for
	 * @param size
	 *            maximum number of objects to be fetched
	 * @return object handles
	 * @throws OifException .
	 */
	private List fetchObjects(final RequestContext context, final List taskHandles, final int size)
		throws OifException {

		final CMSystemInfo systemInfo = context.getSystemInfo();
		final CMObjectManager manager = systemInfo.getObjectManager();

		// Determine some of the handles
		final List objHandles = new ArrayList(size);
		// size must not exceed taskHandles.size(), or subList throws IndexOutOfBoundsException.
		// createNodes ensures this with Math.min.
		for (Iterator i = taskHandles.subList(0, size).iterator(); i.hasNext();) {
			final CMTaskHandle t = (CMTaskHandle) i.next();
			CMTask task = t.fetchTask();
			objHandles.add(task.getObjectHandle());
		}

		// Fetch the objects in bulk before they are inspected one by one
		manager.fetchMissingObjects(objHandles, true, false);
		return objHandles;
	}

	/** {@inheritDoc} */
	protected List createNodes(
		final RequestContext context, 
		final List taskHandles, 
		final boolean applyLimit)
			throws OifException, IOException {
		
		// With applyLimit, at most 200 objects are prefetched. For example, 350 tasks prefetch the
		// first 200.
		final List objectHandles =
			fetchObjects(context, taskHandles,
				applyLimit ? Math.min(200, taskHandles.size()) : taskHandles.size());

		// Set again below for every object the user may not read
		_hasFoundObjectsWithoutReadPermission = false;
		final List nodes = new ArrayList(objectHandles.size());
		final NodeSet nodeSet = this.getResultManager().getNodeSet();
		for (Iterator i = taskHandles.iterator(); i.hasNext();) {
			final CMTaskHandle taskHandle = (CMTaskHandle) i.next();
			CMTask task = taskHandle.fetchTask();
			CMObjectHandle objHandle = task.getObjectHandle();
			// Now get the mini-object and check the permission.
			CMMicroObject obj = objHandle.fetchMiniObject(true);
			if (obj.userHasReadPermission()) {
				// Object is readable, so the full object is fetched for its workflow actions
				CMObject object = objHandle.fetchObject(false);
				List actions = object.getWorkflowActions();
				String minimalAction = TaskNode.findMinimalWFAction(actions);
				_log.debug("object: " + object.getId() + "; workflow actions: "
					+ actions + "; min wf action:" + minimalAction);
				// TaskNode fetches the task and object again in refreshInternal. The values found
				// here are used only for the debug log.
				TaskNode taskNode = new TaskNode(taskHandle);
				nodes.add(taskNode);
			} else {
				// User is not able to see this object, so it will not be shown in the search
				// results.
				_hasFoundObjectsWithoutReadPermission = true;
				_log.debug("ignore unreadable object: " + objHandle.getObjectId());
			}
		}
		return nodes;
	}

	/** {@inheritDoc} */
	protected void initForm() throws OifException, PageException {
		super.initForm();
		// Added after the base form is built so the refresh button's events reach this page.
		getForm().addOrReplace(_refreshButton);
	}

	// hook method from ResultPage to render additional submit buttons
	/** {@inheritDoc} */
	protected void renderAdditionalSubmitButtons(final RequestContext context, final HtmlWriter out)
		throws IOException {
		final List locales = context.getPreferredLocales();
		Html.renderButton(context, out, _refreshButton, REFRESH_BUTTON.get(locales));
	}

	/** {@inheritDoc} */
	protected void renderAdditionalMessages(final RequestContext context, final HtmlWriter out)
		throws IOException {
		// One generic message is shown however many tasks were hidden for lack of read permission.
		if (_hasFoundObjectsWithoutReadPermission) {
			final LocalizedString msg = new LocalizedMessage("tasks_no_obj_perm",
				LOCALIZER_BASE_NAME);
			out.write(msg, context.getPreferredLocales());
		}
	}

	/** {@inheritDoc} */
	protected LocalizedString getMoreResultsMessage() {
		return new LocalizedMessage("there_are_more_tasks", LOCALIZER_BASE_NAME);
	}

	/** {@inheritDoc} */
	protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
		this.renderFrame(context, out, null, null);
	}
}
