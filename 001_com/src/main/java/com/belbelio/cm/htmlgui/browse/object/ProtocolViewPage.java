/*
 * Lists the log entries of the affected object. fetchLogData loads the object and asks the
 * session's object manager for all log entry fields of that object's id. fetchNodes wraps each
 * entry in a LogEntryNode, and initForm makes the list sort by timestamp after the base setup.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.node.LogEntryNode;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMLogEntry;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProtocolViewPage extends ObjectListViewPage {

    public ProtocolViewPage(String name) {
        super(name, true);
        setTitle(new LocalizedMessage("protocol_view_page_title", "com.belbelio.cm.htmlgui.browse.localizer"));
    }

    protected void initForm() throws OifException, PageException {
        super.initForm();
        // Sorts by LogEntryNode.TIMESTAMP, passing false as the direction flag.
        getListView().refineSortOrder(LogEntryNode.TIMESTAMP, false);
    }

    /**
     * Constructs a LogEntryNode for each log entry of the current object.
     */
    protected List fetchNodes(RequestContext context, NodeSet nodes) throws PageException {
        List logs = fetchLogData(context);
        List nodeList = new ArrayList();
        if (logs != null) {
            // Ids are positions in the fetched order, so the first entry gets "0" and the third
            // gets "2". A null result gives an empty list.
            int id = 0;
            for (Iterator iter = logs.iterator(); iter.hasNext(); ++id) {
                CMLogEntry entry = (CMLogEntry) iter.next();
                nodeList.add(new LogEntryNode(entry, String.valueOf(id)));
            }
        }
        return nodeList;
    }

    /**
     * Fetches the log entries for the current object.
     */
    private List fetchLogData(RequestContext context) throws PageException {
        try {
            ObjectNode affectedNode = (ObjectNode) getAffectedNode();
            // Fetched only to read the object id used in the log query.
            CMObject _currentObject = affectedNode.getObjectHandle().fetchObject(true);
            CMObjectManager objectManager =
                SessionData.getInstance().getUserInfo().getObjectManager();
            List logs = null;
            logs =
                objectManager.fetchLogEntriesForObject(
                    _currentObject.getId(),
                    Arrays.asList(CMLogEntry.ALL_FIELDS));
            return logs;

        } catch (OifException e) {
            // Turns the OifException into a PageException for the page framework.
            throw BrowseUtil.createPageException(context, e);
        }
    }

}
