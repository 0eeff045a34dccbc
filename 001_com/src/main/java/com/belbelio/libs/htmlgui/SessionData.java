package com.belbelio.libs.htmlgui;

import com.belbelio.cm.htmlgui.CMHistories;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.cm.htmlgui.browse.preview.PreviewCache;
import com.belbelio.libs.fileutil.FileUtils;
import com.belbelio.libs.htmlgui.views.Search;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.page.Theme;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ramdata-store, that will store the Data, needed by the session only
 * 
 * A session data object is initialized with every new session. It serves as a session-local store
 * for common data structures and different management data.
 */
public class SessionData implements HttpSessionBindingListener {
    private static Log _log = LogFactory.getLog( SessionData.class );

    private static final String THEME = "thecurrenttheme";

    private static final ThreadLocal _instance = new ThreadLocal();
    public static final String REMOTE_AUTHENTICATED = "remote_authenticated";
    
    private Map                 _map;
    private String              _sessionId;
    private UserInfo            _userInfo;
    private CMHistories         _histories;
    private Map                 _searchCache;
    private PreviewCache        _previewCache;
    private Map                 _tempDirs;
    private Set                 _toBeDeleted;
    private UserPreferences     _preferences;
    private boolean             _isJavaScriptChecked = false;
    private boolean             _isJavaScriptEnabled = false;
    private String              _rootFrameName = null;
    
    public static SessionData getInstance() {
        SessionData    data;
        
        data = (SessionData) _instance.get();
        if (data == null) {
            throw new IllegalStateException("Session data has not been set!");
        }
        return data;
    }
    public static void setInstance(SessionData data) {
        _instance.set(data);
    }

    public SessionData() {
        _map = new HashMap();
        _toBeDeleted = new HashSet();
        _searchCache = new HashMap();
        _tempDirs = new HashMap();
    }
    
    public String getSessionId() {
        return _sessionId;
    }

    public synchronized UserInfo getUserInfo() {
        return _userInfo;
    }
    public synchronized void setUserInfo(UserInfo userInfo) {
        _userInfo = userInfo;
    }

    /**
     * Returns the actual histories object
     */
    public CMHistories getHistories() {
        return _histories;
    }
    
    public void setHistories(CMHistories histories) {
        _histories = histories;
    }

    public Search getSearch(String name) {
        return (Search) _searchCache.get(name);
    }
    
    public void setSearch(String name, Search search) {
        _searchCache.put(name, search);
    }
    
    public void removeSearch(String name) {
        _searchCache.remove(name);
    }

    public PreviewCache getPreviewCache() {
        return _previewCache;
    }
    public void setPreviewCache(PreviewCache previewCache) {
        _previewCache = previewCache;
    }
    
    /**
     * Returns the a theme object stored in this session.
     * If no theme-object is saved yet, the default-theme will be returned.
     * @return The actual Theme-Object
     */
    public synchronized Theme getTheme(){
        Theme theme = (Theme) get(THEME);
        
		if (theme == null) {
			theme = SystemInfo.getInstance().getThemeManager().getTheme(null);
		}

    	return theme;
    }
    
    /**
     * Sets the theme-object.
     * @param theme The theme-object to be saved.
     */
    public synchronized void setTheme( Theme theme ) {
        put( THEME, theme );
    }
    
    
    public void valueBound( HttpSessionBindingEvent bindingEvent ) {
        _sessionId = bindingEvent.getSession().getId();
        _log.info("Session data 0x"+Integer.toHexString(System.identityHashCode(this))+" bound to session "+_sessionId);
    }
    
	public void valueUnbound( HttpSessionBindingEvent bindingEvent ) {
		_log.info(
				"Session data 0x"
						+ Integer.toHexString(System.identityHashCode(this))
						+ " unbound from session " + _sessionId);

		try {
			logout();
		} catch (LocalizableException e) {
			_log.warn("Logout failed.", e);
		}

		deleteFiles();
		if (_previewCache != null) {
			_previewCache.cleanup();
		}
		_instance.set(null);
	}
    
    public void setPreferences(UserPreferences preferences) {
        _preferences = preferences;
    }
    
	private void logout() throws LocalizableException {
		_log.info("Session clean up... ");

		if (_userInfo == null) {
			return;
		}

		if (_preferences != null) {
			UserConfigAccessor configAccessor = new UserConfigAccessor(
					SystemInfo.getInstance().getXmlapiConfig(), getUserInfo()
							.getClient());

			XmlConfig preferences = getUserInfo().getPreferences();
			_preferences.buildXml(preferences);
			configAccessor.setPreferences(preferences);
			_preferences = null;
			_log.debug("Preferences written to user config.");
		}

		_userInfo.cleanup();

		LicenseManagerAccessor lma = new LicenseManagerAccessor(
				SystemInfo.getInstance().getXmlapiConfig(), getUserInfo()
						.getClient());

		try {
			lma.logout();
		} catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}

		_log.info("User logged out: " + getUserInfo().getLogin());

		_userInfo = null;
	}
    
    public UserPreferences getPreferences() {
        return _preferences;
    }
    
    public void deleteOnUnbind( File f) {
        _toBeDeleted.add(f);
    }
    
    public Object get( String name ) {
        return _map.get( name );
    }

    public void put( String name, Object value ) {
        _map.put( name, value );
    }
    
    public Object remove( String name ) {
        return _map.remove( name );
    }
    
    /**
     * Delete all files listed in _toBeDeleted and all registered temp dirs.
     */
    private void deleteFiles() {
        for ( Iterator i = _toBeDeleted.iterator(); i.hasNext(); ) {
            File f = (File)i.next();
            _log.debug("Deleting file " + f + ".");
            FileUtils.deleteTree(f);
        }
        for ( Iterator i = _tempDirs.values().iterator(); i.hasNext(); ) {
            File f = (File)i.next();
            _log.debug("Deleting temp dir " + f + ".");
            FileUtils.deleteTree(f);
        }
    }
    
    public File getTempDir( String name ) {
        return (File)_tempDirs.get( name );
    }
    
    public void setTempDir( String name, File file ) {
        _tempDirs.put( name, file );
    }
    
    /**
     * If the name of the root frame is not yet determined a default name is returned.
     * 
     * @return The name of the main frame of this session.
     */
    public String getRootFrameName() {
        if ( _rootFrameName != null ) {
            return _rootFrameName;
        } else {
            return "com_belbelio_libs_htmlgui_root_frame";
        }
    }
    
    /**
     * This method allows to determine whether we are in a browser unit test. It is 
     * implicitly assumed that we are in a browser unit test iff javascript is not enabled.
     * 
     * @return true iff we are in a browser unit test 
     */
    public boolean isInBrowseUnitTest() {
        return !_isJavaScriptEnabled;
    }
    
    public boolean isJavaScriptChecked() {
        return _isJavaScriptChecked;
    }
    
    public boolean isJavaScriptEnabled() {
        return _isJavaScriptEnabled;
    }
    
    public void setJavaScriptEnabled(boolean isJavaScriptEnabled) {
        _isJavaScriptChecked = true;
        _isJavaScriptEnabled = isJavaScriptEnabled;
    }
    
    public void setRootFrameName(String rootFrameName) {
        _rootFrameName = rootFrameName;
    }

}
