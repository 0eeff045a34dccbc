/*
 * Wraps a servlet request's parameters in a map from name to value array, built once in the
 * constructor and exposed by getParameters. For multipart requests, Commons FileUpload first
 * parses the body into items. Form fields become strings and file items become ApacheFileUpload
 * values. The plain request parameters are then added, skipping any name that carried a file.
 * toString builds a log line that masks sensitive values and caches it.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.http.ApacheFileUpload;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 *
 * A representation of the parameters of a <code>HttpServletRequest</code>.
 */
public class RequestParametersInstance {
    /**
     * Matched case-sensitively as a substring of the key in toString, so "newpassword" is masked
     * but "Password" is not.
     */
    public static final String LOGGING_EXCLUSION = "password";
    private final Map<String, Object[]> _parameters;
    private String _description;


    /**
     * Never parses a multipart body, so uploaded files are absent from the map.
     */
    public RequestParametersInstance(HttpServletRequest request)
            throws UnsupportedEncodingException {
        _parameters = extractParameters(request, null);
    }


    public RequestParametersInstance(HttpServletRequest request, boolean detectMultipart)
            throws UnsupportedEncodingException, FileUploadException {
        List<FileItem> uploads = detectMultipart ? uploadsFromRequest(request) : null;
        _parameters = extractParameters(request, uploads);
    }


    /**
     * Returns null for non-multipart requests. Otherwise it creates a session if none exists,
     * because parsed items are stored in that session's "upload" temp directory.
     */
    private static List<FileItem> uploadsFromRequest(HttpServletRequest request)
            throws FileUploadException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            return null;
        }
        HttpSession session = request.getSession(true);
        File uploadDirectory = RequestContext.getSessionTempDirectory(session, "upload");
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(uploadDirectory);
        return new ServletFileUpload(factory).parseRequest(request);
    }


    private static Map<String, Object[]> extractParameters(
            HttpServletRequest request, List<FileItem> uploads)
            throws UnsupportedEncodingException {
        // This must run before any parameter is read, since the container fixes the decoding on
        // first read. The chosen encoding is also reused to decode multipart form fields.
        if (request.getCharacterEncoding() == null) {
            // assume UTF-8 when the request does not specify an encoding
            request.setCharacterEncoding("UTF-8");
        }
        Map<String, Object[]> parameters = new HashMap<String, Object[]>();
        Set<String> uploadParameterNames =
            uploads == null || uploads.isEmpty() ?
            null : extractUploadParameters(request, parameters, uploads);
        Enumeration<String> enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String parameter = enumeration.nextElement();
            if (uploadParameterNames != null && uploadParameterNames.contains(parameter)) {
                continue;
            }
            parameters.put(parameter, request.getParameterValues(parameter));
        }
        return parameters;
    }


    /**
     * Values are appended in item order. For example, two files both named "doc" give an array of
     * two ApacheFileUpload values. A name used by both a form field and a file gets a mixed
     * String/ApacheFileUpload array.
     */
    private static Set<String> extractUploadParameters(
            HttpServletRequest request, Map<String, Object[]> parameters, List<FileItem> uploads)
            throws UnsupportedEncodingException {
        Set<String> uploadParameterNames = new HashSet<String>();
        for (FileItem item : uploads) {
            String name = item.getFieldName();
            Object value;
            if (item.isFormField()) {
                value = item.getString(request.getCharacterEncoding());
            } else {
                value = new ApacheFileUpload(item);
                // Only file items' names go into the returned set, so form fields may still be
                // overwritten.
                uploadParameterNames.add(name);
            }
            Object[] old = parameters.get(name);
            if (old == null) {
                parameters.put(name, new Object[] {value});
                continue;
            }
            Object[] values = new Object[old.length + 1];
            System.arraycopy(old, 0, values, 0, old.length);
            values[old.length] = value;
            parameters.put(name, values);
        }
        return uploadParameterNames;
    }


    /**
     * Returns the live internal map, not a copy.
     */
    public Map<String, Object[]> getParameters() { return _parameters; }


    @Override
    public String toString() {
        // The text is built once and cached, so later changes to the map do not appear in it.
        if (_description == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("{ ");
            String delimiter = null;
            for (String key : _parameters.keySet()) {
                // The first key gets no delimiter, and every later key is preceded by ", ".
                if (delimiter == null) {
                    delimiter = ", ";
                } else {
                    sb.append(delimiter);
                }
                Object[] values = _parameters.get(key);
                sb.append(key);
                sb.append("=");
                if (key.indexOf(LOGGING_EXCLUSION) == -1) {
                    sb.append(Arrays.asList(values));
                } else {
                    sb.append("XXX");
                }
            }
            sb.append(" }");
            _description = sb.toString();
        }
        return _description;
    }
}
