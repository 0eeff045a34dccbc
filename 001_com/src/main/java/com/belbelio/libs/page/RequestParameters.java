/*
 * Parses a request's parameters once into a map from each name to an array of values, handling
 * both ordinary form posts and multipart uploads. Multipart bodies are read with MultipartRequest
 * into the session's "upload" temp directory obtained from RequestContext, and each saved file
 * becomes a single UploadedFile value. Callers can then read, replace or remove entries, and
 * toString masks sensitive values for logging.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.fileutil.UploadedFile;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestParameters
{
  /**
   * Parameters whose names contain this substring have their values
   * masked in {@link #toString()}.
   */
  public static final String LOGGING_EXCLUSION = "password";



  /**
   * Each value is an Object[]: String arrays from the request, or a one-element array from set or
   * an upload.
   */
  private final Map parameters;


  ////////////////////////////////////////////////////////////////////////

  public RequestParameters(HttpServletRequest request) throws IOException
  {
    parameters = getParametersFromRequest(request);
  }

  public boolean isEmpty()
  {
    return parameters.isEmpty();
  }

  public Object get(String name)
  {
    Object[] values = (Object[]) parameters.get(name);
    // Only the first value of a multi-valued parameter is returned; an unknown name gives null.
    return values != null ? values[0] : null;
  }

  public Iterator getParameterNames()
  {
    return Collections.unmodifiableSet(parameters.keySet()).iterator();
  }

  public String findMatch(String startsWith)
  {
    // This iterates a HashMap, so when several names share the prefix, which one is returned is
    // not defined.
    Iterator iterator = parameters.keySet().iterator();
    while(iterator.hasNext())
    {
      String key = (String)iterator.next();
      if(key.startsWith(startsWith))
      {
        return key;
      }
    }
    return null;
  }

  public void remove(String name)
  {
    parameters.remove(name);
  }

  public void set(String name, Object value)
  {
    parameters.put(name, new Object[]{value});
  }

  public Object[] getAsArray(String name)
  {
    return (Object[]) parameters.get(name);
  }

  private static final Map getParametersFromRequest(HttpServletRequest request)
    throws IOException
  {
    if (request.getCharacterEncoding() == null)
    {
      // The encoding is set before any parameter is read, since the container applies it only to
      // reads that follow; UTF-8 is the default.
      request.setCharacterEncoding("UTF-8");
    }

    Map parameters = new HashMap();
    if (isMultiPartRequest(request))
    {
      File uploadDirectory =
          RequestContext.getSessionTempDirectory(request.getSession(true),
              "upload");
      MultipartRequest multiPartRequest =
          new MultipartRequest(request, uploadDirectory.getAbsolutePath(),
              Integer.MAX_VALUE, request.getCharacterEncoding());
      Enumeration enumeration = multiPartRequest.getParameterNames();

      while (enumeration.hasMoreElements())
      {
        String parameter = (String)enumeration.nextElement();
        parameters.put(parameter, multiPartRequest.getParameterValues(parameter));
      }
      // Files are added after the text fields, so a file field replaces a text parameter with the
      // same name.
      enumeration = multiPartRequest.getFileNames();
      while (enumeration.hasMoreElements())
      {
        String parameter = (String)enumeration.nextElement();
        File file = multiPartRequest.getFile(parameter);
        String fileName = multiPartRequest.getFilesystemName(parameter);
        // Fields that received no file are left out; saved files are deleted when the JVM exits.
        if (file != null)
        {
          file.deleteOnExit();
          parameters.put(parameter, new Object[] { new UploadedFile(fileName, file) });
        }
      }
    }
    else
    {
      Enumeration enumeration = request.getParameterNames();
      while (enumeration.hasMoreElements())
      {
        String parameter = (String)enumeration.nextElement();
        parameters.put(parameter, request.getParameterValues(parameter));
      }
    }
    return parameters;
  }

  private static boolean isMultiPartRequest(HttpServletRequest request)
  {
    final String contentType = request.getContentType();
    // GET requests are never treated as multipart, whatever their content type.
    if ("GET".equals(request.getMethod()))
    {
      return false;
    }
    return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("{ ");
    Iterator iterator = parameters.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String) iterator.next();
      Object[] values = (Object[]) parameters.get(key);
      sb.append(key).append("=");
      // The match is case-sensitive: a name like "newpassword" is masked, but "Password" is not.
      if (key.indexOf(LOGGING_EXCLUSION) == -1)
      {
        sb.append(Arrays.asList(values));
      }
      else
      {
        sb.append("XXX");
      }

      if (iterator.hasNext()) sb.append(", ");
    }
    sb.append(" }");
    return sb.toString();
  }
}
