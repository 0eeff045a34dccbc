/*
 * Reads object properties and ids from the CM XML API for a WebDAV server. fetchProperties builds
 * one request that selects an object by path and asks for its property set, and optionally for its
 * direct children. It hands the response to processGetResponse, which checks the status and passes
 * the returned obj element to a callback. That callback, processFindPropResponse, walks the
 * element tree into a flat list of CMObject, parent first. fetchId looks up a path's id through
 * the inherited getWhere.
 */
package com.belbelio.cm.webdav.accessor;

import com.belbelio.libs.jif.cm.CMConstants;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class CMWebDavObjectAccessor extends CMObjectAccessor implements
    CMConstants {

  private static Log _log = LogFactory.getLog(CMWebDavObjectAccessor.class);

  public CMWebDavObjectAccessor(XMLAPIConfig config, XMLAPIClient cmClient) {
    super(config, cmClient);
  }

  public List fetchProperties(String path, int depth)
      throws WebDavException, IllegalArgumentException {
    // Depth 0 asks for the resource alone and depth 1 also for its direct children; any other
    // depth is rejected before a request is built.
    if (depth < 0 || depth > 1)
      throw new IllegalArgumentException("Only depth 0 or 1 supported");
    XMLAPIRequestPayload requestPayload = null;

    // XML API Request
    try {
      requestPayload = new XMLAPIRequestPayload(getConfig());
    } catch (XMLAPISyntaxException e) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

    XMLAPIRequest request = requestPayload.createAndRegisterRequest();
    // Selects the object by path; the obj-get command that follows lists the properties wanted.
    Element whereElement = request.createAndRegisterElement("obj-where");
    XMLAPIUtils.addElement(whereElement, "path", path);
    Element commandElement = request.createAndRegisterElement("obj-get");
    addElementsForFindProp(commandElement);
    // At depth 1 the same property list is requested for each child, so processFindPropResponse
    // can parse parent and children alike.
    if (depth == 1) {
      Element childrenElement = XMLAPIUtils.addElement(commandElement, "children");
      Element objElement = XMLAPIUtils.addElement(childrenElement, "obj");
      addElementsForFindProp(objElement);
    }

    try {
      XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
      // Returns the CMObject list for the path, plus its children at depth 1; the list is null
      // when processGetResponse sees status 60001 or 60009.
      return processGetResponse(responsePayload,
          new ObjectElementProcessor() {
            public LinkedList process(Element element) throws XMLAPISyntaxException {
              return processFindPropResponse(element);
            }
          });
    } catch (LocalizableException e) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

  }

  private List processGetResponse(XMLAPIResponsePayload payload,
                                   ObjectElementProcessor elementProcessor)
      throws WebDavException, XMLAPIAuthenticationException {
    List results = null;
    try {
      // Only the first code of the first response is inspected, matching the single command in the
      // request.
      handlePossibleResponseErrors(payload);
      XMLAPIResponse response = payload.getResponseByIndex(0);
      XMLAPICode code = response.getCodeAtIndex(0);
      int statusCode = code.getStatusCode();
      _log.debug(new StringBuffer()
          .append("received status: ").append(statusCode).toString());
      // Status 200 parses the returned obj element. Statuses 60001 and 60009 leave results null
      // instead of failing. Statuses 10006, 20002 and 85004 raise XMLAPIAuthenticationException,
      // and any other status becomes a 500.
      switch (statusCode) {
        case 200:
          Element objectElement = XMLAPIUtils.getExistingChild(
              code.getCodeElementClone(), "obj");
          results = elementProcessor.process(objectElement);
          break;

        case 60001:
        case 60009:
          break;

        case 10006:
        case 20002:
        case 85004:
          throw new XMLAPIAuthenticationException(code.getErrorMessage(),
              "<unknown>");
        default:
          throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuffer()
              .append("Unknown response code from CM: ").append(
                  statusCode).toString());
      }
    } catch (XMLAPISyntaxException e) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
    }
    return results;
  }

  /**
   * Adds empty elements naming the properties the server should return; only the edited content
   * also asks for the editor.
   */
  private void addElementsForFindProp(Element element) {
    XMLAPIUtils.addElement(element, "id");
    XMLAPIUtils.addElement(element, "name");
    XMLAPIUtils.addElement(element, "visiblePath");
    XMLAPIUtils.addElement(element, "path");
    XMLAPIUtils.addElement(element, "objType");
    XMLAPIUtils.addElement(element, "hasChildren");
    XMLAPIUtils.addElement(element, "isEdited");
    XMLAPIUtils.addElement(element, "isReleased");
    Element content = XMLAPIUtils.addElement(element, "editedContent");
    XMLAPIUtils.addElement(content, "displayTitle");
    XMLAPIUtils.addElement(content, "lastChanged");
    XMLAPIUtils.addElement(content, "id");
    XMLAPIUtils.addElement(content, "editor");
    XMLAPIUtils.addElement(content, "blobLength");
    XMLAPIUtils.addElement(content, "contentType");

    content = XMLAPIUtils.addElement(element, "releasedContent");
    XMLAPIUtils.addElement(content, "displayTitle");
    XMLAPIUtils.addElement(content, "lastChanged");
    XMLAPIUtils.addElement(content, "id");
    XMLAPIUtils.addElement(content, "blobLength");
    XMLAPIUtils.addElement(content, "contentType");
  }

  private LinkedList processFindPropResponse(Element objectElement)
      throws XMLAPISyntaxException {
    // Flat result list holding this object's entry, if any, followed by the entries of all
    // descendants in the response.
    LinkedList results = new LinkedList();
    String type;
    String id;
    String name;
    String visiblePath;
    String path;
    Boolean isEdited;
    Boolean isReleased;
    try {
       type = (String) decodeChild(objectElement, "objType");
       // An element with no object type yields an empty list, and its children are not visited
       // because the method returns here.
       if (type == null || type.length() == 0)
         return results;
       id = (String) decodeChild(objectElement, "id");
       name = (String) decodeChild(objectElement, "name");
       visiblePath = (String) decodeChild(objectElement, "visiblePath");
       path = (String) decodeChild(objectElement, "path");
       isEdited = (Boolean) decodeChild(objectElement, "isEdited");
       isReleased = (Boolean) decodeChild(objectElement, "isReleased");
    } catch (XMLAPIRemoteAccessException exception) {
      throw new RuntimeException(exception.toString());
    }
    String contentTitle = "";
    XMLAPICalendar lastChanged = null;
    Element contentElement = null;
    String contentId = null;
    String contentType = null;
    String editor = null;
    int blobLength = 0;
    // Edited content wins when both flags are set; with neither set, contentElement stays null and
    // is never read.
    if (isEdited)
      contentElement = XMLAPIUtils.getExistingChild(objectElement, "editedContent");
    else if (isReleased)
      contentElement = XMLAPIUtils.getExistingChild(objectElement, "releasedContent");

    if (!isReleased && !isEdited) {
      // Objects with neither edited nor released content get no content fields: the name stands in
      // as display title and the blob length is 0.
      results
          .add(new CMObject(id, name, path, false, null, visiblePath, name,
              null, null, 0, type, null));
    } else {
      contentTitle = XMLAPIUtils
          .processElementAsString(contentElement, "displayTitle");
      lastChanged = XMLAPIUtils
          .processElementAsCalendar(contentElement, "lastChanged");
      contentId = XMLAPIUtils.processElementAsString(contentElement, "id");
      contentType = XMLAPIUtils.processElementAsString(contentElement,
          "contentType");
      editor = XMLAPIUtils.processElementAsString(contentElement, "editor");
      try {
        String blobLengthString = XMLAPIUtils.processElementAsString(
            contentElement, "blobLength");
        // An empty blobLength becomes -1, which keeps it apart from a real length of 0. For
        // example, "2048" becomes 2048, and a non-number such as "12k" raises
        // XMLAPISyntaxException.
        if ("".equals(blobLengthString))
          blobLength = -1;
        else
          blobLength = Integer.parseInt(blobLengthString);
      } catch (NumberFormatException e) {
        throw new XMLAPISyntaxException(new StringBuffer().append(
            "Cannot parse blobLength: '").append(e).append("'").toString());
      }
      results.add(new CMObject(id, name, path, isEdited.booleanValue(), editor,
          visiblePath, contentTitle, lastChanged, contentType, blobLength,
          type, contentId));
    }
    // Only the first children element is used. Each child element under it is parsed recursively
    // and its entries appended, so a depth 1 answer yields the parent followed by its children in
    // response order.
    List childrenElements = XMLAPIUtils.getChildren(objectElement, "children");
    if (childrenElements.size() > 0) {
      List children = XMLAPIUtils.getChildren((Element) childrenElements
          .get(0));
      for (Iterator i = children.iterator(); i.hasNext();) {
        Element childElement = (Element) i.next();
        results.addAll(processFindPropResponse(childElement));
      }
    }
    return results;
  }

  public String fetchId(String path) throws WebDavException {
    // Capacity 1 with load factor 1 fits the map to its single path entry.
    java.util.Map whereCondition = new HashMap(1, 1f);
    whereCondition.put("path", path);
    
    try {
      // Asks for the id of objects matching the path; the first match is returned, and no match
      // gives null.
      List results = getWhere(whereCondition, "id");
      if (results == null || results.isEmpty())
        return null;
      return (String) results.get(0);
    } catch (XMLAPIServerAnswerException e) {
      int statusCode = e.getErrorCode();
      // Statuses 60001 and 60009 give null, just as they leave results null in processGetResponse;
      // any other server status becomes a 500.
      switch (statusCode) {
        case 60001:
        case 60009:
          return null;
        default:
          throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }

    } catch (LocalizableException e) {
      throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  /**
   * Callback that processGetResponse uses to turn the obj element of a status 200 answer into
   * results; fetchProperties supplies one that delegates to processFindPropResponse.
   */
  public interface ObjectElementProcessor {

    public abstract LinkedList process(Element obj)
        throws XMLAPISyntaxException;
  }

}
