/*
 * A menu item, configured as a Spring bean, that activates the browser named by its browserName
 * property. The name must be set before use: afterPropertiesSet rejects a missing or empty name,
 * and the other methods dereference it. The item shows as checked when that browser is active, is
 * offered only if the browser may become active, and resets the inspector after switching.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.Browser;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.inspector.ValueInspector;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.RequestContext;

import org.springframework.beans.factory.InitializingBean;

/** An action that triggers switching to the specified browser. */
public class SwitchBrowserAction extends AbstractActionItem implements InitializingBean {

    private String _browserName;


    /** @see InitializingBean#afterPropertiesSet() */
    public void afterPropertiesSet() {
        // Spring calls this after setting the properties, so a bean without a browserName fails
        // while the context is being built instead of on first use.
        if (_browserName == null || _browserName.length() == 0) {
            throw new IllegalStateException("The property browserName has not been set!");
        }
    }


    public String getBrowserName() {
        return _browserName;
    }

    public void setBrowserName(String browserName) {
        _browserName = browserName;
    }


    public boolean isChecked(ViewManager manager) {
        // For a view manager that is not a BrowseManager, this item is never shown as checked.
        return manager instanceof BrowseManager
            && _browserName.equals(((BrowseManager) manager).getActiveBrowser().getName());
    }

    public boolean isExclusive() {
        return true;
    }

    public void execute(ViewManager manager, RequestContext context, Node affectedNode,
            boolean tryToKeepSelection) {
        ((BrowseManager) manager).activateBrowser(_browserName);
        // If there is an inspector, it is reset after the switch to the new browser.
        ValueInspector inspector = ((BrowseManager) manager).getInspector();
        if (inspector != null) {
            inspector.reset();
        }
    }

    public boolean isAvailable(ViewManager manager, Node affectedNode) {
        // Looks the browser up by name and leaves availability to that browser's mayBecomeActive.
        Browser browser = ((BrowseManager) manager).getBrowser(_browserName);
        return browser.mayBecomeActive();
    }

}
