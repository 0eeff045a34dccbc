/*
 * Holds a theme style as a map of string properties, mostly colours, and turns a theme's CSS
 * template into a style sheet by replacing $key$ markers. Markers resolve to theme image URIs,
 * direct properties, or colour mixes computed by getCalculatedProperty. The sheet is cached until
 * a property value changes or a different theme is passed. parseXml and buildXml read and write
 * the properties as child elements of an XML element.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.util.Color;
import com.belbelio.libs.xml.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Style
{
  static Log _log = LogFactory.getLog(Style.class);

  private static final char KEY_MARKER = '$';

  public static final String KEY_IMAGE_URI = "themeUrl:";

  private final Map _attributes;
  /**
   * Cache key and cached value for getStyleSheet; setProperty clears the sheet only when a value
   * actually changes.
   */
  private Theme _currentTheme;
  private String _currentStyleSheet;

  public Style(Map attributes)
  {
    _attributes = attributes;
    _log.debug("Style created");
  }

  public Style(Style source)
  {
    // The map is copied, so changes to the new style leave the source untouched.
    this(new HashMap(source._attributes));
  }

  public void setProperty(String key, String value)
  {
    String oldValue = getProperty(key);
    if (oldValue == null || !oldValue.equals(value))
    {
      _attributes.put(key, value);
      _log.debug("Style changed: " + key);
      _currentStyleSheet = null;
    }
  }

  public String getProperty(String key)
  {
    return (String)_attributes.get(key);
  }

  public String getCalculatedProperty(String pattern)
  {
    // Terms are joined by '&'; each may be weighted as "n*key" and prefixed with '!' to use black
    // or white by contrast, e.g. "3*fg&bg" weights fg three times as much as bg.
    String[] keys = pattern.split("&");
    int scale = 0;
    int b = 0, g = 0, r = 0;
    for (int i = 0; i < keys.length; i++)
    {
      String key = keys[i];
      boolean useContrast = key.startsWith("!");
      if (useContrast)
      {
        key = key.substring(1);
      }
      String[] weight = key.split("\\*");
      int factor = weight.length > 1 ? Integer.valueOf(weight[0]).intValue()
          : 1;
      key = weight.length > 1 ? weight[1] : key;
      String property = getProperty(key);
      if (property == null)
      {
        // Any missing key makes the whole result null.
        return null;
      }
      Color color = Color.decode(property.replaceFirst("#", "0x"));
      if (useContrast)
      {
        color =
            (color.getGreen() * 4 + color.getRed() * 2 + color.getBlue() > 889)
                ? Color.BLACK
                : Color.WHITE;
      }
      r += factor * color.getRed();
      g += factor * color.getGreen();
      b += factor * color.getBlue();
      scale += factor;
    }
    // This guards the division when all weights are zero.
    scale = Math.max(1, scale);
    final int halfScale = scale / 2;
    // Rounded weighted mean: #000000 and #ffffff give (255 + 1) / 2 = 128 per channel, i.e.
    // #808080.
    Color average = new Color((r + halfScale) / scale, (g + halfScale) / scale,
        (b + halfScale) / scale);
    String result =
        Integer.toHexString(average.getRed() << 16 | average.getGreen() << 8
            | average.getBlue());
    // Left-pads so dark colours keep six digits, e.g. 0x0000ff becomes "#0000ff".
    while (result.length() < 6)
    {
      result = "0" + result;
    }
    return "#" + result;
  }

  public Map getProperties()
  {
    return new HashMap(_attributes);
  }

  public Iterator getPropertyKeysIterator()
  {
    return _attributes.keySet().iterator();
  }

  public Set getPropertyKeys()
  {
    return Collections.unmodifiableSet(_attributes.keySet());
  }

  public String getStyleSheet(String contextPath, Theme theme)
    throws IOException
  {
    // The theme is compared by identity, so an equal but distinct Theme object forces
    // reprocessing.
    if(_currentStyleSheet == null | _currentTheme != theme)
    {
      _currentStyleSheet = processTemplate(contextPath, theme);
      _currentTheme = theme;
    }
    return _currentStyleSheet;
  }

  public synchronized String toString()
  {

    return "{ Style: attributes = " + _attributes + " }";
  }

  ////////////////////////////////////////////////////////////////////////

  private String processTemplate(String contextPath, Theme theme) throws
      IOException
  {
    File styleSheetTemplate = theme.getStyleSheetTemplate();
    _log.debug("Processing style sheet, using template '" + styleSheetTemplate +
        "'.");
    Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(styleSheetTemplate), Charset.forName("ISO-8859-1")));
    StringWriter out = new StringWriter();
    StringBuffer keyBuffer = null;
    int beginningOfKey = 0;
    try
    {
      // index counts characters read and is used only to report a key's position in log messages.
      for (int c = 0, index = 0; (c = in.read()) != -1; index++)
      {
        char ch = (char)c;
        if (ch == KEY_MARKER)
        {
          if (keyBuffer == null)
          {
            keyBuffer = new StringBuffer();
            beginningOfKey = index;
          }
          else
          {
            String key = keyBuffer.toString();
            keyBuffer = null;
            String value;
            if (key.startsWith(KEY_IMAGE_URI))
            {
              // For example, $themeUrl:logo.png$ becomes the context path followed by the theme's
              // URI for "logo.png".
              value = contextPath +
                  theme.getImageUri(key.substring(KEY_IMAGE_URI.length()));
            }
            else
            {
              value = getProperty(key);
              if (value == null)
              {
                value = getCalculatedProperty(key);
              }
            }
            if (value == null)
            {
              // Unresolved keys are written as the bare key text, without the markers.
              value = key;
              _log.info("The key '" + key + "' found in '" + styleSheetTemplate +
                  "' at position " + beginningOfKey + " is not contained in " +
                  _attributes);
            }
            out.write(value);
          }
          continue;
        }
        else if (keyBuffer != null)
        {
          keyBuffer.append(ch);
          continue;
        }
        out.write(ch);
      }
    }
    finally
    {
      in.close();
    }
    // An unmatched final marker is only reported here.
    if (keyBuffer != null)
    {
      _log.warn("The key '" + keyBuffer.toString() + "' found in '" +
          styleSheetTemplate + "' at position " + beginningOfKey +
          " is not terminated.");
    }
    String result = out.toString();
    // Removes CSS comments, including multi-line ones; the non-greedy match ends each comment at
    // its first closing marker.
    result = result.replaceAll("(?s)/\\*.*?\\*/", "");
    return result;
  }

  public static Style parseXml(Element styleElement, Style defaultStyle)
  {
    Map attributes = new HashMap();
    if(defaultStyle != null)
    {
      // The defaults are copied first and the element's child values added after, into a fresh map
      // not shared with defaultStyle.
      attributes.putAll(defaultStyle._attributes);
    }
    XmlUtil.addChildValuesFromNodeToMap(styleElement, attributes);
    return new Style(attributes);
  }

  public void buildXml(Element styleElement)
  {
    Document document = styleElement.getOwnerDocument();
    for (Iterator i = getPropertyKeysIterator(); i.hasNext();)
    {
      String key = (String)i.next();
      Element element = document.createElement(key);
      String property = getProperty(key);
      // A null value is logged and skipped, so no empty element is appended.
      if(property == null)
      {
        _log.warn("The property '" + key + "' is missing from the " +
            "'" + styleElement.getNodeName() +
            "' preferences.");
      }
      else
      {
        element.appendChild(document.createTextNode(property));
        styleElement.appendChild(element);
      }
    }
  }
}
