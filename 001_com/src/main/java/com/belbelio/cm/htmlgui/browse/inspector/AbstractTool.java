/*
 * Base for inspector tools, tagging each log message with an identifier given by the subclass.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTool {

  /**
   * All tools log under this one fixed category, whatever their subclass.
   */
  protected final Log _log = LogFactory.getLog("org.apache.velocity.tool");

  private final String _identifier;

  protected AbstractTool(String identifier) {
    _identifier = identifier;
  }

  public final void log(String message) {
    _log.info(_identifier + ": " + message);
  }

  protected final void logGetter(String getter) {
    _log.debug(_identifier + " " + getter);
  }
}
