package com.belbelio.cm.htmlgui;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.htmlgui.Application;
import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMAppAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.oif.cm.PermissionFactory;
import com.belbelio.libs.oif.cm.UserDoesNotExistException;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Content Manager specific implementation/extension of the abstract class {@link SystemInfo}.
 */
public class CMSystemInfo extends SystemInfo implements CMCharsetConstants {

    /**
     * Global permission names, exposed as public constants for code outside this class.
     */
    public static final String PERMISSION_GLOBAL_ROOT = "permissionGlobalRoot";
    public static final String PERMISSION_GLOBAL_RTC_EDIT =
            "permissionGlobalRTCEdit";
    public static final String PERMISSION_GLOBAL_USER_EDIT =
            "permissionGlobalUserEdit";
    public static final String PERMISSION_GLOBAL_USER_ATTRIBUTE_EDIT =
            "permissionGlobalUserAttributeEdit";
    public static final String PERMISSION_GLOBAL_EXPORT =
            "permissionGlobalExport";

    public static final String KEY_INSTALLED_LANGUAGES = "installedLanguages";
    public static final String KEY_AUTHENTICATION_BASIC = "basic";//$NON-NLS-1$
    public static final String KEY_AUTHENTICATION_BUILTIN = "builtin";//$NON-NLS-1$

    private static final String KEY_AUTHENTICATION_HASH = "authenticationHash";//$NON-NLS-1$
    /**
     * Static, so the list fetched through the first caller's client is reused by every instance of
     * this class in the same class loader.
     */
    private static List _validInputCharsets;
    /**
     * Static like _validInputCharsets, and built from it; both lists are wrapped as unmodifiable
     * once filled.
     */
    private static List _validInputCharsetLocKeys;

    private String _serverTimeZone;
    private DateFormat _userDateFormat;
    private CMObjectManager _objectManager;
    private CMRtcManager _rtcManager;
    private CMUserManager _userManager;
    private CMUserManager _liveUserManager;
    private PermissionFactory _permissionFactory;
    private CMUser _currentUser;
    private boolean _isInBrowseUnitMode;

    /**
     * Each thread sees only the instance it stored itself via setInstance.
     */
    private static ThreadLocal _cmSystemInfo = new ThreadLocal();

    /**
     * Creates a new <code>CMSystemInfo</code> object.
     *
     * @param configuration as a Map of Strings.
     */
    public CMSystemInfo(HashMap configuration) {
        super(configuration);
    }

    /**
     * Returns the the charset to be used for export
     *
     * @return CharSet of the system
     */
    public String getExportCharset() {
        return (String) getFromSystemConfigCache("export.charset");
    }
    
    /**
     * Returns the Belbelio-System's license serial.
     *
     * @return the license serial as <code>String</code>.
     */
    public String getLicenseSerial() {
        // Returns what fetchAuthenticationHash got from LicenseManagerAccessor and stored under
        // KEY_AUTHENTICATION_HASH.
        return (String) getFromSystemConfigCache(KEY_AUTHENTICATION_HASH);
    }

    /**
     * Returns a List of Strings containing all languages displayable in the
     * web application.
     *
     * @return the Belbelio-System's supported languages.
     */
    public List getInstalledLanguages() {
        // need a local copy as we want to sort the list without
        // changing the cached list
        List result = new ArrayList((List) getFromSystemConfigCache(
                KEY_INSTALLED_LANGUAGES));
        Collections.sort(result);
        return result;
    }

    /**
     * One Locale per installed language code, in the sorted order of getInstalledLanguages.
     */
    public List getInstalledLocales() {
        List langs = getInstalledLanguages();
        List result = new ArrayList(langs.size());
        for (Iterator iter = langs.iterator(); iter.hasNext();) {
            result.add(new Locale((String) iter.next()));
        }
        return result;
    }

    /**
     * Builds a key similar to the one handed over as argument but with the
     * current user's language appended. This can be used to fetch element
     * values from an {@link XMLAPIClientXmlConfig}.
     *
     * @param key the key to append the language to.
     * @return the extended key.
     */
    public String getKeyForLanguage(String key) {

        String keyInUserLanguage = key;
        String language = getLanguage();

        // For example, key "title" with user language "de" gives "title.de".
        keyInUserLanguage = key + "." + language;//$NON-NLS-1$
        return keyInUserLanguage;
    }

