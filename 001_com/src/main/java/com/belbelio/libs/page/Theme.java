package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.io.File;

/**
 * A theme is used to display a page.
 * <p>
 * The theme defines the style and a template. The template is used to fill a
 * given page.
 * </p>
 */
public interface Theme {

	/**
	 * ThemeManager.getTheme looks themes up by this name.
	 */
	public String getName();

	public boolean useCheckedStyle();

	public LocalizedString getTitle();

    /**
     * Folder, relative to the document base, for images.
     * 
     * @param shortImageName
     *            the name of the image, eg. pencil.gif
     * @return the base directory for all images.
     */
    public String getImageUri(String shortImageName);

	public File getStyleSheetTemplate();

	/**
	 * ThemeManager passes the default theme's style as the base when it parses every other theme's
	 * style.
	 */
	public Style getStyle();
}
