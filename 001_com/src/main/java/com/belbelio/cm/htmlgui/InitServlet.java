/*
 * Prepares the web application at servlet startup and does no request handling. The init step
 * configures log4j from an XML file under WEB-INF and then builds the Application object from a
 * properties resource. The level that object reports is applied to the "com.belbelio" logger, and
 * runtime and JVM details are logged. Last, it fills the static menu, search and inspector
 * registries from XML resources. Any request sent to this servlet fails.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.cm.htmlgui.browse.inspector.InspectorRegistry;
import com.belbelio.cm.htmlgui.browse.menu.registry.MenuRegistry;
import com.belbelio.libs.htmlgui.Application;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.version.Version;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.SAXException;

public class InitServlet extends GenericServlet {

  public static final String LOG4J_APPENDER_NAME = "ASYNC_USER";

  /**
   * These are context-relative paths, opened through ServletContext.getResourceAsStream.
   */
  public static final String SEARCH_REGISTRY_FILENAME = "/WEB-INF/searchRegistry.xml";
  public static final String INSPECTORS_REGISTRY_FILENAME = "/WEB-INF/config/inspectorRegistry.xml";
  public static final String MENU_REGISTRY_FILENAME = "/WEB-INF/config/itemRegistry.xml";
  public static final String MENUBAR_FILENAME = "/WEB-INF/config/menuBar.xml";
  public static final String TOOLBAR_FILENAME = "/WEB-INF/config/toolBar.xml";
  public static final String BASIC_CONFIG_FILENAME = "/WEB-INF/config/basicConfig.properties";

  public void init(ServletConfig servletConfig) throws ServletException {
    // This must run first, because getServletContext() below reads the config that GenericServlet
    // stores here.
    super.init(servletConfig);
    // DOMConfigurator takes a file-system path rather than a stream, so the context path is turned
    // into a real directory first.
    DOMConfigurator.configure(getServletContext().getRealPath("/WEB-INF") + "/log4j-config.xml");

    final Application application;
    try {
      application = Application.createInstance(servletConfig.getServletContext().
              getResourceAsStream (BASIC_CONFIG_FILENAME));
    } catch (IOException e) {
      // Wrapping the error in ServletException makes a missing or unreadable basic config fail the
      // servlet's initialisation.
      throw new ServletException (e);
    }

    final Logger logger = Logger.getLogger ("com.belbelio");
    // The level comes from the basic config, so it is set after Application is created. It
    // replaces whatever level the XML config gave this logger, and loggers beneath it without
    // their own level inherit it.
    logger.setLevel (application.getLogLevel());

    logger.info ("This is NPS " + Version.getFullVersionWithRevision());

    logger.info ("Context name: " + servletConfig.getServletContext().getServletContextName ());

    final String serverInfo = servletConfig.getServletContext().getServerInfo ();
    logger.info ("Server info: " + serverInfo);

    logger.info ("VM name: " + System.getProperty("java.vm.name"));
    logger.info ("VM vendor: " + System.getProperty("java.vendor"));
    logger.info ("Java version: " + System.getProperty("java.version"));

    logger.info ("Java home: " + System.getProperty("java.home"));
    logger.info ("Operating system: " + System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
    logger.info ("User running the server: " + System.getProperty("user.name"));
    logger.info ("User language: " + System.getProperty("user.language"));
    logger.info ("User timezone: " + System.getProperty("user.timezone"));
    logger.info ("Default file encoding: " + System.getProperty("file.encoding"));
    logger.info ("Current directory: " + System.getProperty("user.dir"));
    logger.info ("Temp directory: " + System.getProperty("java.io.tmpdir"));

    final Runtime runtime = Runtime.getRuntime ();
    logger.info ("Number of processors: " + runtime.availableProcessors());
    logger.info ("Maximum heap memory: " + runtime.maxMemory());
    logger.info ("Current total heap memory: " + runtime.totalMemory());
    logger.info ("Current free heap memory: " + runtime.freeMemory());

    // The item registry must exist before the getInstance() calls below, which read the menu bar
    // and toolbar.
    MenuRegistry.createInstance (servletConfig.getServletContext().getResourceAsStream (MENU_REGISTRY_FILENAME));

    try {
      MenuRegistry.getInstance().readMenuBarConfig (servletConfig.getServletContext().getResourceAsStream (MENUBAR_FILENAME));
      MenuRegistry.getInstance().readToolbarConfig (servletConfig.getServletContext().getResourceAsStream (TOOLBAR_FILENAME));
    } catch (IOException e) {
      throw new ServletException (e);
    } catch (SAXException e) {
      throw new ServletException (e);
    }

    SearchRegistry.createInstance (servletConfig.getServletContext().getResourceAsStream (SEARCH_REGISTRY_FILENAME));
    InspectorRegistry.createInstance (servletConfig.getServletContext().getResourceAsStream (INSPECTORS_REGISTRY_FILENAME));
  }

  /**
   * GenericServlet requires service to be implemented, and here it only rejects the call.
   */
  public void service(ServletRequest servletRequest, ServletResponse servletResponse) {
    throw new IllegalStateException("This servlet must never be requested.");
  }
}