    /**
     * Builds a List of keys similar to the one handed over as argument.
     * The single keys are genereated by appending a language to the
     * original key. One key is built for each language provided in
     * <code>languages</code>. This list can be used to fetch element
     * values from an {@link XMLAPIClientXmlConfig}.
     *
     * @param key the key.
     * @param languages list of languages to use.
     * @return a list with keys (Strings).
     */
    public List getKeysForLanguages(String key, List languages) {
        // Keeps the order of languages; an empty list gives an empty result.
        List newKeys = new Vector(languages.size());
        Iterator iterator = languages.iterator();
        while (iterator.hasNext()) {
            String language = (String) iterator.next();
            newKeys.add(key + "." + language);//$NON-NLS-1$
        }
        return newKeys;
    }

    /**
     * Returns a List containing several time zone names. The time zone names
     * are fetched from the system configuration.
     *
     * @return a List containing time zone names.
     * @throws FatalErrorException
     */
    public List getValidTimeZones() throws FatalErrorException {
        // Not cached: every call queries the server through a new accessor.
        SystemConfigAccessor accessor =
            new SystemConfigAccessor(getClient());
        try {
            return accessor.validTimeZones();
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }

    /**
     * @return a List of Strings containing all character sets acceptable for
     *         the client.
     * @throws FatalErrorException
     */
    public List getValidInputCharsets() throws FatalErrorException {
        // Filled on first call only; later calls return the same unmodifiable list.
        if (_validInputCharsets == null) {
            SystemConfigAccessor accessor =
                new SystemConfigAccessor(getClient());
            try {
                _validInputCharsets =
                    Collections.unmodifiableList(accessor.validInputCharsets());
            }
            catch (LocalizableException exception) {
                throw new FatalErrorException(exception);
            }
        }
        return _validInputCharsets;
    }

    /**
     * @return list of localizer keys for {@link #_validInputCharsets}. If no
     *         localizer key exists for a charset, the charset itself will
     *         be a part of the list.
     * @throws FatalErrorException
     */
    public List getValidInputCharsetLocKeys() throws FatalErrorException {
        if (_validInputCharsetLocKeys == null) {
            // The result has the same size and order as getValidInputCharsets, so index i in both
            // lists refers to the same charset.
            List validInputCharsets = getValidInputCharsets();
            _validInputCharsetLocKeys = new ArrayList(validInputCharsets.size());
            for (Iterator i = validInputCharsets.iterator(); i.hasNext();) {
                String charset = (String) i.next();
                String key = CMCharsetUtils.localizerKey(charset);
                if (key != null) {
                    _validInputCharsetLocKeys.add(key);
                } else {
                    // Without a localizer key the raw charset name stands in, so the lists stay
                    // aligned.
                    _validInputCharsetLocKeys.add(charset);
                }
            }
            _validInputCharsetLocKeys =
                Collections.unmodifiableList(_validInputCharsetLocKeys);
        }
        return _validInputCharsetLocKeys;
    }

    /**
     * Returns the token manager to use for application.
     *
     * @return The token manager
     */
    protected TokenManager getTokenManager() {
        return Application.getInstance().getTokenManager();
    }

    /**
     * Authenticates the user by a given identifying string.
     *
     * @param tokenString The string given by the next page the user is taken.
     *
     * @throws XMLAPIAuthenticationException if the token is not valid.
     */
    public void authenticateByToken(String tokenString)
            throws XMLAPIAuthenticationException {

        // Success only sets the flag to true; a failed check throws and leaves the flag as it was.
        if (getTokenManager().isValid(_login, tokenString)) {

            _isAuthenticated = true;

        } else {

            throw new XMLAPIAuthenticationException(_login);
        }
    }

    /**
     * Updates the System Configuration Cache.
     *
     * @param systemConfigCache HashMap to use as cache.
     *
     * @throws LocalizableException
     * @throws XMLAPIAuthenticationException
     *             if the user is not authenticated.
     */
    protected synchronized void fillSystemConfigCache(Map systemConfigCache)
                                     throws LocalizableException, XMLAPIAuthenticationException {

        // the languages installed in the belbelio system
        systemConfigCache.put(
            KEY_INSTALLED_LANGUAGES,
            fetchInstalledLanguages());

        // for SES advanced search
        systemConfigCache.put(
            "indexing.advancedSearch.isActive",
            fetchIsSesActive());

        // getLicenseSerial reads this entry back.
        systemConfigCache.put(
            KEY_AUTHENTICATION_HASH,
            fetchAuthenticationHash());


        // fetch the valid anchor targets
        fetchAnchorTargets(systemConfigCache);
        
        //Charset for export
        fetchExportCharset(systemConfigCache);
    }

    /**
     * Fetches export charset from the server and stores it in given
     * System Configuration Cache.
     *
     * @param systemConfigCache HashMap to use as cache.
     *
     * @throws XMLAPIAuthenticationException
     *             if the user is not authenticated.
     * @throws FatalErrorException
     */
    private synchronized String fetchExportCharset(Map systemConfigCache)
            throws LocalizableException, XMLAPIAuthenticationException {
        SystemConfigAccessor accessor =
            new SystemConfigAccessor(getClient());
        // Overwritten on every path that returns; a failing lookup throws instead of falling back.
        String exportCharset = "UTF-8";
        try {
            XmlConfig exportConfig = accessor.getElements("export");
            exportCharset = exportConfig.getValue("charset"); 
            systemConfigCache.put(
                "export.charset", exportCharset);
            return exportCharset;
        }
        catch (XMLAPIAuthenticationException e) {
            throw e;
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }
    
        

    /**
     * Fetches installed languages from the server.
     *
     * @return the installed languages.
     * @throws XMLAPIAuthenticationException
     *             if the user is not authenticated.
     * @throws FatalErrorException
     */
    protected synchronized List fetchInstalledLanguages()
            throws FatalErrorException, XMLAPIAuthenticationException {

        SystemConfigAccessor accessor =
            new SystemConfigAccessor(getClient());
        try {
            return accessor.installedLanguages();
        }
        catch (XMLAPIAuthenticationException e) {
            throw e;
        }
        catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }


	private synchronized String fetchAuthenticationHash() throws XMLAPIAuthenticationException, FatalErrorException {
		try {
			return new LicenseManagerAccessor(getClient()).authenticationHash();
		} catch (XMLAPIAuthenticationException e) {
			throw e;
		} catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}
	}

	/**
	 * Returns the real name of the current user; the given login is not used.
	 */
    protected synchronized String fetchRealName(String login) {
        // The login argument is ignored; requires _currentUser, which updatePreferences(true)
        // sets.
        return _currentUser.getRealName();
    }

    /**
     * Fetches the server time zone from the Belbelio system
     *
     * @return the server time zone
     * @throws FatalErrorException is the time zone could not be fetched
     * @throws XMLAPIAuthenticationException if the user is not authenticated
     */
    protected synchronized String fetchServerTimeZone() throws FatalErrorException, XMLAPIAuthenticationException {
        CMAppAccessor accessor = new CMAppAccessor(this.getClient());
        try {
            return accessor.fetchServerTimeZone();
        } catch (XMLAPIAuthenticationException e) {
            throw e;
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
    }


    /**
     * Returns a Boolean indicating whether SES is active in the Belbelio system.
     *
     * @return boolean indicating whether SES is active
     * @throws FatalErrorException if SES activity could not be fetched
     * @throws XMLAPIAuthenticationException if the user is not authenticated
     */
    protected synchronized Boolean fetchIsSesActive() throws FatalErrorException, XMLAPIAuthenticationException {

        String sesIsActive = null;
        SystemConfigAccessor accessor = new SystemConfigAccessor(getClient());
        try {
            sesIsActive = accessor.getTexts("indexing.advancedSearch.isActive");
        } catch (XMLAPIAuthenticationException e) {
            throw e;
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        // A missing setting counts as SES inactive.
        if (sesIsActive == null) {
            return Boolean.FALSE;
        }
        return XmlUtil.parseBoolean(sesIsActive);
    }

    /**
     * Fetches the valid anchor targets from the server and stored them in
     * the given System Configuration Cache.
     *
     * @param systemConfigCache HashMap to use as cache.
     *
     * @throws FatalErrorException is the anchor targets could not be fetched
     * @throws XMLAPIAuthenticationException if the user is not authenticated
     */
    protected synchronized void fetchAnchorTargets(Map systemConfigCache)
            throws FatalErrorException, XMLAPIAuthenticationException {

        SystemConfigAccessor systemConfigAccessor = new SystemConfigAccessor(getClient());
        List anchorTargets;
        try {
            // The two keys are requested in this order, so index 0 holds the valid and index 1 the
            // invalid targets.
            anchorTargets = systemConfigAccessor.getElements(
                    new Vector(Arrays.asList(new String[] {
                        "content.validAnchorTargets",
                        "content.invalidAnchorTargets"
                    })));
        } catch (XMLAPIAuthenticationException e) {
            throw e;
        } catch (LocalizableException exception) {
            throw new FatalErrorException(exception);
        }
        try {
            systemConfigCache.put("content.validAnchorTargets",
                ((XmlConfig) anchorTargets.get(0)).getValues());
        } catch (ConfigException exception) {
            // ignore
        }
        try {
            systemConfigCache.put("content.invalidAnchorTargets",
                ((XmlConfig) anchorTargets.get(1)).getValues());
        } catch (ConfigException exception) {
            // ignore
        }
    }

    /**
     * Returns the user's real name.
     * @return the user's real name or a empty String if there is no user name.
     */
    public String getUserRealName() {
        // Before login no user object exists, so callers get "" rather than an exception.
        if (_currentUser == null) {
            // we are not logged in yet
            return "";
        }
        return _currentUser.getRealName();
    }

    /**
     * Call this method to get the time zone identifier used by the server.
     *
     * @throws FatalErrorException if the time zone could not be fetched
     * @throws XMLAPIAuthenticationException if the user is not authenticated
     */
    public String getServerTimeZone() throws FatalErrorException, XMLAPIAuthenticationException {
        // Fetched on first call and then kept for this instance; a null result causes another
        // fetch next time.
        if (_serverTimeZone == null) {
            _serverTimeZone = fetchServerTimeZone();
        }
        return _serverTimeZone;
    }

    /**
     * Call this method to get the <code>DateFormat</code> representing the format used by the user.
     *
     * @throws FatalErrorException if the date format could not be generated
     */
    public DateFormat getUserDateFormat() throws FatalErrorException {
        if (_userDateFormat == null) {
            // Built on first call from the user's preference and the user's locale, then reused.
            _userDateFormat = UserDateFormat.getInstance(this);
        }
        return _userDateFormat;
    }

    /** Builds and returns a <code>TextAreaEditFieldView</code> using the number of
     * rows and columns defined in the preferences. If they are not defined there,
     * 0 is used.
     *
     * @param key the key to use for the <code>TextAreaEditFieldView</code>.
     * @return the newly created <code>TextAreaEditFieldView</code> instance.
     */
    public TextAreaEditFieldView createTextAreaEditFieldView(String key) {

        int rows;
        try {
            // Only a missing preference falls back to 0; a non-numeric value throws
            // NumberFormatException to the caller.
            rows = Integer.parseInt(getPreferences().getValue("textAreaHeight"));//$NON-NLS-1$
        }
        catch (ConfigException exception) {
            rows = 0;
        }

        int columns;
        try {
            columns = Integer.parseInt(getPreferences().getValue("textAreaWidth"));//$NON-NLS-1$
        }
        catch (ConfigException exception) {
            columns = 0;
        }

        return new TextAreaEditFieldView(
            key,
            rows,
            columns);
    }

    /**
     * Returns the RTC manager for the current user.
     */
    public CMRtcManager getRtcManager() {
        // The manager getters below throw until updatePreferences(true) has built the managers.
        if (_rtcManager == null) {
            throw new IllegalStateException("The RTC manager has not been set yet.");
        }
        return _rtcManager;
    }
    
    /**
     * Returns the CMUser object of the actually logged in user.
     * @return CMUser
     */
    public CMUser getUser(){
        if (_currentUser == null) {
            throw new IllegalStateException("The current User has not been set yet.");
        }
    	return _currentUser;
    }

    /**
     * Returns the object manager for the current site.
     */
    public CMObjectManager getObjectManager() {
        if (_objectManager == null) {
            throw new IllegalStateException("The object manager has not been set yet.");
        }
        return _objectManager;
    }

    /**
     * Returns the user manager for the current user.
     */
    public CMUserManager getUserManager() {
        if (_userManager == null) {
            throw new IllegalStateException("The user manager has not been set yet.");
        }
        return _userManager;
    }

    /**
     * Returns the permission factory for the current user.
     */
    public PermissionFactory getPermissionFactory() {
        if (_permissionFactory == null) {
            throw new IllegalStateException("The permission factory  has not been set yet.");
        }
        return _permissionFactory;
    }

    /**
     * Returns the <b>live</b> user manager for the current Content Mananger user. A <b>live</b>
     * user manager returns only users that also exist in the <b>live</b> system.
     */
    public CMUserManager getLiveUserManager() {
        if (_liveUserManager == null) {
            throw new IllegalStateException("The live user manager has not been set yet.");
        }
        return _liveUserManager;
    }

    /**
     * Checks whether the advanced search is activated on the server.
     *
     * @return Boolean indicating whether SES is activated or not.
     */
    public boolean usesSes() {
        // Relies on fillSystemConfigCache having stored a Boolean under this key.
        boolean usesSES = ((Boolean) getFromSystemConfigCache(
                               "indexing.advancedSearch.isActive")).booleanValue();
        return usesSES;
    }

    /**
     * A <tt>SimpleDateFormat</tt> built from the date format chosen in the
     * user's preferences.
     */
    public static class UserDateFormat extends SimpleDateFormat {

        private static final String KEY_DATE_FORMAT_NAME =
                "dateTimeOutputFormatName";
        private static final String KEY_VALID_DATE_FORMATS =
                "export.validDateTimeOutputFormats";

        private UserDateFormat(String pattern, Locale locale) {
            super(pattern, locale);
        }

       /**
        * An XMLAPIAuthenticationException from getFormatString is a LocalizableException, so it is
        * also wrapped as FatalErrorException here.
        */
       public static UserDateFormat getInstance(CMSystemInfo systemInfo)
                                   throws FatalErrorException {
            try {
                String formatString = getFormatString(systemInfo);
                String pattern = getSimpleDateFormatPattern(formatString);
                return new UserDateFormat(pattern, systemInfo.getLocale());
            }
            catch (LocalizableException e) {
                throw new FatalErrorException(e);
            }
        }

        private static String getFormatString(CMSystemInfo systemInfo)
                throws LocalizableException, XMLAPIAuthenticationException {
            XMLAPIClient client = systemInfo.getClient();
            ConfigAccessor accessor = new SystemConfigAccessor(client);
            XmlConfig config = accessor.getElements(KEY_VALID_DATE_FORMATS);
            // The preference holds the name of one entry in export.validDateTimeOutputFormats; its
            // value is the %-style pattern.
            String formatName =
                systemInfo.getPreferences().getValue(
                        KEY_DATE_FORMAT_NAME);
            return config.getValue(formatName);
        }

        /**
         * Converts %-style directives to SimpleDateFormat letters, e.g. "%d.%m.%Y %H:%M" becomes
         * "dd.MM.yyyy HH:mm".
         */
        private static String getSimpleDateFormatPattern(String formatString) {
            formatString = formatString.replaceAll("%d", "dd");
            formatString = formatString.replaceAll("%m", "MM");
            // %Y must be replaced before %y, otherwise a four-digit year would turn into "yy".
            formatString = formatString.replaceAll("%Y", "yyyy");
            formatString = formatString.replaceAll("%y", "yy");
            formatString = formatString.replaceAll("%j", "DDD");
            formatString = formatString.replaceAll("%H", "HH");
            formatString = formatString.replaceAll("%I", "KK");
            formatString = formatString.replaceAll("%M", "mm");
            formatString = formatString.replaceAll("%S", "ss");
            formatString = formatString.replaceAll("%p", "a");
            formatString = formatString.replaceAll("%Z", "z");
            formatString = formatString.replaceAll("%z", "Z");
            formatString = formatString.replaceAll("%w", "EE");
            // Runs last so a literal "%" is only produced after all directives have been handled.
            formatString = formatString.replaceAll("%%", "%");
            return formatString;
        }

    }
    
    /**
     * Updates the global preferences and system configuration cache
     * stored in the application scope with values fetched from the server.
     * In a first step, {@link SystemInfo}{@code #updatePreferences(boolean)} is
     * called. Then, if {@code force} equals {@code true} and the
     * instance variable {@code _objectManager} is {@code null}, the manager
     * variables {@code _objectManager}, {@code _rtcManager},
     * and{@code _userManager} are instanciated. Otherwise, if {@code force}
     * equals {@code true}, those managers are connected to the current client
     * of this instance.
     * 
     * @param force if <code>true</code>, the preferences will be re-read from
     * the server.
     * @throws LocalizableException if the update fails
     */
    public synchronized void updatePreferences(boolean force) throws LocalizableException {
        // The managers are handled after the superclass update, and only on a forced update.
        super.updatePreferences(force);
        if (force) {
            try {
                // _objectManager doubles as the marker that all managers exist, because it is
                // assigned last in this branch.
                if (_objectManager == null) {
                    // Created first because both user managers and the RTC manager share this
                    // factory.
                    _permissionFactory = 
                        new PermissionFactory(getClient());
                    _userManager = new CMUserManager(getClient(), 
                            _permissionFactory, false);
                    // The trailing true makes this the live user manager, which sees only users
                    // that also exist in the live system.
                    _liveUserManager = new CMUserManager(getClient(),
                            _permissionFactory, true);
                    // Needs the user manager and the installed locales, so it comes after both
                    // user managers.
                    _rtcManager = 
                        new CMRtcManager(getClient(), getInstalledLocales(),
                                _userManager, _permissionFactory);
                    _objectManager = new CMObjectManager(getClient(),
                            _rtcManager, _userManager, _liveUserManager);
                    
                    try {
                        // If this throws, the managers are already assigned, so the next forced
                        // update takes the else branch and _currentUser stays null.
                        _currentUser = _userManager.fetchUser(getLogin());
                    } catch (UserDoesNotExistException notFound) {
                        LocalizableException error = 
                                    new XMLAPIRemoteAccessException(
                                        new StringBuffer().append(
                                            "Suddenly the user '")    //$NON-NLS-1$
                                              .append(getLogin())
                                              .append(
                                            "' does not exist any more.") //$NON-NLS-1$
                                              .toString());
                        error.initCause(notFound);
                        throw error;
                    }
                    
                } else {
                    // Re-points existing managers at the current client instead of rebuilding
                    // them.
                    _userManager.setClient(getClient());
                    _liveUserManager.setClient(getClient());
                    _rtcManager.setClient(getClient());
                    _objectManager.setClient(getClient());
                }
            } catch (WrappedLocalizableException e) {
                // Unwraps so callers see the original LocalizableException.
                throw e.getLocalizableException();
            } catch (OifException oifException) {
                LocalizableException error =
                                            new FatalErrorException(
                                                        new StringBuffer()
                                                        .append(
                                            "Encountered OIF exception: ") //$NON-NLS-1$
                                          .append(oifException.getMessage())
                                          .toString());
                // Keeps the OIF exception as cause, since only its message goes into the text.
                error.initCause(oifException);
                throw error;
            }
        }
    }
    
    public static void setInstance(CMSystemInfo systemInfo) {
        _cmSystemInfo.set(systemInfo);
    }
    
    public static CMSystemInfo getInstance() {
        // Fails fast when the current thread never called setInstance, rather than returning null.
        if (_cmSystemInfo.get() == null) {
            throw new IllegalStateException("The CMSystemInfo ThreadLocal instance has "
                    + "not been set yet with setInstance(...).");
        }
        return (CMSystemInfo) _cmSystemInfo.get();
    }

    /**
     * @return whether only a part of the tree is shown for the basket.
     */
    public boolean getIsInBrowseUnitMode() {
        return _isInBrowseUnitMode;
    }

    /**
     * @param isInBrowseUnitMode whether only a part of the tree is shown for
     *            the basket.
     */
    public void setIsInBrowseUnitMode(boolean isInBrowseUnitMode) {
        _isInBrowseUnitMode = isInBrowseUnitMode;
    }

}
