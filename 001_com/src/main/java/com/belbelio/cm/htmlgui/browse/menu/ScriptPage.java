/*
 * Serves the menu bar JavaScript, produced by evaluating a Velocity template from the class path
 * with ids, class names and other constants from MenuBar, MenuAreaPainter and CMObjectType. The
 * template is evaluated once, on the first successful prepareForRendering. Every later render
 * writes the cached text, so render depends on a preceding successful prepare. Static helpers
 * build the inline event-handler snippets that MenuBar puts on its elements.
 */
package com.belbelio.cm.htmlgui.browse.menu;

import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.page.AuxillaryPage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class ScriptPage extends AuxillaryPage
  {

  public static final String VARIABLE_HIDE_FROM_OPEN_MENU = "npsHideFromOpenMenu";

  public static final String HIDE_DANGEROUS_ELEMENTS = "dangerousElements";

  public static final String HIDE_BROWSER = "browser";

  private static final String TEMPLATE_RESOURCE_NAME = "menuBar.js.vm";

  private static String FUNCTION_SELECT = "selectEntry";

  /**
   * These three fields are filled lazily by prepareForRendering; _evaluatedTemplate staying null
   * means the template has not yet been evaluated.
   */
  private VelocityContext _velocityContext;

  private VelocityEngine _engine;

  private String _evaluatedTemplate;

  public ScriptPage(final String name)
    {
    super(name);
    }

  public String getContentType()
    {
    return "text/javascript;charset=UTF-8";
    }

  protected void prepareForRendering(final RequestContext context)
      throws IOException, PageException
    {
    super.prepareForRendering(context);
    // Any failure, including a missing template resource or a Velocity error, is wrapped in a
    // PageErrorException with the exception message. The cache then stays null, so the next
    // request tries again.
    if (_evaluatedTemplate == null)
      {
      createVelocityContext();
      try
        {
        _engine = new VelocityEngine();
        _engine.init();

        final StringWriter sout = new StringWriter();
        // The resource name has no leading slash, so it is looked up relative to this class's
        // package.
        final InputStream in = getClass().getResourceAsStream(TEMPLATE_RESOURCE_NAME);
        final Reader rin = new BufferedReader(new InputStreamReader(in));
        _engine.evaluate(_velocityContext, sout, TEMPLATE_RESOURCE_NAME, rin);
        in.close();
        rin.close();
        sout.close();
        _evaluatedTemplate = sout.toString();
        }
      catch (Exception e)
        {
        throw new PageErrorException(context, new LocalizedText(e.getMessage()), e);
        }
      }
    }

  protected void render(final RequestContext context, final HtmlWriter out)
      throws IOException
    {
    out.write(_evaluatedTemplate);
    }

  public static String getUri()
    {
    return PageManager.getCachedPageUrl("MenuBarScript", null).toString();
    }

  public static String getToggleMenuScript(final boolean forTopLevelMenu)
    {
    return getSafeCallScript("toggleMenu", forTopLevelMenu);
    }

  public static String getCloseMenuScript()
    {
    return "closeMenu()";
    }

  public static String getSelectScript(final boolean forTopLevelMenu)
    {
    return getSafeCallScript(FUNCTION_SELECT, forTopLevelMenu);
    }

  private static String getSafeCallScript(final String functionName, final boolean forTopLevelMenu)
    {
    // Top-level handlers guard with a typeof check before calling. For toggleMenu at top level
    // this gives if(typeof toggleMenu=='function')toggleMenu(this), while lower levels get just
    // toggleMenu(this).
    final String result = !forTopLevelMenu ? "" : "if(typeof " + functionName + "=='function')";
    return result + functionName + "(this)";
    }

  private void createVelocityContext()
    {
    _velocityContext = new VelocityContext();
    // Keys are the names the template refers to, and values come from MenuBar's constants, so the
    // generated script and the rendered HTML share the same ids and classes.
    _velocityContext.put("id", MenuBar.ID);
    _velocityContext.put("titleTopClass", MenuBar.CLASS_MENU_TITLE_TOP);
    _velocityContext.put("blankFrameSrc", "javascript:''");
    _velocityContext.put("titleClass", MenuBar.CLASS_MENU_TITLE);
    _velocityContext.put("ie6FrameBorderClass", MenuBar.CLASS_IE6_FRAMEBORDER);
    _velocityContext.put("entriesIdPrefix", MenuBar.ID_PREFIX_MENU_ENTRIES);
    _velocityContext.put("titleIdPrefix", MenuBar.ID_PREFIX_MENU_TITLE);
    _velocityContext.put("selectFunctionName", FUNCTION_SELECT);
    _velocityContext.put("browserFrameName", "nps_browser_frame");
    _velocityContext.put("previewBrowserName", "pb");
    _velocityContext.put("objTypeGeneric", CMObjectType.GENERIC.getName());
    _velocityContext.put("objTypeDocument", CMObjectType.DOCUMENT.getName());
    _velocityContext.put("objTypePublication", CMObjectType.PUBLICATION.getName());
    _velocityContext.put("menuAreaProviderUrl", MenuAreaPainter.getRequestUrl());
    _velocityContext.put("menuAreaId", "npsMenuArea");
    _velocityContext.put("hideFromOpenMenuVarName", VARIABLE_HIDE_FROM_OPEN_MENU);
    _velocityContext.put("hideBrowser", HIDE_BROWSER);
    _velocityContext.put("hideDangerousElements", HIDE_DANGEROUS_ELEMENTS);
    }
  }
