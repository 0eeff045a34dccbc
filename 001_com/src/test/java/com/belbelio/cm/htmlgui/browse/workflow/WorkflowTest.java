/*
 * Runs workflow actions on seeded objects through a browse session and checks which menu items
 * each resulting state offers. The helper opens an action page by its item and object id, checks
 * its heading and confirms it with a comment, expecting no errors. The first test chains edit,
 * commit and release, deactivates and unreleases a second object, and then expects a refused
 * take-over to be reported. The second test filters the tasks overview and finishes one task.
 */
package com.belbelio.cm.htmlgui.browse.workflow;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * The workflow actions of the browse window, each through its action page with a comment, and
 * the task pages.
 */
public class WorkflowTest extends TestCase {

    private static void act(BrowseUser user, String item, String objectId, String title)
            throws Exception {
        // The current page is the assert message, so a wrong heading shows what was answered.
        assertTrue(user.page(), user.action(item, objectId).indexOf("<h1>" + title + "</h1>") >= 0);
        // The item name doubles as the comment text.
        assertEquals("", BrowseUser.errors(user.submit("okButton", new String[] {"c", item}, null)));
    }

    public void testActionsFollowTheStateAndARefusedOneIsShown() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        act(root, "wfEdit", "2005", "Edit");
        root.select("/about");
        // After Edit the object offers Commit and no longer Edit.
        assertTrue(root.offers("Commit") && !root.offers("Edit"));
        act(root, "wfCommit", "2005", "Commit");
        act(root, "wfRelease", "2005", "Release");
        root.select("/about");
        // Once released, the object offers Edit again and no longer Release.
        assertTrue(root.offers("Edit") && !root.offers("Release"));
        act(root, "wfDeactivate", "2013", "Deactivate");
        act(root, "wfUnrelease", "2013", "Unrelease");
        root.select("/news/feed");
        assertFalse(root.offers("Unrelease"));

        // The report's content is committed: it cannot be taken over.
        root.action("wfTake", "2009");
        // The take-over is confirmed with a comment, and the failure comes back as an alert naming
        // the objects and the reason.
        String alert = BrowseUser.text(root.submit("okButton", new String[] {"c", "mine"}, null));
        assertTrue(alert, alert.indexOf("The workflow action failed for these objects:") >= 0
                && alert.indexOf("the content is committed") >= 0);
    }

    public void testFinishTasksAndTheOverview() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/");
        root.menu("Tasks overview");
        assertTrue(BrowseUser.text(root.list()).indexOf("You have no tasks.") >= 0);
        // Only with the own_and_group filter does the report task appear in the overview.
        root.submit("magicRefresh", new String[] {"filter", "own_and_group"}, null);
        assertTrue(BrowseUser.text(root.list()).indexOf("Report 2023, revised") >= 0);

        root.select("/");
        root.menu("Finish tasks");
        assertTrue(BrowseUser.text(root.list()).indexOf("Please approve the revised report") >= 0);
        // Chooses the task by its number before confirming it on the Finish tasks page.
        root.submit("continueButton", new String[] {"!n", "5001"}, null);
        assertTrue(root.page().indexOf("<h1>Finish tasks</h1>") >= 0);
        assertEquals("", BrowseUser.errors(root.submit("okButton", new String[] {"c", "ok"}, null)));
        root.select("/");
        root.menu("Finish tasks");
        // After the task is finished the list is empty again.
        assertTrue(BrowseUser.text(root.list()).indexOf("You have no tasks.") >= 0);
    }
}
