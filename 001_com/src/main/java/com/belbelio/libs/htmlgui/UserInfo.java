package com.belbelio.libs.htmlgui;

import com.belbelio.cm.htmlgui.UserDateFormat;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.jif.cache.CMCachedUserData;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.UserDoesNotExistException;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores all necessary information for the current user such as his login name,
 * a reference to an XmlapiClient, his preferences, etc. UserInfo is meant as
 * a session variable, stored in the user's session.
 */
public class UserInfo {
    private final static String DEFAULT_LANGUAGE = "de";

    private static Log _log = LogFactory.getLog(UserInfo.class);
    private final String _login;
    private XMLAPIClient _client;
    private XmlConfig _preferences;
    private CMUser _currentUser;
    /**
     * -1 means the preferences have never been read; updatePreferences treats it as an immediate
     * reason to read them.
     */
    private long _lastUpdate = -1;
    private Localizer _localizer;
    private CMObjectManager _objectManager;
    private List _preferredLocales;
    private CMCachedUserData _userData;
    private SimpleDateFormat _userDateFormat;

    /**
     * lists the user-preferred languages.
     */
    public static final String KEY_LANGUAGES = "languages";
    /**
     * determines the authentication method.<br>
     * This method has the following valid values:<br>
     * <ul>
     * <li><code>builtin</code> to use internally managed passwords</li>
     * <li><code>basic</code> to use HTTP basic authentication.</li>
     * </ul>
     */
    public static final String KEY_AUTHENTICATION_BASIC = "basic";
    public static final String KEY_AUTHENTICATION_BUILTIN = "builtin";

    /**
     * Constructs a UserInfo object for a given user.
     *
     * @param login  the login name of the user
     */
    public UserInfo(String login) {
        super();
        _login = login;
        _localizer = Localizer.getLocalizer();
        SystemInfo info = SystemInfo.getInstance();
	_client = info.createClient();
	// The login is set on the client before the client is handed to the user-data accessor here
	// and, later, to the object manager. All of them therefore share one client and one login.
	_client.setLogin(_login);
        _userData = new CMCachedUserData(_login,
                         new CMUserProxyAccessor(
                                 SystemInfo.getInstance().getXmlapiConfig(),
                                 _client)
                     );
    }

    /**
     * Protected Constructor for dependency injection.
     * Using this constructor UserInfo will not be fully initialized. Following components
     * have to be injected afterwards (if required):
     *     _login, _client, _preferences, _localizer, _objectManager, _preferredLocales
     */
    protected UserInfo() {
      // Only the login is set here. Every other field stays null until it is injected, so calling
      // getLocale, getPreferences or cleanup earlier fails.
      _login = "root";
    }

    /**
     * Must be called if this object is no longer needed.
     */
    public void cleanup() {
        // Until a forced updatePreferences has run, _objectManager is null and there is nothing to release.
        if (_objectManager != null) {
            _objectManager.cleanup();
        }
    }

    /**
     * Get the XMLAPIClient used to communicate with the server.
     *
     * @return a reference to the XMLAPIClient
     */
    public XMLAPIClient getClient() {
        return _client;
    }

    /**
     * Returns the preferences for the current user. This requires an
     * <em>update</em> for the preferences to ensure that the latest version is
     * returned.
     *
     * @return the preferences for the current user
     */
    public XmlConfig getPreferences() {
        return _preferences;
    }

    /**
     * @return the last time the user preferences were updated.
     */
    public long getLastUpdateTime() {
        return _lastUpdate;
    }

    /**
     * @return the user-preferred locale representing the user's language
     *         setting.
     */
    public Locale getLocale() {
        // updateLocalizer always leaves at least one entry, so index 0 exists once preferences
        // have been read.
        return (Locale) _preferredLocales.get(0);
    }

    /**
     * @return the localizer configured with the user-preferred language
     *         setting.
     */
    public Localizer getLocalizer() {
        return _localizer;
    }


    /**
     * Returns the key for accessing the specific language within
     * a map of available languages.
     * @param key      the language key
     * @return         the key for accessing the object of interest
     */
    public String getKeyForLanguage(String key) {
        String keyInUserLanguage = key;
        String language = this.getLocale().getLanguage();

        // For key "title" and a German locale this gives "title.de".
        keyInUserLanguage = key + "." + language;
        return keyInUserLanguage;
    }

    /**
     * @return the user's login name
     */
    public String getLogin() {
        return _login;
    }

    /**
     * @return the CMObjectManager
     */
    public CMObjectManager getObjectManager() {
        if(_objectManager == null) {
            throw new IllegalStateException("The object manager has not been set yet.");
        }
        return _objectManager;
    }

    /**
     * @return a reference to the preffered locales of the user.
     */
    public List getPreferredLocales() {
        return _preferredLocales;
    }

    /**
     * @return the CMUser object of the current user
     */
    public CMUser getUser() {
        if(_currentUser == null) {
            throw new IllegalStateException("The current User has not been set yet.");
        }
        return _currentUser;
    }

    /**
     * @return the pre-loaded user user-data.
     */
    public CMCachedUserData getUserData() {
        return _userData;
    }


