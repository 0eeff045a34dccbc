/*
 * In-memory preferences for tests, so that ViewModePreferencesPage.storeInPreferences can run
 * without a backend.
 */
package com.belbelio.cm.htmlgui.browse.component.preference;

import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.HashMap;
import java.util.Map;

/**
 * The base is given only nulls, so every call the page makes must be served by the overrides here.
 */
class TestUserPreferences extends UserPreferences {
    private Map _values;
    private final TestSessionData sessionData;


    TestUserPreferences(TestSessionData sessionData, XMLAPIConfig apiConfig,
            XMLAPIClient apiClient, Role role, Map callbacks) {
        super(apiConfig, apiClient, role, callbacks);
        this.sessionData = sessionData;
        _values = new HashMap();
    }

    public Object get(String preferenceName) throws IllegalArgumentException {
        return _values.get(preferenceName);
    }

    public void set(String preferenceName, Object preferenceValue)
            throws IllegalArgumentException {
        _values.put(preferenceName, preferenceValue);
    }

    /**
     * Leaves a STORE entry with the value OK in the map, so a test can check that storing was
     * reached.
     */
    public void store(UserInfo userInfo, String login)
            throws XMLAPIException, ConfigException {
        _values.put("STORE", "OK");
    }

    /**
     * Never fixed, so storeInPreferences writes all three preferences and initForm removes no view
     * modes or templates.
     */
    public boolean isFixed(String preferenceName)
            throws IllegalArgumentException {
        return false;
    }
}
