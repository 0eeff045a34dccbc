/*
 * Chooses the Inspector bean for a combination of object class, object type and role, and caches
 * each result under a key built from the three names. Inspectors restricted by class are tried
 * first, then those restricted by type, and last an unrestricted default. When more than one
 * inspector matches, a warning is logged and the first match is used. The candidate beans come
 * from the "beans" element under the "contentInspectors" system configuration.
 */
package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.cm.htmlgui.browse.preference.Role;
import com.belbelio.libs.bean.ConfigAdaptableBeanRegistry;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class InspectorRegistry extends ConfigAdaptableBeanRegistry {

    /**
     * Maps a lookup key to the chosen Inspector. Only successful lookups are stored, so a failing
     * combination is searched again on every call; no entry is removed here.
     */
    private Map _cache = new HashMap();

    Inspector findInspector(CMObjClassHandle objClassHandle,
            CMObjectType objType, Role role) throws NoSuchInspectorException {

        // The loops below remove restricted inspectors from this collection as they check them;
        // those a loop did not reach are dropped before the default is chosen.
        Collection inspectors = getBeans(Inspector.class);
        // find an inspectors that matches for the filters and
        // save other matching ones for warning
        Inspector result = null;
        // Example: class "news", no type and role "editor" give the key "news..editor"; a null
        // argument becomes an empty segment.
        String key = new StringBuffer()
				.append(objClassHandle == null ? "" : objClassHandle.getName())
				.append(".")
				.append(objType == null ? "" : objType.getName())
				.append(".")
				.append(role == null ? "" : role.getName())
				.toString();
        logger.debug(new StringBuffer().append("Find inspector for: ")
				.append(key)
				.toString());
        result = (Inspector) _cache.get(key);
        if (result != null) {
            logger.debug(new StringBuffer().append("Found inspector (cached): ")
					.append(result.getId())
					.toString());
            return result;
        }

        // find inspector for objClass
        if (objClassHandle != null) {
	        for (Iterator i = inspectors.iterator(); i.hasNext();) {
	            Inspector inspector = (Inspector) i.next();
	            if (inspector.hasObjClassRestriction()) {
	                logger.trace(new StringBuffer().append("objClass checking for inspector ")
							.append(inspector.getId())
							.toString());
	                i.remove();
	                // A class match also requires the role to match, as checked by
	                // Inspector.isValid.
	                if (inspector.isValid(objClassHandle, role)) {
	                    if (result != null) {
	                        logger.warn(new StringBuffer().append("Ambiguous inspector configuration for ")
									.append(key)
									.toString());
	                        // On ambiguity the first match is kept, and the inspectors after it
	                        // stay in the collection.
	                        break;
	                    }
	                    result = inspector;
	                }
	            }
	        }
        }
        // The type search runs only when no class-restricted inspector matched.
        if (result == null && objType != null) {
	        for (Iterator i = inspectors.iterator(); i.hasNext();) {
	            Inspector inspector = (Inspector) i.next();
	            if (inspector.hasObjTypeRestriction()) {
	                logger.trace(new StringBuffer().append("findInspector: objType checking for inspector '")
							.append(inspector.getId())
							.append("'")
							.toString());
	                i.remove();
	                if (inspector.isValid(objType, role)) {
	                    if (result != null) {
	                        logger.warn(new StringBuffer().append("Ambiguous inspector configuration for ")
									.append(key)
									.toString());
	                        break;
	                    }
	                    result = inspector;
	                }
	            }
	        }
        }

        // fall back to default inspector if no other could be found
        if (result == null) {
            // Only unrestricted inspectors may serve as the default, including restricted ones
            // that a loop above did not reach.
            for (Iterator i = inspectors.iterator(); i.hasNext();) {
                Inspector inspector = (Inspector) i.next();
                if (inspector.hasObjClassRestriction() || inspector.hasObjTypeRestriction()) {
                    i.remove();
                }
            }
        }
        if (result == null && !inspectors.isEmpty()) {
            // Example: if two unrestricted inspectors remain, the first in iteration order is used
            // and a warning follows.
            result = (Inspector) inspectors.iterator().next();
            logger.debug(new StringBuffer().append("Found inspector (default): ")
					.append(result.getId())
					.toString());
            // if more than the default inspector is available some of them
            // may not be used.
            if (inspectors.size() > 1) {
                logger.warn("Ambiguous default inspector configuration");
            }
        }

        // Failures are thrown and not cached; only a found inspector is put into the cache.
        if (result == null) {
            throw new NoSuchInspectorException(new StringBuffer().append("There is no inspector configured for ")
					.append(key)
					.toString());
        } else {
            logger.debug(new StringBuffer().append("Found inspector: ")
					.append(result.getId())
					.toString());
            _cache.put(key, result);
            return result;
        }
    }

    protected Element getBeansElement() {
        Element contentInspectorsElement
			= (Element) SystemInfo.getInstance().getSystemPreferences()
					.getConfig("contentInspectors");
    	// The registry's beans are read from the "beans" child of this configuration element.
    	return getElement(contentInspectorsElement, "beans");
    }


}