    public SimpleDateFormat getUserDateFormat() {
        // Created once and cached. If creation fails, null is returned and nothing is cached, so
        // the next call tries again.
        if (_userDateFormat == null) {
            try {
                _userDateFormat = UserDateFormat.getInstance(this);
            } catch (LocalizableException e) {
                return null;
            }
        }
        return _userDateFormat;
    }

    /**
     * @return the displayed name for the user.
     */
    public String getUserRealName() {
        if (_currentUser == null) {
            // An empty name is returned until a forced update has fetched the user.
            return "";
        }
        return _currentUser.getRealName();
    }


    /**
     * Initialize user data. Call this for example after changing
     * user credentials, to ensure that user data is actual.
     */
    public synchronized void initUserData() throws XMLAPIException, ConfigException {
        _log.debug("initUserData");
        // Forcing rereads the preferences regardless of the interval and sets up the object
        // manager and the current user.
        updatePreferences(true);
    }


    /**
     * Tells the UserInfo that the user preferences have changed.
     * The preferences are requested from the server in order to get the
     * new values.
     * @throws XMLAPIException when there is an error while communicating
     *         with the server.
     */
    protected synchronized void readUserPreferences() throws XMLAPIException {
        UserConfigAccessor accessor = new UserConfigAccessor(
            SystemInfo.getInstance().getXmlapiConfig(), _client);
        // Replaces the whole preference set; nothing from the previous read is kept.
        _preferences = accessor.getAll();
        _log.debug("user preferences read: " + _preferences);
    }



    /**
     * Sets the session id. This is the id gained by successful logins
     * to the server.
     * @param sessionId      the session id
     */
    public synchronized void setSessionId(String sessionId) {
        // The client is shared, so every component holding it uses the new session from now on.
        _client.setSession(sessionId);
    }

    /**
     * Update the localizer.
     * @throws ConfigException if the language preferences are incorrect.
     */
    private synchronized void updateLocalizer() throws ConfigException {
        List languages = _preferences.getValues(KEY_LANGUAGES);

        // An absent or empty language list falls back to the single locale "de".
        if (languages != null && languages.size() > 0) {
            _preferredLocales = new ArrayList(languages.size());
            for (Iterator i=languages.iterator(); i.hasNext(); ) {
                _preferredLocales.add(new Locale((String) i.next(), ""));
            }
        } else {
            _preferredLocales = Collections.singletonList(
                new Locale(DEFAULT_LANGUAGE, ""));
        }
        // Must run after _preferredLocales is rebuilt, because getLocale reads its first entry.
        _localizer = Localizer.getLocalizer(this.getLocale());
    }

    /**
     * Requests a fresh version of user preferences from the server (if
     * they have never been read, the update interval has elapsed or the
     * <code>force</code> flag is set). Updates the localizer accordingly.
     * @param force  forces to request user preferences from the server
     *        and to set up the object manager and the current user.
     * @throws ConfigException if the language preferences are incorrect.
     * @throws XMLAPIException if there is an error communicating with the
     *         xmlapi server.
     */
    public synchronized void updatePreferences(boolean force)
    throws XMLAPIException, ConfigException {
        long now = System.currentTimeMillis();
        // The preferences are reread when forced, when never read, or once more than the
        // configured interval has passed since the last read.
        if(
            force
     || _lastUpdate == -1
            || now - _lastUpdate > SystemInfo
                    .getInstance().getUpdateTimeInterval()) {
            readUserPreferences();
            // This is set only after readUserPreferences returns. If the read throws, the next
            // call retries it.
            _lastUpdate = now;
            _log.debug("Updating preferences");
            updateLocalizer();
        }
        if(force) {
            try {
                // The object manager and the user are created only on the first forced call. Later
                // forced calls only pass the client on again.
                if(_objectManager == null) {
                    SystemInfo systemInfo = SystemInfo.getInstance();
                    _objectManager = new CMObjectManager(
                                    systemInfo.getXmlapiConfig()
                                ,      getClient()
                                ,      systemInfo.getObjectManager()
                            );
                    try {
                        _currentUser = systemInfo.getUserManager()
                                                    .fetchUser(getLogin());
                    } catch (UserDoesNotExistException e) {
                        // A login with no matching user is reported as an authentication failure.
                        throw new XMLAPIAuthenticationException(getLogin());
                    }
                } else {
                    _objectManager.setClient(getClient());
                }
            } catch (OifException e) {
                // Only the message of the OifException is carried over.
                throw new XMLAPIRemoteAccessException(e.getMessage());
            }
        }
    }

    public TextAreaEditFieldView createTextAreaEditFieldView(String key) {
        int rows;
        try {
            // A missing preference gives 0. Only ConfigException is caught, so a non-numeric value
            // still throws NumberFormatException.
            rows = Integer.parseInt(getPreferences().getValue("textAreaHeight"));
        } catch (ConfigException exception) {
            rows = 0;
        }
        int columns;
        try {
            columns = Integer.parseInt(getPreferences().getValue("textAreaWidth"));
        } catch (ConfigException exception) {
            columns = 0;
        }
        return new TextAreaEditFieldView(key, rows, columns);
    }
}
