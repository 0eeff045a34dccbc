package com.belbelio.cm.htmlgui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Deployer class of the application. Contains mainly configuration specific code
 * of the application.
 */

public class CMDeployer extends com.belbelio.libs.htmlgui.HtmlGUIDeployer
{

  /**
   * Instances are created only through getDeployer.
   */
  private CMDeployer()
  {
  }

  /**
   * Der Applikationsname.
   */
  public static final String APPLICATION_NAME = "com.belbelio.cm.htmlgui.CMHTMLGUI";

  /**
   * Name der Start Seite
   */
  public static final String PAGE_START = "Start";

  /**
   * Name der Fehlerseite
   */
  public static final String PAGE_FATAL_ERROR = "CMFatalErrorPage.jsp";

  /**
   * Seite zum Anzeigen interner Fehler
   */
  public static final String PAGE_INTERNAL_ERROR = "CMInternalErrorPage.jsp";

  /**
   * rel. URL der p/b region page
   */
  public static final String PAGE_AREA_BROWSE_PAGE = "p/b";

  /**
   * Start areas.
   */
  public static final String START_AREA_BROWSE_PAGE = "browse_page";

  public static final String START_AREA_WIZARD_PAGE = "wizard_page";

  /**
   * Link target for external pages.
   */
  private static final String EXTERNAL_LINK_TARGET = "external";

  // singleton reference

  public static CMDeployer deployer = null;

  /**
   * Access to the single instance of the Deployer.
   */
  public static CMDeployer getDeployer()
  {
    // The instance is created on the first call.
    if (deployer == null)
    {
      deployer = new CMDeployer();

    }
    return deployer;
  }

  public String getStartPage()
  {
    return PAGE_START;
  }

  public String getFatalErrorPage()
  {
    return PAGE_FATAL_ERROR;
  }

  public String getInternalErrorPage()
  {
    return PAGE_INTERNAL_ERROR;
  }

  public List getStartAreas()
  {
    // Returns a new Vector on each call, with the wizard area first and the browse area second.
    return new Vector(Arrays.asList(new String[] { START_AREA_WIZARD_PAGE,
        START_AREA_BROWSE_PAGE }));
  }

  public HashMap getStartAreaMapping()
  {
    HashMap startAreaMap = new HashMap();
    startAreaMap.put(START_AREA_BROWSE_PAGE, PAGE_AREA_BROWSE_PAGE);
    // The wizard area maps to "p/b/wb*".
    startAreaMap.put(START_AREA_WIZARD_PAGE, PAGE_AREA_BROWSE_PAGE + "/wb*");
    return startAreaMap;
  }

  /**
   * Maps the different startAreaKeys (given as input parameters) to the
   * corresponding StartAreaPage names. Method returns p/b for non valid
   * startAreaParameters or if null was given as input
   */
  public String mapStartAreaKey(String startAreaString)
  {
    // The mapping is rebuilt on every call.
    HashMap startAreaMapping = getStartAreaMapping();
    String startAreaPage = (String) startAreaMapping.get(startAreaString);
    // The map has no null key, so null and unknown keys both end up here. For example,
    // "browse_page" gives "p/b", "wizard_page" gives "p/b/wb*", and "x" gives "p/b".
    if (startAreaPage == null)
    {
      return PAGE_AREA_BROWSE_PAGE;
    }
    return startAreaPage;
  }

  // Konfiguration externer Links

  public String getExternalLinkTarget()
  {
    return EXTERNAL_LINK_TARGET;
  }
  
}
