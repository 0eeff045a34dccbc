package com.belbelio.libs.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Name, version and copyright of the product. They are read from the resource
 * <code>version.properties</code> beside this class, which the build fills in. Values the build
 * left unset fall back to the constants of this class.
 */
public final class Version {

	private static final String RESOURCE = "version.properties";

	private static final String DEFAULT_LONG_PRODUCT_NAME = "HTML GUI for the content management server";

	private static final String DEFAULT_VERSION = "1.0";

	private static final String DEFAULT_COPYRIGHT_HOLDER = "Belbelio";

	private static final Properties _properties = load();

	private Version() {
	}

	private static Properties load() {
		Properties properties = new Properties();
		InputStream in = Version.class.getResourceAsStream(RESOURCE);
		if (in != null) {
			try {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// the constants are used instead
			}
		}
		return properties;
	}

	/**
	 * Returns the value of the key, or the default when the key is missing, empty or was not
	 * filled in by the build.
	 */
	private static String get(String key, String defaultValue) {
		String value = _properties.getProperty(key);
		if (value == null || value.length() == 0 || value.startsWith("${")) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Returns the long name of the product.
	 */
	public static String getLongProductName() {
		return get("longProductName", DEFAULT_LONG_PRODUCT_NAME);
	}

	/**
	 * Returns the plain version, e.g. "1.0".
	 */
	public static String getFullVersion() {
		return get("version", DEFAULT_VERSION);
	}

	/**
	 * Returns the version followed by the revision if known, e.g. "1.0 (r1234)".
	 */
	public static String getFullVersionWithRevision() {
		return getFullVersion() + getRevisionSuffix();
	}

	/**
	 * Returns the version, the patch level if known and the revision if known, e.g.
	 * "1.0.p1 (r1234)".
	 */
	public static String getFullVersionWithPatchAndRevision() {
		String patch = get("patch", null);
		return getFullVersion() + (patch == null ? "" : "." + patch) + getRevisionSuffix();
	}

	private static String getRevisionSuffix() {
		String revision = get("revision", null);
		return revision == null ? "" : " (r" + revision + ")";
	}

	/**
	 * Returns the copyright notice as HTML.
	 */
	public static String getHtmlCopyright() {
		return "&copy; " + get("copyrightHolder", DEFAULT_COPYRIGHT_HOLDER);
	}
}
