/*
 * Holds the process-wide settings of the HTML GUI, and Spring fills them in two phases. After
 * property injection, afterPropertiesSet logs runtime facts at INFO, copies the servlet init
 * parameters into a map and publishes the instance through getInstance. When this bean's own
 * context is refreshed, onApplicationEvent runs initialize. It reads the CM system configuration
 * over the XML API client into a key-value cache, pushes installed locales, the index file name
 * and the connection limit into injected managers, and then notifies each
 * InitializationPostProcessor bean. Closing that context empties the cache and clears the fetched
 * values, so cache readers such as usesSes work only while isInitialized is true.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.cm.htmlgui.browse.inspector.InspectorRegistry;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.cm.htmlgui.browse.preference.SystemPreferences;
import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.bean.InitializationPostProcessor;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMAppAccessor;
import com.belbelio.libs.log.Configurer;
import com.belbelio.libs.log.Level;
import com.belbelio.libs.oif.cm.CMGroupManager;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMRtcManager;
import com.belbelio.libs.oif.cm.CMUserManager;
import com.belbelio.libs.oif.cm.PermissionFactory;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.ThemeManager;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.version.Version;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ServletContextAware;

/**
 * System wide configuration information.
 *
 */
public class SystemInfo extends AbstractBean implements InitializingBean, ServletContextAware,
        ApplicationListener {
    /**
    * the Log
    */
    private static Log _log = LogFactory.getLog(SystemInfo.class);

    /**
     * getNpsUri inserts this between the context path and a page path.
     */
    public static final String GUI_PREFIX = "/NPS";

    static final String KEY_POOL_SIZE = "com.belbelio.libs.httpconnectivity.cacheSize";

    private static final String KEY_AUTHENTICATION_HASH = "authenticationHash";

    public static final String PERMISSION_GLOBAL_ROOT = "permissionGlobalRoot";
    public static final String PERMISSION_GLOBAL_RTC_EDIT = "permissionGlobalRTCEdit";
    public static final String PERMISSION_GLOBAL_USER_EDIT = "permissionGlobalUserEdit";
    public static final String PERMISSION_GLOBAL_USER_ATTRIBUTE_EDIT =
            "permissionGlobalUserAttributeEdit";
    public static final String PERMISSION_GLOBAL_EXPORT = "permissionGlobalExport";

    public static final String KEY_INSTALLED_LANGUAGES = "installedLanguages";

    public static final String KEY_WEBDAV_DEFAULT_FOLDER_CLASS =
            "gui.webDav.defaultPublicationClass";
    public static final String KEY_WEBDAV_EXTENSION_TO_CLASS_MAP = "gui.webDav.objectClasses";
    public static final String KEY_WEBDAV_SUBSTITUTE_UNDERSCORE_WITH_SPACES =
            "gui.webDav.substituteUnderscoreWithSpaces";
    public static final String KEY_APACHE_PREVIEW_PREFIX = "com.belbelio.libs.apache.previewPrefix";
    public static final String KEY_ROOT_URL_PREFIX = "com.belbelio.libs.rootURLPrefix";

    /**
     * getUpdateTimeInterval returns this when the init parameter named by KEY_UPDATE_TIME_INTERVAL
     * is missing or is not a whole number.
     */
    private static final long DEFAULT_UPDATE_TIME_INTERVAL = 100l;
    private static final String KEY_UPDATE_TIME_INTERVAL =
            "com.belbelio.libs.htmlgui.updateTimeInterval";

    static final String KEY_CM_HOST = "cmHost";
    static final String KEY_CM_PORT = "cmHttpPort";
    static final String KEY_LOGLEVEL = "logLevel";

    /**
     * Assigned only at the end of afterPropertiesSet, so getInstance returns null before that, and
     * a later instance would replace this one.
     */
    private static SystemInfo _systemInfo;

    /**
     * The singleton...
     */
    public static SystemInfo getInstance() {
        return _systemInfo;
    }

    /**
     * Every accessor created during initialize receives this config unchanged.
     */
    private final XMLAPIConfig _config;

    /**
     * The configuration from a <code>ServletContext</code>.
     */
    private Map _configuration;

    /**
     * Caches the system configuration
     */
    private Map _systemConfigCache;

    /**
     * initialize fills this from the CM application, and a close event resets it to null.
     */
    private String _serverTimeZone;

    private CMRtcManager _rtcManager;
    private CMUserManager _userManager;
    private CMGroupManager _liveGroupManager;
    private PermissionFactory _permissionFactory;
    private SystemPreferences _systemPreferences;
    /**
     * initialize takes this from the system configuration accessor, and a close event replaces it
     * with an empty list.
     */
    private List _validTimeZones;

    private ThemeManager _themeManager;

    private ServletContext _servletContext;

    private XMLAPIClient _client;

    private MenuRegistry _menuRegistry;

    private InspectorRegistry _inspectorRegistry;

    private SearchRegistry _searchRegistry;

    private CMObjectManager _objectManager;

    private String _contextPath;

    private Level _logLevel;

    /**
     * True only after the last initialize returned true and no close event for the own context has
     * followed.
     */
    private boolean _initialized;

    private PageManager _pageManager;

    /**
     * Constructor
     */
    public SystemInfo(XMLAPIConfig config) {
        _config = config;
        // Set in the constructor so that localized texts resolve from this base name before any
        // other setup runs.
        Localizer.setResourcesBaseName("com.belbelio.cm.htmlgui.CMHTMLGUI");
    }

    public void setServletContext(ServletContext servletContext) {
        _servletContext = servletContext;
    }

    public void setClient(XMLAPIClient client) {
        _client = client;
    }

    public XMLAPIClient createClient() {
        // Each call builds a separate client from the injected one, while this class keeps using
        // the injected client for its own requests.
        return new XMLAPIClient(_client);
    }

    public void setPageManager(PageManager pageManager) {
        _pageManager = pageManager;
    }

    public void afterPropertiesSet() {
        // log info using INFO level
        Log log = LogFactory.getLog("com.belbelio");
        // INFO is forced around logInfo so the startup report appears even when the configured
        // level is stricter, and the next line switches to the level given through
        // setLogLevelString.
        Configurer.setLevel(log, Level.INFO);
        logInfo(log);
        Configurer.setLevel(log, getLogLevel());

        // setServletContext and setClient must run before this method, because logInfo and this
        // line read both fields.
        _configuration = getConfigurationFromContext(_servletContext);

        _systemInfo = this;
    }

    public PageManager getPageManager() {
        return _pageManager;
    }

    public Level getLogLevel() {
        return _logLevel;
    }

    //--------------------------------------

    /**
     * Logs some useful information about the system the application server is running on.
     */
    private void logInfo(Log log) {
        log.info("This is " + Version.getLongProductName() + " "
                + Version.getFullVersionWithPatchAndRevision());
        log.info("Context name: " + _servletContext.getServletContextName());
        log.info("Server info: " + _servletContext.getServerInfo());
        log.info("VM name: " + System.getProperty("java.vm.name"));
        log.info("VM vendor: " + System.getProperty("java.vendor"));
        log.info("Java version: " + System.getProperty("java.version"));
        log.info("Java home: " + System.getProperty("java.home"));
        log.info("Operating system: " + System.getProperty("os.name") + " "
                + System.getProperty("os.version"));
        log.info("User running the server: " + System.getProperty("user.name"));
        log.info("User language: " + System.getProperty("user.language"));
        log.info("User timezone: " + System.getProperty("user.timezone"));
        log.info("Default file encoding: " + System.getProperty("file.encoding"));
        log.info("Current directory: " + System.getProperty("user.dir"));
        log.info("Temp directory: " + System.getProperty("java.io.tmpdir"));

        Runtime r = Runtime.getRuntime();
        log.info("Number of processors: " + r.availableProcessors());
        log.info("Maximum heap memory: " + r.maxMemory());
        log.info("Current total heap memory: " + r.totalMemory());
        log.info("Current free heap memory: " + r.freeMemory());

        log.info("CM connection: " + _client.getServerUrl().toExternalForm());
        log.info("Log level: " + getLogLevel());
    }

    /**
     * Returns the init parameters found in the context as a map.
     */
    private Map getConfigurationFromContext(ServletContext context) {
        // Each init parameter name maps to its value, so a context with no parameters gives an
        // empty map.
        Enumeration enumeration = context.getInitParameterNames();
        Map configuration = new HashMap();
        String key;
        while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();
            configuration.put(key, context.getInitParameter(key));
        }
        return configuration;
    }

    public SystemPreferences getSystemPreferences() {
        return _systemPreferences;
    }


    private SystemPreferences fetchSystemPreferences(XMLAPIConfig config, XMLAPIClient client)
            throws XMLAPIException, ConfigException {

        try {
            // A parse failure becomes an IllegalStateException, which initialize does not catch,
            // so it leaves the event handler instead of producing false; XML and config failures
            // propagate as checked exceptions.
            return new SystemPreferences(config, client);
        } catch (ParseException e) {
            _log.fatal("Cannot parse system preferences", e);
            throw new IllegalStateException("System preferences cannot be initialized");
        }
    }

    public XMLAPIConfig getXmlapiConfig() {
        return _config;
    }

    public Map getConfiguration() {
        return _configuration;
    }

    /**
     * Returns the object manager.
     */
    public CMObjectManager getObjectManager() {
        return _objectManager;
    }

    public void setObjectManager(CMObjectManager objectManager) {
        _objectManager = objectManager;
    }

    public Object getFromSystemConfigCache(String key) {
        // Must not be called before the first initialize, because the field is still null then;
        // after a close the map is empty, so every key yields null.
        return _systemConfigCache.get(key);
    }

    /**
     * Returns the charset used for exports.
     */
    public String getExportCharset() {
        return (String)getFromSystemConfigCache("export.charset");
    }

    /**
     * Returns the system's license serial.
     */
    public String getLicenseSerial() {
        return (String)getFromSystemConfigCache(KEY_AUTHENTICATION_HASH);
    }

    /**
     * Returns a copy of the installed languages. The result is sorted.
     *
     * @return an sorted <code>List</code> of <code>String</code>
     */
    public List getInstalledLanguages() {
        // Copies before sorting so the cached list keeps its order; a cached ["fr","de","en"]
        // gives ["de","en","fr"].
        List result = new ArrayList((List)getFromSystemConfigCache(KEY_INSTALLED_LANGUAGES));
        Collections.sort(result);

        return result;
    }

    public List getInstalledLocales() {
        List langs = getInstalledLanguages();
        List result = new ArrayList(langs.size());
        Iterator iter = langs.iterator();
        while (iter.hasNext()) {
            // Each language code becomes a language-only Locale; for example "de" gives a Locale
            // with an empty country.
            result.add(new Locale((String)iter.next()));
        }
        return result;
    }

    public Locale getInstalledLocale(List locales) {
        List langs = getInstalledLanguages();
        Iterator i = locales.iterator();
        while (i.hasNext()) {
            Locale locale = (Locale)i.next();
            // Only the language part is compared, so a requested de_CH matches the installed "de"
            // and is returned with its country intact; the first match in the caller's order wins.
            if (langs.contains(locale.getLanguage())) {
                return locale;
            }
        }
        // When nothing matches, falls back to the alphabetically first installed language, which
        // requires at least one installed language.
        return new Locale((String)langs.get(0));
    }

    /**
     * For a key, appends each of the languages and generates a list with the new keys.
     *
     * @return a <code>List</code> of <code>String</code>
     */
    static public List getKeysForLanguages(String key, List languages) {
        List newKeys = new ArrayList(languages.size());

        for (Iterator iterator = languages.iterator(); iterator.hasNext(); ) {
            String language = (String)iterator.next();
            // For key "title" and languages ["de","en"] this yields ["title.de","title.en"], in
            // the order of the input list.
            newKeys.add(key + "." + language);
        }
        return newKeys;
    }

    public List getValidTimeZones() {
        return _validTimeZones;
    }

    private Map fillSystemConfigCache(SystemConfigAccessor accessor)
            throws XMLAPIException, ConfigException {
        // Built in a fresh map that initialize assigns only when every fetch succeeds, so a
        // failing call leaves the previous cache in place.
        Map systemConfigCache = new HashMap();

        // LANGUAGES
        systemConfigCache.put(KEY_INSTALLED_LANGUAGES, fetchInstalledLanguages(accessor));

        // SES FLAG
        systemConfigCache.put("indexing.advancedSearch.isActive", fetchIsSesActive(accessor));

        // ANCHOR TARGETS
        fetchAnchorTargets(accessor, systemConfigCache);

        // EXPORT CHARSET
        fetchExportCharset(accessor, systemConfigCache);

        // webDAV config
        fetchWebdavConfig(accessor, systemConfigCache);

        // LICENSE SERIAL
        systemConfigCache.put(KEY_AUTHENTICATION_HASH, fetchLicenseSerial(_client));

        return systemConfigCache;
    }

    private void fetchWebdavConfig(SystemConfigAccessor accessor, Map systemConfigCache)
            throws XMLAPIException, ConfigException {
        // All three webDAV values come from one request for the gui.webDav element group.
        XmlConfig webdavConfig = accessor.getElements("gui.webDav");
        systemConfigCache.put(
            KEY_WEBDAV_EXTENSION_TO_CLASS_MAP,
            webdavConfig.getMap("objectClasses"));
        systemConfigCache.put(
            KEY_WEBDAV_DEFAULT_FOLDER_CLASS,
            webdavConfig.getValue("defaultPublicationClass"));
        // The Boolean(String) constructor gives true only for "true" in any letter case, so a
        // missing value gives false.
        systemConfigCache.put(
            KEY_WEBDAV_SUBSTITUTE_UNDERSCORE_WITH_SPACES,
            new Boolean(webdavConfig.getValue("substituteUnderscoreWithSpaces")));
    }

    private String fetchExportCharset(SystemConfigAccessor accessor, Map systemConfigCache)
            throws XMLAPIException, ConfigException {
        String exportCharset = "UTF-8";
        XmlConfig exportConfig = accessor.getElements("export");
        exportCharset = exportConfig.getValue("charset");
        // getExportCharset reads this value back under the same key.
        systemConfigCache.put("export.charset", exportCharset);
        return exportCharset;
    }

    private List fetchInstalledLanguages(SystemConfigAccessor accessor) throws XMLAPIException {
        return accessor.installedLanguages();
    }

    private String fetchLicenseSerial(XMLAPIClient client) throws XMLAPIException {
        // fillSystemConfigCache stores this under KEY_AUTHENTICATION_HASH, and getLicenseSerial
        // reads it back.
        return new LicenseManagerAccessor(_config, client).lisenseSerial();
    }

    private String fetchServerTimeZone(XMLAPIClient client) throws XMLAPIException {
        return new CMAppAccessor(_config, client).fetchServerTimeZone();
    }

    private Boolean fetchIsSesActive(SystemConfigAccessor accessor) throws XMLAPIException {
        String sesIsActive = accessor.getTexts("indexing.advancedSearch.isActive");
        if (sesIsActive == null) {
            // do not show error if sys config not found but assume that ses is inactive
            return Boolean.FALSE;
        }
        // Any non-null text goes to XmlUtil.parseBoolean, and usesSes later reads the cached
        // result.
        return XmlUtil.parseBoolean(sesIsActive);
    }

    private void fetchAnchorTargets(SystemConfigAccessor accessor, Map systemConfigCache)
            throws XMLAPIException {
        // One request fetches both groups, and the code reads index 0 as the valid targets and
        // index 1 as the invalid targets.
        List anchorTargets =
            accessor.getElements(
                Arrays.asList(
                    new String[] {
                    "content.validAnchorTargets", "content.invalidAnchorTargets" }));

        // A ConfigException for either group leaves only that key out of the cache, so
        // getFromSystemConfigCache returns null for it while the other group is still stored.
        try {
            systemConfigCache.put(
                "content.validAnchorTargets", 
                ((XmlConfig)anchorTargets.get(0)).getValues());
        } catch (ConfigException exception) {}
        try {
            systemConfigCache.put(
                "content.invalidAnchorTargets",
                ((XmlConfig)anchorTargets.get(1)).getValues());
        } catch (ConfigException exception) {}
    }

    /**
     * Returns the server time zone.
     *
     * @return the server time zone
     */
    public String getServerTimeZone() {
        return _serverTimeZone;
    }

    public void setLiveGroupManager(CMGroupManager liveGroupManager) {
        _liveGroupManager = liveGroupManager;
    }

    public void setPermissionFactory(PermissionFactory permissionFactory) {
        _permissionFactory = permissionFactory;
    }

    public void setRtcManager(CMRtcManager rtcManager) {
        _rtcManager = rtcManager;
    }

    public void setUserManager(CMUserManager userManager) {
        _userManager = userManager;
    }


    public CMRtcManager getRtcManager() {
        return _rtcManager;
    }

    public CMUserManager getUserManager() {
        return _userManager;
    }

    public PermissionFactory getPermissionFactory() {
        return _permissionFactory;
    }

    public CMGroupManager getLiveGroupManager() {
        return _liveGroupManager;
    }

    /**
     * Checks whether to work with SES or not.
     */
    public boolean usesSes() {
        // Unboxes the cached flag, which fetchIsSesActive sets to false when the setting is
        // absent; this needs a filled cache, because after a close the lookup yields null.
        return ((Boolean)getFromSystemConfigCache("indexing.advancedSearch.isActive"))
            .booleanValue();
    }

    public long getUpdateTimeInterval() {
        String updateTimeInterval =
                (String)_configuration.get(KEY_UPDATE_TIME_INTERVAL);
        long result;
        // A value of "250" gives 250, while "abc", an empty string or an absent parameter all give
        // DEFAULT_UPDATE_TIME_INTERVAL (100); _configuration exists only after afterPropertiesSet.
        if (updateTimeInterval != null) {
            try {
                result = Long.parseLong(updateTimeInterval);
            } catch (NumberFormatException exception) {
                result = DEFAULT_UPDATE_TIME_INTERVAL;
            }
        } else {
            result = DEFAULT_UPDATE_TIME_INTERVAL;
        }
        return result;
    }

    public void setThemeManager(ThemeManager themeManager) {
        _themeManager = themeManager;
    }

    /**
     * Returns the theme manager.
     *
     * @return theme manager
     */
    public ThemeManager getThemeManager() {
        return _themeManager;
    }


    public void setLogLevelString(String logLevelString) {
        // afterPropertiesSet applies this level to the "com.belbelio" logger, so it must be set
        // before that runs.
        _logLevel = Level.getLevel(logLevelString);
    }

    public MenuRegistry getMenuRegistry() {
        return _menuRegistry;
    }

    public void setMenuRegistry(MenuRegistry menuRegistry) {
        _menuRegistry = menuRegistry;
    }

    public InspectorRegistry getInspectorRegistry() {
        return _inspectorRegistry;
    }

    public void setInspectorRegistry(InspectorRegistry inspectorRegistry) {
        _inspectorRegistry = inspectorRegistry;
    }

    public SearchRegistry getSearchRegistry() {
        return _searchRegistry;
    }

    public void setSearchRegistry(SearchRegistry searchRegistry) {
        _searchRegistry = searchRegistry;
    }

    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            // Only refreshes accepted by isOwnApplicationContext trigger initialize, and each such
            // refresh repeats the full fetch.
            if (isOwnApplicationContext(((ContextRefreshedEvent)event).getApplicationContext())) {
                _initialized = initialize();
                if (_initialized) {
                    ApplicationContext context =
                            ((ContextRefreshedEvent)event).getApplicationContext();
                    _log.debug("context refreshed: " + context.getDisplayName());
                    // Leaves out non-singleton beans and creates no factory beans eagerly; the
                    // post-processors run only after a successful initialize, so they can rely on
                    // the filled cache.
                    Map beans = context.getBeansOfType(
                            InitializationPostProcessor.class, false, false);
                    Iterator i = beans.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry)i.next();
                        _log.debug("initializing bean: " + entry.getKey());
                        // A failure in one post-processor is logged and the loop continues with
                        // the rest; only XMLAPIException is caught here.
                        try {
                            ((InitializationPostProcessor)entry.getValue()).initialized();
                        } catch (XMLAPIException e) {
                            _log.error("Cannot initialize " + entry.getKey(), e);
                        }
                    }
                }
            }
        } else if (event instanceof ContextClosedEvent) {
            if (isOwnApplicationContext(((ContextClosedEvent)event).getApplicationContext())) {
                // Replaces the cache with an empty map, so lookups now yield null for every key.
                _systemConfigCache = Collections.EMPTY_MAP;
                _validTimeZones = Collections.EMPTY_LIST;
                // The RTC manager must have been injected, because it is called here without a
                // null check.
                _rtcManager.setInstalledLocales(Collections.EMPTY_LIST);
                _serverTimeZone = null;
                _systemPreferences = null;
                _initialized = false;
                _log.debug("finalized");
            }
        }
    }

    public boolean isInitialized() {
        return _initialized;
    }

    /**
     * Is called when the own application context is refreshed. Retrieves
     * latest system informations and configures the application with it.
     *
     * @return whether the initialization was successful
     */
    private boolean initialize() {
        _log.debug("initializing...");
        try {
            SystemConfigAccessor accessor = new SystemConfigAccessor(_config, _client);
            // The cache is filled first because getInstalledLocales below reads the installed
            // languages from it.
            _systemConfigCache = fillSystemConfigCache(accessor);
            _validTimeZones = accessor.validTimeZones();
            _rtcManager.setInstalledLocales(getInstalledLocales());
            _serverTimeZone = fetchServerTimeZone(_client);
            _systemPreferences = fetchSystemPreferences(_config, _client);
            _objectManager.setIndexFilename(
                    accessor.getTexts("content.publicationIndexFileName"));
            // The default locale is the alphabetically first installed language; for example, "de"
            // comes before "en".
            Localizer.setDefaultLocale((Locale)getInstalledLocales().get(0));
            // maxSlaves, depending on database
            String dbAdaptor = accessor.getTexts("server.cm.database.adaptor");
            // With the sqlite adaptor, the client's connection limit stays unchanged.
            if ("sqlite".equals(dbAdaptor)) {
                _log.warn("maxConnections unchanged for sqlite");
            } else {
                String maxSlaves = accessor.getTexts("tuning.master.cm.maxSlaves");
                try {
                    // Uses four fifths of the CM slave count with integer division, so "10" gives
                    // 8 and "3" gives 2; a missing or non-numeric value makes parseInt throw, and
                    // only a warning is logged.
                    int maxConnections = Integer.parseInt(maxSlaves) * 4 / 5;
                    _log.info("maxConnections: " + maxConnections + " (of " + maxSlaves + " cm slaves)");
                    _client.setMaxConnections(maxConnections);
                } catch (NumberFormatException e) {
                        _log.warn("maxSlaves is not a number: " + maxSlaves);
                }
            }
            // If a later step throws, earlier steps have already replaced their fields, so a false
            // result can leave a mix of new and old values.
            return true;
        } catch (XMLAPIException e) {
            _log.error("Cannot initialize, XML communication failed", e);
        } catch (ConfigException e) {
            _log.error("Cannot initialize, illegal configuration", e);
        }
        return false;
    }

    public void setContextPath(String contextPath) {
        _contextPath = contextPath;
    }

    public String getContextPath() {
        return _contextPath;
    }

    public ServletContext getServletContext() {
        return _servletContext;
    }

    /**
     * @param path something like /yyy/xxx.ppp
     * @return something like zzz/NPS/yyy/xxx.ppp
     */
    public static String getNpsUri(String path) {
        // With context path "/cms" and path "/yyy/xxx.jsp" the result is "/cms/NPS/yyy/xxx.jsp";
        // getInstance must already return the published instance.
        return getInstance().getContextPath() + GUI_PREFIX + path;
    }
}
