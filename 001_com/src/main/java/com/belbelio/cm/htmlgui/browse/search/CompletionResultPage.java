/*
 * A result page for picking one result and passing its handle back to the calling page. Results
 * are shown in a single-select view, nodes are built by the subclass through getNodeForHandle, and
 * the chosen handle is kept in _selectedHandle. accept reads the selection from the request and
 * lets setSelection fill the handle, and updateAndLeave leaves the page with that handle as its
 * result.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ListViewPage;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMRtcHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class CompletionResultPage extends ResultPage {

	/**
	 * Null when nothing is selected; it is passed as the result when the page is left.
	 */
	protected CMRtcHandle _selectedHandle;

	public CompletionResultPage(String sname) {
		super(sname, CANCEL_BUTTON | OTHER_BUTTONS, null);
	}

	protected void prepareListView(ListViewPage framePage, ViewManager manager) {
		framePage.setView(
				new SingleSelectView(
						"view",
						manager,
						new SingleSelectView.SelectionHandler() {
							public void handleSelection(
									RequestContext context, Node selection)
									throws IOException, PageException
							{
								// A click replaces the whole selection with just the clicked node
								// before the page tries to update and leave.
								getResultManager(
								).getNodeSet(
								).setSelection(
										Collections.singleton(selection));
								tryToUpdateAndLeave(context);
							}
				}, false, true));
	}

	protected final List createNodes(RequestContext context, List handles)
			throws OifException
	{
		// One node per handle, kept in handle order; the context is not used.
		List nodes = new ArrayList(handles.size());
		for (Iterator i = handles.iterator(); i.hasNext(); ) {
			Object handle = i.next();
			nodes.add(getNodeForHandle(handle));
		}
		return nodes;
	}

	protected abstract Object getNodeForHandle(Object handle);

	protected void accept(RequestContext context) {
		NodeSet nodeSet = getResultManager().getNodeSet();
		nodeSet.getSelectionManager().extractSelection(context);
		Set selection = nodeSet.getSelection();
		clearErrorBox();
		if (!selection.isEmpty()) {
			// Only the first element of the selection set is used; an empty selection clears the
			// handle.
			setSelection(selection.iterator().next());
		} else {
			_selectedHandle = null;
		}
	}

	protected abstract void setSelection(Object selection);

	protected void updateAndLeave(RequestContext context)
			throws IOException, PageException {
		leave(context, _selectedHandle, true);
	}
}
