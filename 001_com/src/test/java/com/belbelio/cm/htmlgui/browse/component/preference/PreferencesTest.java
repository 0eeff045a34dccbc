/*
 * Drives the browse window as the users guest and root through BrowseUser: each preference page is
 * reached by loading the browse page and choosing a menu item, then forms are submitted and the
 * pages opened again to read the stored values. One guest session is kept through the several
 * pages of testPreferencesAreStoredAndUsed, and a fresh session shows what was stored beyond it.
 * The password test changes guest's password and sets it back at its end, so other tests that log
 * in as guest/guest keep working.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.BrowseUser;

import junit.framework.TestCase;

/**
 * The preference pages of the browse window and the change of the password.
 */
public class PreferencesTest extends TestCase {

    /**
     * Loading the browse page first makes each menu item be taken from the browse window, whatever
     * page the user was on before.
     */
    private static String open(BrowseUser user, String item) throws Exception {
        user.get(user.browsePage());
        return user.menu(item);
    }

    public void testPreferencesAreStoredAndUsed() throws Exception {
        BrowseUser guest = new BrowseUser("guest", "guest");
        String confirmation = "name=\"userInput.wantWorkflowConfirmation\" value=\"true\" class=\"input-checkbox\" checked";
        String general = open(guest, "General");
        assertTrue(general.indexOf(confirmation) >= 0);
        assertTrue(general.indexOf("type=\"submit\" value=\"Defaults\"") >= 0 && general.indexOf("???") < 0);
        // The checkbox is submitted with a null value; reopening the page shows it no longer
        // checked, so the change was stored.
        guest.submit("okButton", new String[] {"wantWorkflowConfirmation", null}, null);
        assertTrue(open(guest, "General").indexOf(confirmation) < 0);

        open(guest, "Layout");
        // An empty error text means the layout form was accepted.
        assertEquals("", BrowseUser.errors(guest.submit("okButton", new String[] {"browserName", "lb"}, null)));
        // a new session starts with the list browser
        assertTrue(new BrowseUser("guest", "guest").page().indexOf("/lb*") >= 0);

        open(guest, "External editors");
        guest.submit("okButton", new String[] {"externalEditors_html", "notepad"}, null);
        assertTrue(open(guest, "External editors").indexOf("value=\"notepad\"") >= 0);

        open(guest, "Colours and fonts");
        assertEquals("", BrowseUser.errors(guest.submit("okButton", new String[0], null)));

        open(guest, "View mode");
        // With storeInPreferences set, mode 0 is kept and shows as the checked radio button when
        // the page is opened again.
        guest.submit("okButton", new String[] {"viewMode", "0", "storeInPreferences", "true"}, null);
        assertTrue(open(guest, "View mode").indexOf("value=\"0\" checked") >= 0);
    }

    public void testAFixedPreferenceHidesTheModesAgainstIt() throws Exception {
        BrowseUser root = new BrowseUser("root", "root");
        root.get(root.browsePage());
        // Opens the window URL of the first ow('...') call whose query has a parameter a ending in
        // "reviewer"; the view mode page is read there, before switching to the URL ending in
        // "editor".
        root.get(BrowseUser.find(root.page(), "ow\\('([^']*a=\\w+reviewer&[^']*)'"));
        String modes = BrowseUser.text(root.menu("View mode"));
        root.get(root.browsePage());
        root.get(BrowseUser.find(root.page(), "ow\\('([^']*a=\\w+editor&[^']*)'"));
        // the role fixes edited contents
        assertTrue(modes, modes.indexOf("Edited contents, released templates") >= 0
                && modes.indexOf("Edited contents and templates") >= 0
                && modes.indexOf("Released contents") < 0);
    }

    public void testTheOldPasswordIsChecked() throws Exception {
        BrowseUser guest = new BrowseUser("guest", "guest");
        open(guest, "Change password");
        // Each refusal comes back as an error text ending in a line break; only the third
        // submission, with the right old password and matching repeats, is accepted.
        String page = guest.submit("okButton", new String[] {"password_old", "wrong",
            "password_new", "secret", "password_repeat", "secret"}, null);
        assertTrue(BrowseUser.errors(page), BrowseUser.errors(page).indexOf("the old password is wrong") >= 0);
        page = guest.submit("okButton", new String[] {"password_old", "guest",
            "password_new", "secret", "password_repeat", "other"}, null);
        assertEquals("The two new passwords differ.\n", BrowseUser.errors(page));
        guest.submit("okButton", new String[] {"password_old", "guest",
            "password_new", "secret", "password_repeat", "secret"}, null);
        assertEquals("", BrowseUser.errors(guest.page()));

        // Logging in with the new password proves the change; setting it back to "guest" restores
        // the login that the other tests rely on.
        guest = new BrowseUser("guest", "secret");
        open(guest, "Change password");
        guest.submit("okButton", new String[] {"password_old", "secret",
            "password_new", "guest", "password_repeat", "guest"}, null);
        assertEquals("", BrowseUser.errors(guest.page()));
    }
}
