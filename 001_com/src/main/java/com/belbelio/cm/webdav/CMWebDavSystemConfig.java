/*
 * Loads the WebDAV settings once, in the constructor, through a SystemConfigAccessor built from
 * the XML API configuration and the given client: the default publication class, a map from file
 * extension to object class, and whether underscores become spaces. The getters only read these
 * fields and never reload them. If the configuration lookup fails, the constructor throws instead
 * of returning an object.
 */
package com.belbelio.cm.webdav;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMWebDavSystemConfig  {

    private static Log _log = LogFactory.getLog(CMWebDavSystemConfig.class);

    private final String KEY_DEFAULT_PUBLICATION_CLASS = "defaultPublicationClass";
    private final String KEY_SUBSTITUTE_UNDERSCORE_WITH_SPACES = "substituteUnderscoreWithSpaces";
    private final String KEY_OBJECT_CLASSES = "objectClasses";

    private Map objClassForExtension = null;

    private String defaultPublicationClass = null;

    private boolean substituteUnderscoresWithSpaces = true;


    public CMWebDavSystemConfig(XMLAPIClient cmClient)
    throws WebDavException {
        fillSystemInfo(cmClient);
    }


    private void fillSystemInfo(XMLAPIClient cmClient)
    throws WebDavException {
        try {
            SystemConfigAccessor configAccessor = new SystemConfigAccessor(SystemInfo.getInstance().getXmlapiConfig(), cmClient);
            // The results are read by position, so the order of these keys must match indices 0, 1
            // and 2 below.
            List elements = configAccessor.getElements(Arrays.asList(
                new String[] {
                    "gui.webDav." + KEY_DEFAULT_PUBLICATION_CLASS,
                    "gui.webDav." + KEY_OBJECT_CLASSES,
                    "gui.webDav." + KEY_SUBSTITUTE_UNDERSCORE_WITH_SPACES
                }
            ));
            defaultPublicationClass = ((XmlConfig) elements.get(0)).getValue();
            objClassForExtension = ((XmlConfig) elements.get(1)).getMap();
            // new Boolean(String) yields true only for "true" in any case; any other value,
            // including null, gives false and overrides the initial true.
            substituteUnderscoresWithSpaces = new Boolean(((XmlConfig) elements.get(2)).getValue()).booleanValue();
        } catch (LocalizableException ex) {
            // A lookup failure is reported to the WebDAV client as HTTP 500 carrying the localized
            // message.
            throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }


    public String getObjectClass(String extension) {
        if (null != extension) {
            // Lookup is exact on the extension as passed; for example "JPG" and "jpg" are distinct
            // keys, and an unmapped extension yields null.
            String objClass = (String)objClassForExtension.get(extension);
            if (objClass != null) {
                return objClass;
            }
        }
        return null;
    }


    public String getDefaultPublicationClass() {
        if (defaultPublicationClass != null) {
            return defaultPublicationClass;
        }
        // Used when the configuration gave no value, so callers always get a class name.
        _log.warn("Default publication class unknown. Returning 'publication'.");
        return "publication";
    }

    public boolean getSubstituteUnderscoresWithSpaces() {
        return substituteUnderscoresWithSpaces;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        sb.append("defaultPublicationClass")
          .append("=")
          .append(defaultPublicationClass)
          .append(", ");
        sb.append(KEY_OBJECT_CLASSES)
          .append("=")
          .append(objClassForExtension)
          .append("}");

        return sb.toString();
    }

}
