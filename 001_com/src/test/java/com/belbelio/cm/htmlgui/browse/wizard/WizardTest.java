/*
 * Walks a custom command's dialog from the /news menu to its close. A blank text is answered with
 * the form again, a real text is echoed back with a bracketed number, and the close button ends
 * the dialog so that no wizard field remains on the page.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * A custom command with dialogs (the stand-in's echo wizard) run to its end.
 */
public class WizardTest extends TestCase {

    public void testTheWizardAsksUntilItHasATextAndShowsIt() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.select("/news");
        String page = root.menu("Echo wizard");
        assertTrue(page, page.indexOf("<h1>Echo</h1>") >= 0 && page.indexOf("value=\"OK\"") >= 0);
        // A single space counts as no text, so the same form comes back.
        page = root.submit("!wizardForm.ok", new String[] {"!wizardForm.text", " "}, null);
        assertTrue(page, page.indexOf("name=\"wizardForm.text\"") >= 0);
        page = root.submit("!wizardForm.ok", new String[] {"!wizardForm.text", "hello"}, null);
        assertTrue(page, BrowseUser.text(page).indexOf("hello [2002]") >= 0);
        page = root.submit("!wizardForm.close", new String[0], null);
        assertTrue(page, page.indexOf("name=\"wizardForm") < 0);
    }
}
