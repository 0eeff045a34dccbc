package com.belbelio.libs.htmlgui;

import com.belbelio.libs.licensekey.LicenseListener;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Helper class to initialize the web application context
 *
 */
public class Initializer
{
  private static Log _log = LogFactory.getLog(com.belbelio.libs.htmlgui.Initializer.class);
  private static boolean _initialized = false;

  private Initializer()
  {
  }

  /**
   * Initializes the open hyper framework in the given servlet context.
   * If context is already initialized this method does nothing.
   *
   * @param context servlet context to initialize
   * @return true if open hyper framework ist initialized and ready to use
   */
  public static boolean initIfNecessary(final ServletContext context)
  {
    // Checked again under the lock, because another thread may have run init while this one
    // waited.
    if (!_initialized)
    {
      synchronized (context)
      {
        if (!_initialized)
        {
          init(context);
        }
      }
    }
    // False when init threw or SystemInfo is still uninitialized, so a later call tries again.
    return _initialized;
  }

  private static void init(final ServletContext context)
  {
    final WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(context);
    if (wac == null)
    {
      _log.fatal("No web application context");
      throw new IllegalStateException(
          "Web application context not fount!");
    }
    try
    {
      // The license is set up from the instance initializer of an anonymous subclass; the object
      // itself is not kept.
      new LicenseListener()
      {
        {
          this.initLicense(context, new String[]
          { "PM", "CM" });
        }
      };
      // The refresh event is published only if SystemInfo is not yet initialized.
      if (!SystemInfo.getInstance().isInitialized())
      {
        wac.publishEvent(new ContextRefreshedEvent(wac));
      }
      _initialized = SystemInfo.getInstance().isInitialized();
    }
    catch (Throwable t)
    {
      // Catches Errors as well; _initialized stays false.
      _log.error("cannot initialize web application context", t);
      // close the current application context in order to reinitialize it
      // when the container tries to access it the next time
      wac.publishEvent(new ContextClosedEvent(wac));
    }
  }
}
