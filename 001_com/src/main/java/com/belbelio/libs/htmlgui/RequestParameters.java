/*
 * Reads the parameters of one HTTP request into a map from name to an array of values, for both
 * normal and multipart form posts, and lets callers read, override or print them. The constructor
 * does the reading once, through getParametersFromRequest. get returns the first value and
 * getAsArray returns the whole array, while set replaces a name with a one-element array. In the
 * debug log and in toString, the values of any name that contains "password" are shown as XXX.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.page.RequestContext;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestParameters {

    public static final String LOGGING_EXCLUSION = "password" ;

    private static Log _log = LogFactory.getLog( RequestParameters.class ) ;
    
    private final Map parameters;
    
    
    RequestParameters(
            HttpServletRequest request, HttpSession session) throws ServletException, FatalErrorException {
        parameters = getParametersFromRequest(request, session);
        if ( _log.isDebugEnabled() ) {
            StringBuffer sb = new StringBuffer();
            
            sb.append("{");
            for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                sb.append(key).append("=[");
                // Values are masked whenever the key contains LOGGING_EXCLUSION anywhere, so both
                // "password" and "newpassword" are hidden. Other values are joined with commas.
                if (!(key.indexOf(LOGGING_EXCLUSION)==-1)) {
                    sb.append("XXX");
                } else {
                    Object[] values = (Object[])parameters.get(key);
                    for (int j = 0; j < values.length; j++) {
                        sb.append(values[j].toString());
                        if (j < values.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                sb.append("]");
                if (i.hasNext()) {
                    sb.append(", ");
                }
            }
            
            _log.debug("Initialized with request: " + sb.toString());
        }
    }

    public Object get(String name) {
        Object[] values = (Object[])parameters.get(name);
        
        // Returns only the first value when a name was sent several times, and null when the name
        // is absent.
        return values != null ? values[0] : null;
    }
    
    public void set(String name, Object value) {
        // Arrays are rejected so that each stored entry stays a one-element wrapper around a
        // single value, which is the shape get and getAsArray read back.
        if (value instanceof Object[]) {
            throw new IllegalArgumentException(
                    "Array value not allowed here. Key was " + value);
        }
        parameters.put(name, new Object[] { value });
    }
    
    public Object[] getAsArray(String name) {
        return (Object[])parameters.get(name);
    }
    
    private static Map getParametersFromRequest(
            HttpServletRequest request, HttpSession session) throws FatalErrorException, ServletException {
        MultipartRequest        multipartRequest;
        Map                   parameters;
        
        // The encoding must be set before any parameter is read, because the container decodes the
        // body with it. An encoding the client already declared is kept.
        if (request.getCharacterEncoding() == null) {
            try {
                request.setCharacterEncoding("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new ServletException(e);
            }
        }
        
        parameters = new HashMap();
        
        if (isMultiPartRequest(request)) {
            //SUPPORT MULTIPART REQUESTS
            try {
                File temporaryDirectory;
                File oneFile;

                // Uploaded files go into the session's temp directory named "upload".
                // getSession(true) creates a session if the request has none.
                temporaryDirectory = RequestContext.getSessionTempDirectory(request.getSession(true), "upload");

                // Integer.MAX_VALUE as the maximum post size means the library puts no practical
                // limit on the size, and the text parts are decoded as UTF-8.
                multipartRequest = new MultipartRequest(request, temporaryDirectory.getAbsolutePath(),
                            Integer.MAX_VALUE, "UTF-8");
                
                Enumeration parameterNames;
                
                parameterNames = multipartRequest.getParameterNames();
                while (parameterNames.hasMoreElements()) {
                    String parameterName;
                    
                    parameterName = (String) parameterNames.nextElement();
                    
                    parameters.put(parameterName, multipartRequest.getParameterValues(parameterName));
                }
                
                // File fields are read after the text fields, so a file stored under the same name
                // replaces the text values. File fields sent without a file give null and are
                // skipped.
                parameterNames = multipartRequest.getFileNames();
                while (parameterNames.hasMoreElements()) {
                    String    parameterName;
                    
                    parameterName = (String) parameterNames.nextElement();
                    oneFile = multipartRequest.getFile(parameterName);
                    if (oneFile != null) {
                        // deleteOnExit only removes the upload when the JVM ends.
                        oneFile.deleteOnExit();
                        parameters.put(parameterName, new Object[] { oneFile });
                    }
                }
            } catch (IOException e) {
                throw new FatalErrorException(e.toString());
            }
        } else {
            //NORMAL REQUEST HANDLING
            Enumeration parameterNames = request.getParameterNames();
            
            while (parameterNames.hasMoreElements()) {
                String parameterName = (String) parameterNames.nextElement();
                
                // getParameterValues returns a String array, so these entries are Object arrays
                // too, just like the multipart ones.
                Object values = request.getParameterValues(parameterName);
                parameters.put( parameterName, values);
            }
        }
        
        return parameters;
    }

    private static boolean isMultiPartRequest(HttpServletRequest request) {
        String                     contentType;
        
        contentType = request.getContentType();
        
        // GET requests are never treated as multipart. For other methods the content type is
        // matched case-insensitively by prefix, so a trailing boundary parameter does not matter,
        // and a missing content type means not multipart.
        if (request.getMethod().equals("GET")) {
            return false;
        } else {
            return contentType != null ? contentType.toLowerCase().startsWith("multipart/form-data") : false;
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("{ ");
        for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            Object[] values = (Object[])parameters.get(key);
            
            sb.append(key).append("=");
            
            // Uses the same masking rule as the debug output in the constructor.
            if (key.indexOf(LOGGING_EXCLUSION) == -1) {
                sb.append(Arrays.asList(values));
            } else {
                sb.append("XXX");
            }
            
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(" }");
        
        return sb.toString();
    }
}
