package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.libs.htmlgui.SessionData;

import junit.framework.TestCase;

/**
 * Storing the chosen view mode in the user's preferences (ViewModePreferencesPage), over
 * preferences held in a map (TestSessionData, TestUserPreferences).
 */
public class ViewModePreferencesPageTest extends TestCase {

    private TestSessionData _session;

    protected void setUp() {
        _session = new TestSessionData(this);
        SessionData.setInstance(_session);
    }

    protected void tearDown() {
        SessionData.setInstance(null);
    }

    public void testTheModeGivesTheEditedFlagsAndIsStoredWithTheTemplate() throws Exception {
        // mode 1: edited contents, released templates
        ViewModePreferencesPage.storeInPreferences(null, "1", "main");
        assertEquals(Boolean.TRUE, _session.prefs.get("preferEditedContents"));
        assertEquals(Boolean.FALSE, _session.prefs.get("preferEditedTemplates"));
        assertEquals("main", _session.prefs.get("defaultTemplate"));
        assertEquals("OK", _session.prefs.get("STORE"));
        // mode 2: released contents, edited templates
        ViewModePreferencesPage.storeInPreferences(null, "2", "mastertemplate");
        assertEquals(Boolean.FALSE, _session.prefs.get("preferEditedContents"));
        assertEquals(Boolean.TRUE, _session.prefs.get("preferEditedTemplates"));
        assertEquals("mastertemplate", _session.prefs.get("defaultTemplate"));
    }
}
