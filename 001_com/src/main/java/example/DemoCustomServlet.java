/*
 * Custom browse servlet that renders an HTML page. It greets the current login, queries the XML
 * API for the path of each object id and lists id/path pairs. It ends with a form that resubmits
 * to itself with the counter raised by one. The login, client, object ids and dialog id come from
 * inherited CustomServlet helpers. The counter travels only in the request parameter, so the
 * servlet keeps no state between requests.
 */
package example;

import com.belbelio.cm.htmlgui.browse.CustomServlet;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class DemoCustomServlet extends CustomServlet {

    private static final long serialVersionUID = 1777440270417179235L;

    /**
     * Request parameter that carries the number of submissions. It is missing on the first visit
     * and is written back by the form.
     */
    private static final String PARAM_COUNTER = "counter";
    /**
     * Shared by every request payload that fetch builds.
     */
    private static final XMLAPIConfig XMLAPI_CONFIG = new XMLAPIConfig("cm", "6", "65", "demo");

    private static Log _log = LogFactory.getLog(DemoCustomServlet.class);


    /**
     * Render the demo page with the fetched objects and a form to fetch them again.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // pre-set the response
        response.setContentType("text/html;charset=UTF-8");

        // get the writer and start rendering
        Writer out = response.getWriter();
        out.write("<h1>Demo Custom Servlet</h1>\n");
        out.write("<p>");
        // Encoded because it is inserted into HTML. String.valueOf prints a null login as "null".
        out.write("Hello " + StringUtils.encodeAsHtml(String.valueOf(getLogin(request))));
        out.write("</p>\n");

        out.write("<p>\n");
        int count = getCounter(request);
        out.write("Files fetched " + count + " times:");
        out.write("<dl>\n");
        // One XML API round trip per page view. If the query fails, a ServletException is thrown
        // after the heading and greeting have already been written.
        Map pathForId = fetch(getCMClient(request), getObjectIds(request));
        // HashMap order, so the list order is unspecified.
        Iterator i = pathForId.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            out.write("<dt>" + StringUtils.encodeAsHtml(String.valueOf(entry.getKey()))
                + "<dd>" + StringUtils.encodeAsHtml(String.valueOf(entry.getValue())) + "\n");
        }
        out.write("</dl>\n");
        out.write("</p>\n");

        // encodeURL may add session data to the URL, and the result is then HTML-encoded for the
        // attribute.
        String action = StringUtils.encodeAsHtml(response.encodeURL(request.getRequestURI()));
        out.write("<form action=\"" + action + "\" method=\"get\">\n");
        // Sends the dialog id back so the next request carries it too.
        out.write("<input type=\"hidden\" name=\"dialog_id\" value=\""
            + StringUtils.encodeAsHtml(String.valueOf(getDialogId(request))) + "\">");
        // Parsed again here. Each submit shows a count one higher than the page it came from.
        out.write("<input type=\"hidden\" name=\"" + PARAM_COUNTER + "\" value=\"" + (getCounter(request) + 1) + "\">");
        out.write("<input type=\"submit\" value=\"Again\">\n");
        out.write("</form>\n");
    }


    /**
     * Fetch objects from the CM.
     *
     * @param client the XMLAPI client
     * @param objectIds the ids of the objects to fetch
     * @return map with object ids as keys and object paths as values
     */
    private Map fetch(XMLAPIClient client, List objectIds)
        throws ServletException, IOException
    {
        _log.debug("fetching objects: " + objectIds);
        // Keyed by id, so an id that comes back twice keeps only its last path.
        Map result = new HashMap();
        try {
            // Two elements are registered on one request, in order: obj-where lists the ids to
            // match, and obj-get names the fields id and path. Each id must be a String. An empty
            // list gives an obj-where with no id children.
            XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(XMLAPI_CONFIG);
            XMLAPIRequest request = requestPayload.createAndRegisterRequest();
            Element element = request.createAndRegisterElement("obj-where");
            Iterator i = objectIds.iterator();
            while (i.hasNext()) {
                element.appendChild(requestPayload.createTextElement("id", (String) i.next()));
            }
            element = request.createAndRegisterElement("obj-get");
            element.appendChild(requestPayload.createElement("id"));
            element.appendChild(requestPayload.createElement("path"));

            // Only the first response is read, matching the single request built above.
            XMLAPIResponsePayload responsePayload = client.query(requestPayload);
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            // Each code with status 200 adds one id/path entry from its obj child. Other codes are
            // logged and skipped, so the map can have fewer entries than ids.
            for (int j = 0; j < response.getCodeCount(); j++) {
                XMLAPICode code = response.getCodeAtIndex(j);
                if (code.getStatusCode() == 200) {
                    element = XMLAPIUtils.getExistingChild(code.getCodeElementClone(), "obj");
                    result.put(XMLAPIUtils.processElementAsString(element, "id"),
                        XMLAPIUtils.processElementAsString(element, "path"));
                } else {
                    _log.error("fetch failed: " + code.toString());
                }
            }
        } catch (LocalizableException e) {
            // Wrapped so the checked library exception fits doGet's signature.
            throw new ServletException(e);
        }
        return result;
    }


    private int getCounter(HttpServletRequest request) {
        String result = request.getParameter(PARAM_COUNTER);
        // A missing parameter counts as 0. A non-numeric value throws NumberFormatException out of
        // doGet.
        return (result == null) ? 0 : Integer.parseInt(result);
    }

}
