/*
 * A selection handler that makes a node picked on a result page the browse manager's primary
 * selection, then leaves the result page with commit. The manager comes from the result page's
 * return page, which must be a SelectPage or the cast fails.
 */
package com.belbelio.cm.htmlgui.browse.search;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.browser.SingleSelectView;
import com.belbelio.cm.htmlgui.browse.component.select.SelectPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.Rootpub;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

class ChangePrimarySelection implements SingleSelectView.SelectionHandler {
	private final ResultPage _resultPage;

	ChangePrimarySelection(ResultPage page) {
		super();
		_resultPage = page;
	}

	public void handleSelection(RequestContext context, Node sel)
			throws IOException, PageException {
		BrowseManager manager = ((SelectPage)_resultPage.getReturnPage()).getBrowseManager();

		try {
			// For a Rootpub tree the object is fetched by the node's object id, so the selected
			// node must be an ObjectNode; any other tree is asked for the child with the node's
			// sub-id.
			if (manager.getTree() instanceof Rootpub) {
				Rootpub tree = ((Rootpub)manager.getTree());
				manager.setPrimarySelection(
						this,
						tree.fetchById(((ObjectNode)sel).getObjectHandle().getObjectId()),
						false);
			}
			else {
				manager.setPrimarySelection(
						this,
						manager.getTree().getChildWithSubId(sel.getSubId()),
						false);
			}

			_resultPage.leave(context, true);
		} catch (OifException e) {
			throw BrowseUtil.createPageException(context, e);
		}
	}
}
