/*
 * Builds an edit form for a content object's name, object class, workflow and export-suppression
 * flag, and copies the accepted values back onto the object. entered creates only the field for
 * the requested attribute name, or all four when no attribute name is given, and sets every other
 * field reference to null. accept, renderFields and store then act only on the fields that are
 * non-null, so entered must run before them. accept changes the object in memory only; store
 * persists it. The chosen object class is also recorded in the session's "objClassHistory"
 * preference, which the class field reads when it is built.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.component.BooleanField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.SubpageField;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMWorkflow;
import com.belbelio.libs.oif.cm.CMWorkflowHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.History;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObjectEditPage extends EditPage {
	private static final LocalizedString LABEL_NAME = new LocalizedMessage("object_name", "com.belbelio.cm.htmlgui.browse.localizer");
	private static final LocalizedString LABEL_WORKFLOW = new LocalizedMessage("object_workflow", "com.belbelio.cm.htmlgui.browse.localizer");
	private static final LocalizedString LABEL_SUPPRESS_EXPORT = new LocalizedMessage("object_suppressexport", "com.belbelio.cm.htmlgui.browse.localizer");

	/**
	 * Each of these four fields is null when entered skipped it because a different attribute was
	 * requested; the later methods test exactly that null to decide what to apply and render.
	 */
	private TextField _nameField;
	private ObjClassFieldWithHistory _objClassField;
	private EnumField _workflowField;
	private BooleanField _exportField;
	
	public ObjectEditPage(final String name) {
		super(name, false);
		addAutoFocusScript();
		setTitle(new LocalizedMessage("object_edit_title", "com.belbelio.cm.htmlgui.browse.localizer"));
		addXmlapiErrorCodeToDisplay(55006);
	}
	
	public void returningFromFieldSubpage(final RequestContext context, final SubpageField field, final boolean isAccept) {
		// The form is re-validated only when the field subpage was accepted, so a cancelled
		// selection leaves the form's validation state as it was.
		if(isAccept) validate();
	}

	protected void entered(final RequestContext context, GuiSubpage.BasicInputData data) throws IOException, PageException {
		super.entered(context, data);
		EditPage.Data d = (EditPage.Data) data;
		try {
			final CMRtcManager rm = SystemInfo.getInstance().getRtcManager();
			final String attName = d.getAttributeName();
			// Example: with attribute name "workflow" only the workflow block below runs, while
			// the name, object class and export fields are set to null, so the page edits that
			// single attribute.
			if (attName == null || attName.equals("name")) { 
				_nameField = new TextField("name", LABEL_NAME, getObject().getName());
				_nameField.setRequired(true);
				_nameField.setWantsTableCellRendering(true);
				getForm().add(_nameField);
			} else {
				_nameField = null;
			}
			if (attName == null || attName.equals("objClass")) {
				final Set validHandles = getObject().getHandle().fetchValidObjectClassHandles();
				_objClassField = new ObjClassFieldWithHistory("objClass", rm, d.getManager(), 
						validHandles, context.getPreferredLocales(),
						(History) SessionData.getInstance().getPreferences().get("objClassHistory"), 5);
				final CMObjClassHandle currHandle = getObject().getObjClassHandle();
				// The current class is preselected only if it is among the valid handles;
				// otherwise the required field starts empty and the user must choose a class
				// before the form passes validation.
				if (validHandles.contains(currHandle)) {
					_objClassField.setFieldValue(currHandle);
				}
				_objClassField.setRequired(true);
				_objClassField.setListener(this);
				_objClassField.setWantsTableCellRendering(true);
				getForm().add(_objClassField);
			} else {
				_objClassField = null;
			}
			if (attName == null || attName.equals("workflow")) {
				List items = null;
				Collection allWorkflowHandles = rm.fetchWorkflowHandles(null);
				if (allWorkflowHandles != null) {
					// Each workflow becomes a selection item whose value is its name and whose
					// shown text is its title; accept turns the chosen name back into a handle
					// with getWorkflowHandle.
					items = new ArrayList(allWorkflowHandles.size());
					Iterator iter = allWorkflowHandles.iterator();
					while (iter.hasNext()) {
						CMWorkflow wf = ((CMWorkflowHandle) iter.next()).fetchWorkflow();
						items.add(new StringSelectionItem(wf.getName(), wf.getTitle(), null));
					}
				}
				_workflowField = new EnumField("workflow", LABEL_WORKFLOW, items);
				// The empty choice lets an object without a workflow keep the field unset, which
				// accept turns back into a null workflow.
				_workflowField.setOffersNilValue(true);
				if (getObject().getWorkflowHandle() != null) {
					_workflowField.setFieldValue(getObject().getWorkflowHandle().getName());
				}
				_workflowField.setWantsTableCellRendering(true);
				getForm().add(_workflowField);
			} else {
				_workflowField = null;
			}
			if (attName == null || attName.equals("suppressexport")) {
				_exportField = new BooleanField("suppressexport", LABEL_SUPPRESS_EXPORT, new Boolean(getObject().isExportSuppressed()));
				_exportField.setWantsTableCellRendering(true);
				getForm().add(_exportField);
			} else {
				_exportField = null;
			}
		} catch (OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
		// Validation runs once, after all requested fields have been added, so their initial
		// values are checked before the first render.
		getForm().validateInput();
	}
	
	protected boolean influencesMirrors(final GuiSubpage.BasicInputData data) {
		final String editedAttr = ((Data) data).getAttributeName();
		// Only a pure name edit reports no effect on mirrors. For example, null gives true,
		// "workflow" gives true and "name" gives false.
		return editedAttr == null || !editedAttr.equals("name");
	}
	
	protected void accept(RequestContext context) {
		final CMRtcManager rtcMgr = SystemInfo.getInstance().getRtcManager();
		if (_nameField != null) {
			getObject().setName( (String) _nameField.getFieldValue() );
			final Node parent = getAffectedNode().getParent();
			if (parent != null) {
				// force the parent to re-fetch its children so the name change shows up in the navigation
				parent.forgetChildren();
			}
		}
		if (_objClassField != null) {
			final CMObjClassHandle newObjClassHandle = (CMObjClassHandle) _objClassField.getFieldValue();
			getObject().setObjClass( newObjClassHandle );
			((History) SessionData.getInstance().getPreferences().get("objClassHistory")).add(newObjClassHandle.getIdentifier());
		}
		if (_workflowField != null) {
			final String selectedWorkflowName = (String) _workflowField.getFieldValue();
			// A null selection means the empty choice was kept, and it becomes a null workflow
			// instead of a lookup by name.
			getObject().setWorkflow(selectedWorkflowName == null ? null : rtcMgr.getWorkflowHandle(selectedWorkflowName));
		}
		if (_exportField != null) {
			getObject().suppressExport(((Boolean) _exportField.getFieldValue()).booleanValue());
		}
	}
	
	// Methods for GuiSubpage ***********************************************

	protected void store(RequestContext context) throws OifException {
		// Persists the changes made in memory by accept; errors are passed on to the caller as
		// OifException.
		getObject().store();
	}
		
	protected void renderFields(final RequestContext context, final HtmlWriter out) throws IOException {
		// Rows follow the order in which entered added the fields, and only fields that entered
		// actually created get a row.
		if (_nameField != null) {
			out.write("<tr class=\"input-row\">");
			_nameField.render(context, out);
			out.write("</tr>");
		}
		if (_objClassField != null) {
			out.write("<tr class=\"input-row\">");
			_objClassField.render(context, out);
			out.write("</tr>");
		}
		if (_workflowField != null) {
			out.write("<tr class=\"input-row\">");
			_workflowField.render(context, out);
			out.write("</tr>");
		}
		if (_exportField != null) {
			out.write("<tr class=\"input-row\">");
			_exportField.render(context, out);
			out.write("</tr>\n");
		}
	}
	
}
