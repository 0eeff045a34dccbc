/*
 * Loads the themes once, when afterPropertiesSet runs after setServletContext and
 * setThemeBaseDirectory, by listing the base directory's subdirectories and building a FolderTheme
 * from each one's index.xml. The default theme is built first and passed as the base to every
 * theme built after it. getTheme then looks themes up by name in that list and falls back to the
 * default theme.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.xml.ElementNotFoundException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A Theme manager has the responsibility to parse and provide different
 * <i>themes</i>.
 * <p>
 * REMARK: A theme manager is typically instantiated from a spring context. It
 * finds and reads theme directories below the theme base directory on
 * {@link #afterPropertiesSet()}.
 * </p>
 */
public class ThemeManager implements ServletContextAware,
		InitializingBean {
	
	private static Log _log = LogFactory.getLog(ThemeManager.class);

	private static final String XML_STYLE = "guiStyle";
	private static final String INDEX_FILE_NAME = "index.xml";
	private static final String XML_TITLE = "title";
	private static final String XML_CHECKED = "checked";

	/**
	 * The name of the default theme
	 */
	public static final String DEFAULT_THEME_NAME = "default";

	/**
	 * Names the directory read first and used as the fallback in getTheme; setDefaultThemeName
	 * must be called before afterPropertiesSet to take effect.
	 */
	private String _defaultThemeName = DEFAULT_THEME_NAME;

	private String _themesBaseDirectoryName;

	private ServletContext _servletContext;
	
	private List _themes;

	public ThemeManager() {
		super();
	}

	public void setServletContext(ServletContext servletContext)
	{
		_servletContext = servletContext;
	}

	public void setDefaultThemeName(String defaultThemeName) {
		_defaultThemeName = defaultThemeName;
	}

	public void setThemeBaseDirectory(String themeBaseDirectory) {
		_themesBaseDirectoryName = themeBaseDirectory;
	}

	/**
	 * The base directory name is resolved through the servlet context, so both setters must have
	 * run; until this returns, _themes is null and getTheme fails.
	 */
	public void afterPropertiesSet() throws IOException {
		_themes = readThemes(new File(_servletContext.getRealPath(_themesBaseDirectoryName)));
	}

	private List readThemes(File themesBaseDirectory) throws IOException {
		_log.info("Read themes from: " + themesBaseDirectory);

		final String[] themesDirectories = themesBaseDirectory.list();
		// list() yields null when the path is not a directory or cannot be read; that, or no
		// entries at all, aborts startup.
		if (themesDirectories == null || themesDirectories.length == 0) {
			throw new IllegalArgumentException(
					"No themes directories found inside "
							+ themesBaseDirectory);
		}

		final List themes = new ArrayList(themesDirectories.length);

		Theme defaultTheme = null;
		String directoryName;
		// Index -1 is an extra first pass for the default theme. With entries blue, default, CVS
		// and default name default, the passes build default, then blue, skip default as done and
		// skip CVS, giving [default, blue].
		for (int i = -1; i < themesDirectories.length; i++) {
			if (i == -1) {
				directoryName = _defaultThemeName; // default theme first
			} else {
				directoryName = themesDirectories[i];
				if (_defaultThemeName.equals(directoryName)) {
					continue; // default theme already added
				}
			}

			// Repository metadata and hidden entries are never treated as themes.
			if ("CVS".equals(directoryName) || directoryName.startsWith(".")) {
				continue; // skip directories
			}

			Theme theme = createTheme(themesBaseDirectory, directoryName,
					defaultTheme);
			if (theme != null) {
				_log.debug("Theme: " + theme);
				// If the default directory is absent, createTheme returned null and the first
				// theme that does load becomes the base for the rest.
				if (defaultTheme == null) {
					defaultTheme = theme;
				}
				themes.add(theme);
			}
		}

		return themes;
	}

	public List getThemes() {
		return _themes;
	}

	/**
	 * Find a theme by it's name.
	 * 
	 * @param themeName
	 *            the name of the theme. The directory name.
	 * @return the theme, never null.
	 */
	public Theme getTheme(String themeName) {
		if (themeName == null) {
			themeName = _defaultThemeName;
		}
		for (Iterator i = _themes.iterator(); i.hasNext();) {
			final Theme t = (Theme) i.next();
			if (t.getName().equals(themeName)) {
				return t;
			}
		}
		// An unknown name is retried once with the default name; if the default itself is missing,
		// that second call ends in the exception below.
		if (!_defaultThemeName.equals(themeName)) {
			return getTheme((_defaultThemeName));
		}
		throw new IllegalStateException("The "
				+ _defaultThemeName + " theme does not exist.");
	}

	public String toString() {
		return (new StringBuffer()).append("{ ThemeManager: base directory = ")
				.append(_themesBaseDirectoryName).append(", themes = ").append(
						_themes).append(" }").toString();
	}

	// -- private ----------------------------------------------------------------------------

	private Theme createTheme(File themesBaseDirectory, String name,
			Theme defaultTheme) throws IOException {
		_log.trace("Creating theme " + name + " based on " + defaultTheme);

		final File directory = new File(themesBaseDirectory, name);
		// Plain files in the base directory return null here and are skipped by readThemes.
		if (!directory.isDirectory()) {
			return null;
		}

		final File indexFile = new File(directory, INDEX_FILE_NAME);

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			// A directory without index.xml throws FileNotFoundException here, which escapes as an
			// IOException and aborts readThemes.
			final InputStream in = new FileInputStream(indexFile);
			final Document doc;
			try {
				doc = builder.parse(in);
			} finally {
				in.close();
			}

			final Element themeElement = doc.getDocumentElement();

			LocalizedText title = new LocalizedText(name);
			title.parseXml(XmlUtil
					.getFirstElementChild(themeElement), XML_TITLE);

			final Element styleElement = XmlUtil.getExistingChild(
					themeElement, XML_STYLE);

			final Element checkedElement = XmlUtil.getExistingChild(
					themeElement, XML_CHECKED);

			boolean checked = XmlUtil.parseBoolean(checkedElement);
			// The default theme's style is passed as the base, or null while the default theme
			// itself is being built.
			Style style = Style.parseXml(styleElement,
					defaultTheme == null ? null : defaultTheme.getStyle());

			return new FolderTheme(_themesBaseDirectoryName, name, title, checked,
					directory, style, defaultTheme);
		} catch (ElementNotFoundException e) {
			// Missing required elements and malformed XML both surface as IOException, so one bad
			// theme stops all loading; the cause is only logged.
			_log.error("Cannot parse '" + indexFile + "'.", e);
			throw new IOException("Cannot parse '" + indexFile + "'.");
		} catch (SAXException e) {
			_log.error("Cannot parse '" + indexFile + "'.", e);
			throw new IOException("Cannot parse '" + indexFile + "'.");
		} catch (ParserConfigurationException e) {
			throw new MissingDefaultImplementationError(
					"Misconfigured document builder"); // should
			// not
			// happen
		}
	}
}
