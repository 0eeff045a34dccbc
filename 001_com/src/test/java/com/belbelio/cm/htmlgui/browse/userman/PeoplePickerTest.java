package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * Picking a user in the people picker of the give dialog of the workflow.
 */
public class PeoplePickerTest extends TestCase {

    public void testAnAmbiguousNameIsChosenInTheSelector() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.action("wfEdit", "2007");
        root.submit("okButton", new String[0], null);
        String give = root.action("wfGive", "2007");
        String button = BrowseUser.find(give, "name=\"(userInput\\.give_receiver\\.combo:[^\"]*)\"");
        String selector = root.submit("!" + button + ".x",
                new String[] {"give_receiver", "edit", "!" + button + ".y", "1"}, null);
        assertTrue(selector.indexOf("<h1>Choose a user or group</h1>") >= 0);
        String list = root.list();
        assertTrue(BrowseUser.text(list).indexOf("Editors") >= 0);
        root.get(BrowseUser.find(list, "ow\\('([^']*n=editor)'"));
        assertTrue(root.page().indexOf("value=\"Erika Editor\"") >= 0);
        assertEquals("", BrowseUser.errors(root.submit("okButton", new String[] {"c", "yours"}, null)));
        // the editor has the working version now, so root may take it over
        root.select("/images/logo");
        assertTrue(root.offers("Take over"));
    }
}
