package com.belbelio.cm.htmlgui.browse.menuaction;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Util;

import java.io.IOException;
import java.net.URI;

import org.springframework.beans.factory.InitializingBean;

/**
 * A redirect to some URI. One can specify whether it is an external or an intrasystem link. An external uri
 * is used as is, an intrasystem uri is resolved relative to the context.
 */
public class Redirect extends AbstractActionItem implements InitializingBean {

    /**
     * Stores the target uri (a link to some page).
     */
    private String _uri;

    /**
     * Holds whether the uri is used as is instead of being resolved relative to the context.
     */
    private boolean _isExternal;

    /**
     * Always returns true (=enabled).
     */
    public boolean isAvailable(ViewManager viewManager, Node focalNode) {
        return true;
    }

    /**
     * Sets the target uri of the redirection.
     */
    public void setUri(String uri) {
        _uri = uri;
    }

    /**
     * Sets whether the target uri is external or not.
     */
    public void setIsExternal(boolean isExternal) {
        _isExternal = isExternal;
    }

    /**
     * Executes the redirection with the page object contained in  RequestContext&nbsp;context.
     */
    public void execute(
            ViewManager viewManager,
            RequestContext context,
            Node node,
            boolean multiActionAvailable)
            throws IOException, PageException {

        Page page = context.getPage();
        String targetUri;
        // An external target is used verbatim. Otherwise the target is resolved against the
        // context by Util.getRawContextUri.
        if (_isExternal) {
            targetUri = _uri;
        } else {
            targetUri = Util.getRawContextUri(_uri).toString();
        }
        // URI.create throws IllegalArgumentException for a target that is not a valid URI.
        page.redirect(context, URI.create(targetUri));
    }

    public String getDesiredWindowType() {
        return "n";
    }

    /**
     * Spring calls this after the properties are set, so an unset or empty URI fails bean
     * creation. _isExternal defaults to false if never set.
     */
    public void afterPropertiesSet() throws Exception {
        if (_uri == null || _uri.length()==0) {
            throw new IllegalStateException("The URI has not been set.");
        }
    }
}
