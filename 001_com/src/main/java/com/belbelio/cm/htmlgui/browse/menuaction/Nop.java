/*
 * Menu action that does nothing except write an info log line with its id when executed, and it is
 * available for any view and node. Its logger is created once when the class initializes, from the
 * Nop class looked up by name through loadClass.
 */
package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Empty action item that does nothing. Can be useful if you need just a dummy item ;).
 */
public class Nop extends AbstractActionItem {

    static Class nopClass;
    /**
     * On first use nopClass is null, so loadClass runs and its result is cached for any later
     * lookups.
     */
    private static Log _log = LogFactory.getLog(
            nopClass == null ? nopClass = loadClass("com.belbelio.cm.htmlgui.browse.menuaction.Nop") : nopClass);

    public boolean isAvailable(ViewManager viewManager, Node focalNode) {
        return true;
    }

    public void execute(
            ViewManager viewManager,
            RequestContext context,
            Node node,
            boolean multiActionAvailable) {

        _log.info(new StringBuffer().append("Nop action ").append(getId()).append(" executed.").toString());
    }

   protected boolean isAvailableForBrowseManagersOnly() {
        return false;
    }


	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the original as cause, so
	 * initializing Nop fails instead of running without a logger.
	 */
	static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
