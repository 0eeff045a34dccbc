/*
 * Velocity resource loader for inspector templates. It first looks in the system preferences'
 * "contentInspectors" config for a "template" element whose name attribute equals the requested
 * path and serves that element's CDATA text as UTF-8. When no element matches it falls back to
 * /WEB-INF/inspectors/ in the web application. Velocity supplies the servlet context through
 * commonInit, and init reads the config. Sources are never reported as modified.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.fileutil.ReaderInputStream;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.ServletContext;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateResourceLoader extends ResourceLoader {
    private static final Log _log = LogFactory.getLog(TemplateResourceLoader.class);

    private static final String WEBAPP_RESOURCE_PATH = "/WEB-INF/inspectors/";
    private ServletContext _context;
    /**
     * Set when the loader is created and reported as every resource's last-modified time.
     */
    private long _created = System.currentTimeMillis();
    private Element _templatesElement;

    public TemplateResourceLoader() {
        _log.debug("created: " + _created);
    }

    /**
     * Only the first "templates" element is used; without one _templatesElement stays null and
     * every request falls back to the web application directory.
     */
    public void init(final ExtendedProperties props) {
        final Element contentInspectorsElement = (Element) SystemInfo.getInstance()
            .getSystemPreferences().getConfig("contentInspectors");
        _templatesElement = getElement(contentInspectorsElement, "templates");
        _log.debug("initialized: " + _templatesElement);
    }

    public void commonInit(final RuntimeServices runtime, final ExtendedProperties props) {
        super.commonInit(runtime, props);
        // The servlet context is read from Velocity's "servlet.context" application attribute and
        // is needed only for the fallback lookup.
        _context = (ServletContext) runtime.getApplicationAttribute("servlet.context");
    }

    public InputStream getResourceStream(String path)
            throws ResourceNotFoundException {
        _log.info("get resource: " + path);

        // pick template from config
        if (_templatesElement != null) {
            // getElementsByTagName searches all descendants, so nested "template" elements also
            // match.
            final NodeList elements = _templatesElement.getElementsByTagName("template");
            for (int i = 0; i < elements.getLength(); i++) {
                final Element element = (Element) elements.item(i);
                if (path.equals(element.getAttribute("name"))) {
                    _log.debug("found content resource: " + path);
                    try {
                        // The first element whose name matches decides the result: if it has no
                        // CDATA child, null is returned and the web application fallback is not
                        // tried.
                        return getCDataValueStream(element);
                    } catch (DOMException e) {
                        // A DOMException is only logged; the loop goes on to later matches and
                        // then to the fallback.
                        _log.error("invaid config on accessing template: " + path);
                    }
                }
            }
        }

        _log.debug("default resource: " + path);
        // fall back to the web application's inspector directory
        return _context.getResourceAsStream(WEBAPP_RESOURCE_PATH + path);
    }

    /**
     * Only the first CDATA child is read; plain text children are ignored.
     */
    private InputStream getCDataValueStream(final Element element) throws DOMException {
        final NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node node = children.item(i);
            if (node.getNodeType() == CharacterData.CDATA_SECTION_NODE) {
                try {
                    return new ReaderInputStream(
                        new StringReader(((CharacterData) node).getData()),
                        "UTF-8");
                } catch (final IOException unexpected) {
                    throw new RuntimeException(unexpected);
                }
            }
        }
        return null;
    }

    public boolean isSourceModified(Resource rsrc) {
        return false;
    }

    public long getLastModified(Resource rsrc) {
        return _created;
    }

    /**
     * Returns the first descendant with the given tag in document order, or null when there is
     * none.
     */
    private static Element getElement(final Element element, final String name) {
        final NodeList elements = element.getElementsByTagName(name);
        return elements.getLength() == 0 ? null : (Element) elements.item(0);
    }
}
