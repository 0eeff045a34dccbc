/*
 * Reminder action that deletes the reminders of the selected nodes after the user confirms. The
 * question page shows the delete question for the nodes; only a confirmed answer collects every
 * node's object id and deletes all the reminders in one call.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.QuestionPage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteReminders extends ReminderAction {

    protected void execute(ViewManager manager, final RequestContext context,
            final List nodes, boolean tryToKeepSelection) throws IOException,
            PageException {

        // With no nodes selected nothing happens, not even the question.
        if (nodes.isEmpty())
            return;
        QuestionPage.enter(context, getTitle(), null,
                ReminderEditPage.DELETE_QUESTION, nodes, null,
                new QuestionPage.AnswerListener() {
                    public void questionAnswered(PageReturnEvent event,
                            boolean confirmed) throws IOException,
                            PageException {
                        // A declined question deletes nothing.
                        if (confirmed) {
                            try {
                                List objectIds = new ArrayList(nodes.size());
                                Iterator i = nodes.iterator();
                                while(i.hasNext()) {
                                    // Each selected node must be an ObjectHandler, or the cast
                                    // throws ClassCastException.
                                    ObjectHandler node = (ObjectHandler) i.next();
                                    CMObjectHandle handle = node.getObjectHandle();
                                    objectIds.add(handle.getObjectId());
                                    // Each handle is refreshed while the ids are collected, before
                                    // the single delete call.
                                    handle.refresh();
                                }
                                ReminderEditPage.getAccessor().deleteReminders(
                                        objectIds);
                            } catch (LocalizableException e) {
                                // Failures are wrapped using the context of the answer event, the
                                // request in which the question was answered.
                                throw BrowseUtil.createPageException(event
                                        .getContext(), e);
                            }
                        }
                    }
                });
    }

    public String getDesiredWindowType() {
        return "xxs";
    }
}
