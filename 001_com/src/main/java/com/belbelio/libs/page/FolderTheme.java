/*
 * Describes a theme backed by a directory of image files and resolves image names to URIs, falling
 * back to another theme for images the directory lacks.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FolderTheme implements Theme {
  public static final String STYLE_SHEET_TEMPLATE_NAME = "style.css";
  private final String _path;
  private final String _name;
  private final LocalizedString _title;
  private final boolean _checked;
  private final File _directory;
  private final Style _style;
  private final Theme _fallback;
  /**
   * Image file name to resolved URI, including null for images found neither here nor in the
   * fallback; entries are never removed, so a name once resolved is not looked up on disk again.
   */
  private final Map _imageCache;

  FolderTheme(
    String path,
    String name,
    LocalizedString title,
    boolean checked,
    File directory,
    Style style,
    Theme defaultTheme
  ) {
    _path = path;
    _name = name;
    _title = title;
    _checked = checked;
    _directory = directory;
    _style = style;
    _fallback = defaultTheme;
    _imageCache = new HashMap();
  }

  public String getName() {
    return _name;
  }

  public boolean useCheckedStyle() {
    return _checked;
  }

  public LocalizedString getTitle() {
    return _title;
  }

  public String getImageUri(String imageFilename) {
    String uri = (String) _imageCache.get(imageFilename);
    // The containsKey check lets a cached null count as a hit, so a missing image is checked only
    // once. A found image yields path/name/file, e.g. "/themes", "blue" and "logo.png" give
    // "/themes/blue/logo.png".
    if (uri == null && ! _imageCache.containsKey(imageFilename)) {
      File image = new File(_directory, imageFilename);
      if (image.exists()) {
        uri =
            new StringBuffer()
                .append(_path)
                .append("/")
                .append(_name)
                .append("/")
                .append(imageFilename)
                .toString();
      }
      else if (_fallback != null){
        uri = _fallback.getImageUri(imageFilename);
      }
      _imageCache.put(imageFilename, uri);
    }
    return uri;
  }

  public File getStyleSheetTemplate() {
    // The template is taken from the parent of the theme directory, so themes whose folders share
    // a parent get the same style.css.
    return new File(_directory.getParentFile(), STYLE_SHEET_TEMPLATE_NAME);
  }
  
  public Style getStyle() {
    return _style;
  }

  public String toString() {
    return "{ name=" + _name + ", title = " + _title + ", directory = "
      + _directory + " }";
  }
}
