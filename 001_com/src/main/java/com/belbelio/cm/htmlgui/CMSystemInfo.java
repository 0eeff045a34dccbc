package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlgui.UserInfo;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;
import com.belbelio.libs.jif.cache.CMCachedUserData;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMUser;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.oif.cm.PermissionFactory;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Content Manager specific view of the system information: the system wide parts come from
 * {@link SystemInfo#getInstance()}, the parts of the logged in user from the {@link UserInfo} of
 * the current {@link SessionData}.
 */
public class CMSystemInfo implements CMCharsetConstants {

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
     * Each thread sees only the instance it stored itself via setInstance.
     */
    private static ThreadLocal _cmSystemInfo = new ThreadLocal();

    /**
     * Creates a new <code>CMSystemInfo</code> object over the system information and the
     * session data of the current request.
     */
    public CMSystemInfo() {
    }

    /**
     * Returns the system wide information.
     */
    private SystemInfo getSystemInfo() {
        return SystemInfo.getInstance();
    }

    /**
     * Returns the information of the user of the current session.
     */
    private UserInfo getUserInfo() {
        return SessionData.getInstance().getUserInfo();
    }

    /**
     * Returns a value of the system configuration cache.
     */
    public Object getFromSystemConfigCache(String key) {
        return getSystemInfo().getFromSystemConfigCache(key);
    }

    /**
     * Returns the configuration of the XML API requests.
     */
    public XMLAPIConfig getXmlapiConfig() {
        return getSystemInfo().getXmlapiConfig();
    }

    /**
     * Returns the client by which the current user talks to the server.
     */
    public XMLAPIClient getClient() {
        return getUserInfo().getClient();
    }

    /**
     * Returns the login of the current user.
     */
    public String getLogin() {
        return getUserInfo().getLogin();
    }

    /**
     * Returns the preferences of the current user.
     */
    public XmlConfig getPreferences() {
        return getUserInfo().getPreferences();
    }

    /**
     * Returns the preferred locale of the current user.
     */
    public Locale getLocale() {
        return getUserInfo().getLocale();
    }

    /**
     * Returns the language of the current user.
     */
    public String getLanguage() {
        return getLocale().getLanguage();
    }

    /**
     * Returns the cached user data of the current user.
     */
    public CMCachedUserData getUserData() {
        return getUserInfo().getUserData();
    }

    /**
     * Rereads the preferences of the current user, see {@link UserInfo#updatePreferences(boolean)}.
     *
     * @param force if <code>true</code>, the preferences will be re-read from
     * the server.
     */
    public void updatePreferences(boolean force) throws XMLAPIException, ConfigException {
        getUserInfo().updatePreferences(force);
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
     * values from an {@link XmlConfig}.
     *
     * @param key the key to append the language to.
     * @return the extended key.
     */
    public String getKeyForLanguage(String key) {

        String language = getLanguage();

        // For example, key "title" with user language "de" gives "title.de".
        return key + "." + language;//$NON-NLS-1$
    }

    /**
     * Builds a List of keys similar to the one handed over as argument.
     * The single keys are genereated by appending a language to the
     * original key. One key is built for each language provided in
     * <code>languages</code>. This list can be used to fetch element
     * values from an {@link XmlConfig}.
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
        return getSystemInfo().getValidTimeZones();
    }

    /**
     * Returns the user's real name.
     * @return the user's real name or a empty String if there is no user name.
     */
    public String getUserRealName() {
        return getUserInfo().getUserRealName();
    }

    /**
     * Call this method to get the time zone identifier used by the server.
     *
     * @throws FatalErrorException if the time zone could not be fetched
     * @throws XMLAPIAuthenticationException if the user is not authenticated
     */
    public String getServerTimeZone() throws FatalErrorException, XMLAPIAuthenticationException {
        return getSystemInfo().getServerTimeZone();
    }

    /**
     * Call this method to get the <code>DateFormat</code> representing the format used by the user.
     *
     * @throws FatalErrorException if the date format could not be generated
     */
    public SimpleDateFormat getUserDateFormat() throws FatalErrorException {
        return getUserInfo().getUserDateFormat();
    }

    /** Builds and returns a <code>TextAreaEditFieldView</code> using the number of
     * rows and columns defined in the preferences. If they are not defined there,
     * 0 is used.
     *
     * @param key the key to use for the <code>TextAreaEditFieldView</code>.
     * @return the newly created <code>TextAreaEditFieldView</code> instance.
     */
    public TextAreaEditFieldView createTextAreaEditFieldView(String key) {
        return getUserInfo().createTextAreaEditFieldView(key);
    }

    /**
     * Returns the RTC manager.
     */
    public CMRtcManager getRtcManager() {
        return getSystemInfo().getRtcManager();
    }
    
    /**
     * Returns the CMUser object of the actually logged in user.
     * @return CMUser
     */
    public CMUser getUser(){
    	return getUserInfo().getUser();
    }

    /**
     * Returns the object manager of the current user.
     */
    public CMObjectManager getObjectManager() {
        return getUserInfo().getObjectManager();
    }

    /**
     * Returns the user manager.
     */
    public CMUserManager getUserManager() {
        return getSystemInfo().getUserManager();
    }

    /**
     * Returns the permission factory.
     */
    public PermissionFactory getPermissionFactory() {
        return getSystemInfo().getPermissionFactory();
    }

    /**
     * Checks whether the advanced search is activated on the server.
     *
     * @return Boolean indicating whether SES is activated or not.
     */
    public boolean usesSes() {
        return getSystemInfo().usesSes();
    }

    public static void setInstance(CMSystemInfo systemInfo) {
        _cmSystemInfo.set(systemInfo);
    }
    
    /**
     * Returns the instance the current thread stored with setInstance, or else one over the
     * session data of the current request.
     */
    public static CMSystemInfo getInstance() {
        CMSystemInfo info = (CMSystemInfo) _cmSystemInfo.get();
        return info == null ? new CMSystemInfo() : info;
    }
}
