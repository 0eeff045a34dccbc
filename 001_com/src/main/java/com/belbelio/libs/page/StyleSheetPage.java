/*
 * Serves a theme's style sheet as CSS: prepareForRendering picks the theme named by the "theme"
 * parameter, and render writes the subclass's Style processed with that theme. The theme is kept
 * in the page instance across requests and reloaded only when the requested name changes, which
 * also updates the page manager's theme timestamp.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SystemInfo;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

public abstract class StyleSheetPage extends AuxillaryPage
{
  private static final String PARAM_THEME = "theme";

  private Theme _theme;


  ////////////////////////////////////////////////////////////////////////

  public StyleSheetPage(String name)
  {
    super(name);
  }

  ////////////////////////////////////////////////////////////////////////

  /** @return the style to use */
  protected abstract Style getStyle(RequestContext context);

  public String getContentType()
  {
    return "text/css;charset=UTF-8";
  }

  protected void prepareForRendering(RequestContext context)
      throws PageException, IOException
  {
    String themeName = (String)context.getParameters().get(PARAM_THEME);
    if (themeName == null)
    {
      // Without a theme name, the request ends with 400 and the stored theme stays as it was.
      context.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "missing parameter '" + PARAM_THEME + "'.");
      return;
    }
    if (_theme == null || !_theme.getName().equals(themeName))
    {
      _theme =
          SystemInfo.getInstance().getThemeManager().getTheme(themeName);
      PageManager.updateThemeChangedTimestamp();
      Style._log.debug("Theme changed: '" + themeName + "'");
    }
  }

  protected void render(RequestContext context, HtmlWriter out)
      throws IOException
  {
    out.write(getStyle(context).getStyleSheet(
        context.getRequest().getContextPath(), _theme));
  }

  public static String getUri(RequestContext context, String pageName,
      Theme theme)
  {
    // The theme name is the only query parameter, which matches what prepareForRendering reads.
    return PageManager.getCachedPageUrl(pageName, Collections.singletonMap(
        PARAM_THEME, theme.getName())).toString();
  }
}
