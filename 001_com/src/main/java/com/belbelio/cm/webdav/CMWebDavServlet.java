package com.belbelio.cm.webdav;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.webdav.server.WebDavServlet;

import java.util.Map;

import javax.servlet.ServletException;

/**
 * This servlet implements handling WebDAV requests. It handles these methods:
 * <ul>
 * <li>PROPFIND</li>
 * <li>GET</li>
 * <li>HEAD</li>
 * <li>PUT</li>
 * <li>DELETE</li>
 * <li>MKCOL (mkdir)</li>
 * <li>MOVE</li>
 * <li>COPY</li>
 * <li>LOCK</li>
 * <li>UNLOCK</li>
 * </ul>
 * To use this servlet in your servlet context, insert these lines into your
 * web.xml file:
 * <pre>
 *   &lt;servlet&gt;
 *     &lt;servlet-name&gt;com.belbelio.cm.webdav&lt;/servlet-name&gt;
 *     &lt;servlet-class&gt;com.belbelio.cm.webdav.CMWebDavServlet&lt;/servlet-class&gt;
 *   &lt;/servlet&gt;
 *   &lt;servlet-mapping&gt;
 *     &lt;servlet-name&gt;com.belbelio.cm.webdav&lt;/servlet-name&gt;
 *     &lt;url-pattern&gt;/webdav/*&lt;/url-pattern&gt;
 *   &lt;/servlet-mapping&gt;
 * </pre>
 * You also might want to set the log level of package
 * com.belbelio.cm.webdav to "debug" to see what the servlet logs
 * about handling the requests.<br>
 * Note: The examples use exampleuser as username and examplepass as password. Use the
 * real user credentials in your test to see something.
 * <pre>
 *   PROPFIND examples:
 *     curl --header 'Depth:1' --user exampleuser:examplepass -i --request PROPFIND http://localhost:8080/cm_webdav
 *
 *     curl --header 'Depth:0' --user exampleuser:examplepass -i --request PROPFIND http://localhost:8080/cm_webdav
 *
 *     curl --header 'Depth:0' --user exampleuser:examplepass -i --request PROPFIND http://localhost:8080/cm_webdav/style
 *
 *     curl --header 'Depth:1' --user exampleuser:examplepass -i --request PROPFIND http://localhost:8080/cm_webdav/style
 *
 *     curl --header 'Depth:1' --user exampleuser:examplepass -i --request PROPFIND http://localhost:8080/cm_webdav/style/abc.css
 *
 *   GET examples:
 *     curl --user exampleuser:examplepass http://localhost:8080/cm_webdav/home/test/abc.txt -O
 *
 *   PUT examples:
 *     curl --user exampleuser:examplepass --upload-file myfile.txt --request PUT http://localhost:8080/cm_webdav/home/test/myfile.txt
 *
 *   DELETE examples:
 *     curl --user exampleuser:examplepass --request DELETE http://localhost:8080/cm_webdav/home/test/myfile.txt
 *
 *   MKCOL examples:
 *     curl --user exampleuser:examplepass --request MKCOL http://localhost:8080/cm_webdav/test.commonspublication
 *
 *     curl --user exampleuser:examplepass --request MKCOL http://localhost:8080/cm_webdav/test/
 *
 * </pre>
 */
public class CMWebDavServlet
        extends WebDavServlet {

    /**
     * Initialize the servlet when it is loaded into server.
     *
     * @throws ServletException
     *             Will be thrown when an error occurs running this method.
     */
    public void init() throws ServletException {

        // The base servlet is initialised first; the method listeners are registered only after
        // that.
        super.init();

        addMethodListener("PROPFIND", new CMPropFindListener());
        addMethodListener("GET", new CMGetListener());
        addMethodListener("HEAD", new CMHeadListener());
        addMethodListener("PUT", new CMPutListener());
        addMethodListener("DELETE", new CMDeleteListener());
        addMethodListener("MKCOL", new CMMkColListener());
        // MOVE and COPY use the same listener class but get separate instances. LOCK and UNLOCK
        // are registered the same way.
        addMethodListener("MOVE", new CMCopyMoveListener());
        addMethodListener("COPY", new CMCopyMoveListener());
        addMethodListener("LOCK", new CMLockListener());
        addMethodListener("UNLOCK", new CMLockListener());

    }

    /**
     * Gets the configured default publication class.
     *
     * @return Default publication class
     */
    public static String getDefaultPublicationClass() {
        // The cast requires the configured value to be a String.
        return (String) SystemInfo.getInstance().getFromSystemConfigCache(
                                    "gui.webDav.defaultPublicationClass");
    }

    /**
     * Gets the object class to use for a given file name extension.
     *
     * @param theExtension
     *            The extension to get object class for
     * @return The object class or null if there is no value for the
     *         specified extension
     */
    public static String getObjectClass(String theExtension) {
        // This config entry is expected to be a Map keyed by file name extension with object class
        // names as values.
        Map objectClasses = (Map) SystemInfo.getInstance().getFromSystemConfigCache(
                "gui.webDav.objectClasses");
        // A missing key yields null, which CMPutListener turns into a 405 answer.
        return (String) objectClasses.get(theExtension);
    }

    /**
     * The servlet is Serializable through HttpServlet; this value fixes its serialized form.
     */
    private static final long serialVersionUID = -8867542168481477401L;

}
