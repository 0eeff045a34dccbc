package com.belbelio.libs.htmlgui;

import com.belbelio.libs.auth.TokenManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Application-wide settings. They come from a properties file given to
 * {@link #createInstance(InputStream)}; as long as none was given, they are the context
 * parameters of the web application (see {@link SystemInfo#getConfiguration()}). Keys:
 * <code>logLevel</code> (a log4j level name, default INFO) and <code>pmContextPath</code> (the
 * path prefix of the live pages, default empty).
 */
public class Application {

    /** Key of the log level. */
    public static final String KEY_LOG_LEVEL = "logLevel";

    /** Key of the path prefix of the live pages. */
    public static final String KEY_PM_CONTEXT_PATH = "pmContextPath";

    private static Application _instance;

    private final Map _settings;

    private Application(Map settings) {
        _settings = settings;
    }

    /**
     * Reads the settings from the given properties stream and makes them the application's
     * settings.
     *
     * @param in the properties stream; it is not closed
     * @return the new instance
     * @throws IOException if the stream cannot be read
     */
    public static synchronized Application createInstance(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        _instance = new Application(properties);
        return _instance;
    }

    /**
     * Returns the instance made by {@link #createInstance(InputStream)}, or else one over the
     * context parameters of the web application.
     */
    public static synchronized Application getInstance() {
        if (_instance != null) {
            return _instance;
        }
        return new Application(SystemInfo.getInstance().getConfiguration());
    }

    private String get(String key, String defaultValue) {
        String value = (String) _settings.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns the configured log level, INFO if none or an unknown one is configured.
     */
    public Level getLogLevel() {
        return Level.toLevel(get(KEY_LOG_LEVEL, null), Level.INFO);
    }

    /**
     * Returns the path prefix of the live pages; the visible path of an object appended to it
     * gives the object's live URL.
     */
    public String getPmContextPath() {
        return get(KEY_PM_CONTEXT_PATH, "");
    }

    /**
     * Returns the token manager of the web application, i.e. the one token manager bean of its
     * root application context.
     *
     * @throws IllegalStateException if there is no root application context
     * @throws org.springframework.beans.BeansException if there is not exactly one token manager
     */
    public TokenManager getTokenManager() {
        return (TokenManager) BeanFactoryUtils.beanOfTypeIncludingAncestors(
                WebApplicationContextUtils.getRequiredWebApplicationContext(
                        SystemInfo.getInstance().getServletContext()),
                TokenManager.class);
    }
}
