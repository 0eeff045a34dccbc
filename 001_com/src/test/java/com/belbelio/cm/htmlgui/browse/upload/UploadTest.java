/*
 * Imports files into /news through the browse menu and checks the dialog that follows each upload.
 * The helper selects /news and opens Import file before every submit, so each call starts from the
 * same form. The tests choose the object class for a new name and then for a name already taken,
 * expect an empty file to be refused on the import page, and import onto an object another user
 * edits, which first asks whether to take it over.
 */
package com.belbelio.cm.htmlgui.browse.upload;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * Importing a file into a folder, with the question for the object class that follows.
 */
public class UploadTest extends TestCase {

    /**
     * Sends the content as UTF-8 bytes in the file field userInput.filename with no other fields
     * and returns the page the server answers with.
     */
    private static String upload(BrowseUser user, String name, String content) throws Exception {
        user.select("/news");
        user.menu("Import file");
        return user.submit("import", new String[0],
                BrowseUser.file("userInput.filename", name, content.getBytes("UTF-8")));
    }

    public void testAFileBecomesAnObjectOfTheClassChosen() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        String question = upload(root, "imported.html", "<html><body><p>Imported</p></body></html>");
        assertTrue(question.indexOf("Please choose the object class of the new object.") >= 0);
        // An empty error text means the class choice was accepted and the object created.
        assertEquals("", BrowseUser.errors(root.submit("okButton",
                new String[] {"objClass.h", "document"}, null)));
        assertTrue(root.select("/news/imported").indexOf("<title>Home/News/imported") >= 0);

        // the name is taken now
        upload(root, "imported.html", "<p>again</p>");
        // The duplicate name is only reported once the class is chosen again.
        root.submit("okButton", new String[] {"objClass.h", "document"}, null);
        assertTrue(BrowseUser.text(root.page()).indexOf("/news holds imported already") >= 0);
    }

    public void testAnEmptyFileIsRefused() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        String page = upload(root, "nothing.html", "");
        // The quotes around the file name come back escaped with backslashes, and the message ends
        // with a newline.
        assertEquals("The file \\\"nothing.html\\\" is empty.\n", BrowseUser.errors(page));
        // The session stays on the import page instead of moving on to the class question.
        assertTrue(root.url().indexOf("/ImportFile_") >= 0);
    }

    public void testImportIntoAnObjectAnotherUserEditsAsksToTakeIt() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/news/launch");
        // Before the import another user holds the object, so Take over is offered.
        assertTrue(root.offers("Take over"));
        root.menu("Import file");
        String question = root.submit("import", new String[] {"importType", "content"},
                BrowseUser.file("userInput.filename", "launch.html",
                        "<p>Taken over</p>".getBytes("UTF-8")));
        assertTrue(BrowseUser.text(question).indexOf(
                "The object is being edited by Erika Editor . Do you want to take it over?") >= 0);
        // Confirming the question with no fields takes the object over and stores the file.
        assertEquals("", BrowseUser.errors(root.submit("okButton", new String[0], null)));
        root.select("/news/launch");
        assertFalse(root.offers("Take over"));
        // The download returns exactly the imported text.
        assertEquals("<p>Taken over</p>", root.menu("Download"));
    }
}
