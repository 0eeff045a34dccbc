/*
 * Builds, for an attribute edit form, a map from attribute name to a description map that carries
 * an "editFieldSpec" entry. getAttributeData starts from a fixed set of internal attributes whose
 * specs are built locally from type defaults, then adds the requested external attributes read
 * from the server. The server side takes two calls: a list of every attribute's name, type and
 * displayTitle, filtered down to requested attributes that are not signatures, then one getWhere
 * call for the edit field specs of those whose type allows one. External entries are added after
 * the internal ones, so an external attribute with the same name replaces the internal entry.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

public class CMDeepGetAttributeDataAccessor
  extends RemoteObjectAccessor
{
    
  public CMDeepGetAttributeDataAccessor(XMLAPIConfig config, XMLAPIClient client)
  {
    // The config and client given here are later read back through getConfig and getClient to
    // build the CMAttributeAccessor.
    super(config, client);
  }

  public String getPrimaryKeyName() {
    return null;
  }

  public String getXMLName()
  {
  return null;
  }
   
  public static List getAllInternalAttributes() {
      List attrs = CMContentAccessor.getInternalContentAttributes();
      // Appends "workflowName" to the list from CMContentAccessor; add needs that list to be
      // modifiable.
      attrs.add("workflowName");
      return attrs;
  }

  //////////////////////////////////////////////////////////////////////
  // Abzufragende Eigenschaften der Attribute
  //////////////////////////////////////////////////////////////////////
   
  private List getAttributeProperties() {
    // "name" is matched against the requested keys, and "type" drives both the signature filter
    // and hasEditFieldSpec.
    return Arrays.asList(new String[] {"name",
                            "type",
                            "displayTitle"});
  }
   
  /**
   * Liefert eine Map der Attribute in getKeys
   */
  public Map getAttributeData(List getKeys) throws XMLAPIException {
     Map attrsData = getInternalAttributesData();
     // putAll runs after the internal entries, so on a name clash the server's attribute data
     // wins.
     attrsData.putAll(getGoodExternalAttributesDataFromList(getKeys));
     return attrsData;
  }

  /**
   * Legt fest, bei welchen Attributstypen eine Anzeige
   * der EditFieldSpec nicht sinnvoll ist. 
   */
  protected boolean hasEditFieldSpec(String typ) {
    // For example "linklist" gives false and "string" gives true; a null type gives true because
    // the literal is on the left of equals.
    return !"linklist".equals(typ) && !"signature".equals(typ);
  }
   
  /**
   * Liefert die Zuordnungsregeln, mit denen festgestellt wird,
   * welche Klassen die Darstellung der Werte uebernehmen. 
   */ 
  protected Map getPropertyClassMap() {
    // Protected, so a subclass can supply its own rules; this class returns a new empty map on
    // each call.
    return new HashMap();
  }
   
  /**
   * Fragt die Daten des Attributs von XMLAPI ab.
   */
  private Map getGoodExternalAttributesDataFromList(List getKeys)
    throws XMLAPIException
  {
    CMAttributeAccessor attributeAccessor =
      new CMAttributeAccessor(getConfig(), getClient());

    Map attributes = new HashMap();
    
    // Erfrage zuerst die Liste aller Attribute
    List allAttributesData = attributeAccessor.list(getAttributeProperties());
    // Erfrage da raus die EditFieldSpecs
    List whereCases = new Vector();
    for (Iterator iter = allAttributesData.iterator(); iter.hasNext();) {
      Map whereData = new HashMap();
      Map attrData = (Map) iter.next();
      String attrType = (String) attrData.get("type");
      String attrName = (String) attrData.get("name");

      // Nur angeforderte Attribute, Signaturen nie
      if (!attrType.equals("signature")
        && getKeys.contains(attrName))
      {  
        boolean hasEditFieldSpec = hasEditFieldSpec(attrType);
           
        if (hasEditFieldSpec) {
          // editFieldSpec nur fuer diese Attribute abfragen
          whereData.put("name", attrName);
          // Each where case holds only a name, giving one condition per attribute that needs a
          // spec.
          whereCases.add(whereData);
        }
        // The stored map is the same object as the list entry, so the later put of "editFieldSpec"
        // completes the map that is returned.
        attributes.put(attrName, attrData);
      }
    }
            
    // The server call is skipped when no requested attribute needs a spec, for example when
    // getKeys is empty or names only linklist attributes.
    if (!whereCases.isEmpty()) {
         
      List result = attributeAccessor.getWhere(whereCases, "editFieldSpec");
         
      // getWhere can return exception objects as list elements; the first one found is thrown and
      // the other results are discarded.
      checkServerAnswerExceptions(result);
         
      // Attributdaten komplettieren
      for (Iterator iter = result.iterator(); iter.hasNext();) {
        Map editFieldSpec = (Map) iter.next();
        String name = (String) editFieldSpec.get("name");
        Map attrData = (Map) attributes.get(name);
        // Specs whose name is not among the collected attributes are ignored.
        if (attrData != null) {
             attrData.put("editFieldSpec", editFieldSpec);
        }
      }
    }
    return attributes;
  }
   
  private Map getInternalAttributesData() {
    // A new map is built on each call with seven entries, each keyed by its name and holding
    // "name" and "editFieldSpec".
    Map internalAttributesData = new HashMap();

    addTitleAttribute(internalAttributesData);
    addValidFromAttribute(internalAttributesData);
    addValidUntilAttribute(internalAttributesData);
    addContentTypeAttribute(internalAttributesData);
    addBodyAttribute(internalAttributesData);
    addWorkflowNameAttribute(internalAttributesData);
    addChannelsAttribute(internalAttributesData);
         
    return internalAttributesData;
  }
   
  private static void addTitleAttribute(Map attrs) {
    Map attrTitleMap = new HashMap();
     
    String titleName = "title";    
    Map attrEditFieldMap = makeTextFieldEditFieldSpec(titleName);
    
    attrTitleMap.put("editFieldSpec", attrEditFieldMap);
    attrTitleMap.put("name", titleName);
     
    attrs.put(titleName, attrTitleMap);
  }
   
  private static void addValidFromAttribute(Map attrs) {
    Map attrValidFromMap = new HashMap();
    String validFromName = "validFrom";
    Map attrEditFieldMap = makeDateFieldEditFieldSpec(validFromName);
    
    attrValidFromMap.put("editFieldSpec", attrEditFieldMap);
    attrValidFromMap.put("name", validFromName);
     
    attrs.put(validFromName, attrValidFromMap);
  }

  private static void addValidUntilAttribute(Map attrs) {
    Map attrValidUntilMap = new HashMap();
    String validUntilName = "validUntil";
    Map attrEditFieldMap = makeDateFieldEditFieldSpec(validUntilName);
    
    attrValidUntilMap.put("editFieldSpec", attrEditFieldMap);
    attrValidUntilMap.put("name", validUntilName);
     
    attrs.put(validUntilName, attrValidUntilMap);
  }

  private static void addBodyAttribute(Map attrs) {
    Map attrBodyMap = new HashMap();
     
    // The body attribute is stored under the name "blob".
    String bodyName = "blob";
       
    Map bodyEditFieldMap = makeTextAreaEditFieldSpec(bodyName);
      
     attrBodyMap.put("editFieldSpec",
                     bodyEditFieldMap);
     attrBodyMap.put("name", bodyName);
     
     attrs.put(bodyName, attrBodyMap);
  }
   
  private static void addContentTypeAttribute(Map attrs) {
     Map attrContentTypeMap = new HashMap();
     
     String contentTypeName = "contentType";
       
     Map attrEditFieldMap = makePopupEditFieldSpec(contentTypeName);
      
     attrContentTypeMap.put("editFieldSpec",
                             attrEditFieldMap);
     attrContentTypeMap.put("name",
                             contentTypeName);
     
     attrs.put(contentTypeName, attrContentTypeMap);
  }

   
  private static void addWorkflowNameAttribute(Map attrs) {
    Map attrWorkflownameMap = new HashMap();
    String workflowNameName = "workflowName";    
    Map attrEditFieldMap = makeBrowseSelectEditFieldSpec(workflowNameName); 
    attrWorkflownameMap.put(
          "editFieldSpec",
          attrEditFieldMap);
    
    attrWorkflownameMap.put("name", workflowNameName);
    
    attrs.put(workflowNameName, attrWorkflownameMap);
  }
   
  private static void addChannelsAttribute(Map attrs) {
     Map attrContentTypeMap = new HashMap();
     
     String channelsName = "channels";
         
     Map attrEditFieldMap = makeMultiEnumEditFieldSpec(channelsName);
     
     attrContentTypeMap.put("editFieldSpec",
       attrEditFieldMap);
    
     attrContentTypeMap.put("name", channelsName);
         
     attrs.put(channelsName, attrContentTypeMap);
  }

  private static Map makeTextFieldEditFieldSpec(String name) {
     // Starts from the default spec for the type, then sets the spec's own "name" so the form
     // field matches the attribute.
     Map attrEditFieldMap = CMAttributeAccessor.getDefaultEditFieldSpecForType(
          "string");
     attrEditFieldMap.put("name", name);
       
     return attrEditFieldMap;
  }
   
  private static Map makeDateFieldEditFieldSpec(String name) {
    Map attrEditFieldMap = CMAttributeAccessor.getDefaultEditFieldSpecForType(
        "date");
    attrEditFieldMap.put("name", name);
    return attrEditFieldMap;
  }

  private static Map makePopupEditFieldSpec(String name) {
    Map attrEditFieldMap = CMAttributeAccessor.getDefaultEditFieldSpecForType(
      "enum");
    attrEditFieldMap.put("name", name);
    return attrEditFieldMap;
  }
   
  private static Map makeMultiEnumEditFieldSpec(String name) {
    Map attrEditFieldMap = CMAttributeAccessor.getDefaultEditFieldSpecForType(
      "multienum");
    attrEditFieldMap.put("name", name);
    return attrEditFieldMap;
   }

   private static Map makeTextAreaEditFieldSpec(String name) {
     Map attrEditFieldMap = CMAttributeAccessor.getDefaultEditFieldSpecForType(
        "text");
    attrEditFieldMap.put("name", name);
    return attrEditFieldMap;
  }
   
  private static Map makeBrowseSelectEditFieldSpec(String name) {
    // Unlike the other specs, this one does not start from a type default; it holds only type
    // "browse" and the name.
    Map  attrEditFieldMap = new HashMap();      
    attrEditFieldMap.put("type",
      "browse");
    attrEditFieldMap.put("name", name);
    return attrEditFieldMap;
  }
   
  private static void checkServerAnswerExceptions(List l) 
    throws XMLAPIServerAnswerException
  {
    // Walks the list forward only, stopping at the first server answer exception.
    ListIterator i = l.listIterator();
    while (i.hasNext())
    {
      Object item = i.next();
      if (item instanceof XMLAPIServerAnswerException)
        throw (XMLAPIServerAnswerException) item;
    }
  }

}
