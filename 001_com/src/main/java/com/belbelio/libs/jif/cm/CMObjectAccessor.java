package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Access to the objects of the CM (entity <code>obj</code>, key <code>id</code>): their
 * properties, the nested summaries of their working (<code>editedContent</code>) and released
 * (<code>releasedContent</code>) contents, and the actions on them (creating, copying, the
 * workflow, versions, log, links, export, download). Actions on one object are sent after an
 * <code>obj-where</code> on its id and are refused by the CM with an error code.
 */
public class CMObjectAccessor extends RemoteObjectAccessor {

	/** The property holding the summary of the working content. */
	public static final String EDITED_CONTENT = "editedContent";

	/** The property holding the summary of the released content. */
	public static final String RELEASED_CONTENT = "releasedContent";

	private static final int STATUS_OK = 200;

	private static final Map PROPERTY_CLASSES = new HashMap();

	static {
		String[] booleans = { "hasChildren", "isActive", "isMirror", "isExplicitMirror", "isEdited",
			"isCommitted", "isReleased", "hasMirrors", "hasExplicitMirrors", "isDeletionAllowed",
			"isExportable", "suppressExport" };
		for (int i = 0; i < booleans.length; i++) {
			PROPERTY_CLASSES.put(booleans[i], Boolean.class);
		}
		String[] lists = { "idPath", "workflowActions", "grantedPermissions", "validSubObjClasses",
			"reminderUsers", "reminderGroups", "permissionRead", "permissionWrite", "permissionRoot",
			"permissionCreateChildren", "permissionLiveServerRead" };
		for (int i = 0; i < lists.length; i++) {
			PROPERTY_CLASSES.put(lists[i], List.class);
		}
		PROPERTY_CLASSES.put("lastChanged", XMLAPICalendar.class);
		PROPERTY_CLASSES.put("reminderFrom", XMLAPICalendar.class);
	}

	/**
	 * Creates an accessor.
	 *
	 * @param config the XML API configuration
	 * @param client the client
	 */
	public CMObjectAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	/**
	 * Returns <code>id</code>.
	 */
	public String getPrimaryKeyName() {
		return "id";
	}

	/**
	 * Returns <code>obj</code>.
	 */
	public String getXMLName() {
		return "obj";
	}

	/**
	 * Reads properties of several objects in one payload, one request per id.
	 *
	 * @param ids the object ids
	 * @param keys the object properties
	 * @param contentKeys the properties of the nested <code>editedContent</code> and
	 *        <code>releasedContent</code> to read as well, or null for none
	 * @return in the order of the ids, the properties of the object as a Map (a content summary
	 *         is a Map or null) or, where the CM refused, the {@link XMLAPIServerAnswerException}
	 */
	public List mgetObjects(List ids, List keys, List contentKeys) throws XMLAPIException {
		XMLAPIRequestPayload payload = createPayload();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			XMLAPIRequest request = payload.createAndRegisterRequest();
			XMLAPIUtils.addElement(request.createAndRegisterElement("obj-where"), "id", (String) i.next());
			Element get = request.createAndRegisterElement("obj-get");
			addNames(get, keys);
			if (contentKeys != null) {
				addNames(XMLAPIUtils.addElement(get, EDITED_CONTENT), contentKeys);
				addNames(XMLAPIUtils.addElement(get, RELEASED_CONTENT), contentKeys);
			}
		}
		XMLAPIResponsePayload answer = performRemoteAction(payload);
		List results = new ArrayList(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			XMLAPIResponse response = answer.getResponseByIndex(i);
			if (response.getCodeCount() == 0) {
				throw new XMLAPISyntaxException("response without code");
			}
			XMLAPICode code = response.getCodeAtIndex(0);
			if (code.getStatusCode() != STATUS_OK) {
				results.add(new XMLAPIServerAnswerException(code));
				continue;
			}
			Element object = XMLAPIUtils.getExistingChild(code.getCodeElementClone(), getXMLName());
			Map properties = new HashMap();
			for (Iterator j = XMLAPIUtils.getChildren(object).iterator(); j.hasNext();) {
				Element property = (Element) j.next();
				properties.put(property.getNodeName(), decodeChild(object, property.getNodeName()));
			}
			results.add(properties);
		}
		return results;
	}

	/**
	 * Returns the file extensions that contents of objects of the given type may have (action
	 * <code>obj-contentTypesForObjType</code>).
	 */
	public List getContentTypesForObjType(String objType) throws XMLAPIException {
		return (List) performAction(null, "contentTypesForObjType", new Object[] {"objType", objType},
				List.class);
	}

	/**
	 * Tells for each object whether the user may edit, take or modify it (action
	 * <code>obj-editStates</code>).
	 *
	 * @return object id to a Map with <code>canEdit</code>, <code>canTake</code>,
	 *         <code>canModify</code>, each "1" or "0"
	 */
	public Map getEditStates(Collection ids) throws XMLAPIException {
		return (Map) performAction(null, "editStates", new Object[] {"ids", new ArrayList(ids)},
				Map.class);
	}

	/**
	 * Replaces a link destination in the contents of the objects (action
	 * <code>obj-repairLinks</code>).
	 *
	 * @return object id to the collection of error messages, for the objects that failed only
	 */
	public Map repairLinks(Collection ids, String oldUrl, String newUrl) throws XMLAPIException {
		Map errors = (Map) performAction(null, "repairLinks",
				new Object[] {"ids", new ArrayList(ids), "oldUrl", oldUrl, "newUrl", newUrl}, Map.class);
		return errors == null ? new HashMap() : errors;
	}

	/**
	 * Creates an object (<code>obj-create</code>).
	 *
	 * @param parentPath the path of the parent publication
	 * @param name the name of the new object
	 * @param objClass the name of its object class
	 * @return the id of the new object
	 */
	public String create(String parentPath, String name, String objClass) throws XMLAPIException {
		Map values = new HashMap();
		values.put("parentPath", parentPath);
		values.put("name", name);
		values.put("objClass", objClass);
		return (String) create(values).get("id");
	}

	/**
	 * Copies an object (action <code>obj-copy</code>).
	 *
	 * @param id the object to copy
	 * @param parentPath the path of the publication to copy it into
	 * @param name the name of the copy, or null for the name of the original
	 * @return the id of the copy
	 */
	public String copy(String id, String parentPath, String name) throws XMLAPIException {
		return (String) performAction(id, "copy", new Object[] {"parentPath", parentPath, "name", name},
				String.class);
	}

	/**
	 * Creates a mirror of an object (action <code>obj-mirror</code>).
	 *
	 * @param id the object to mirror
	 * @param parentId the publication to put the mirror into
	 * @return the id of the mirror
	 */
	public String mirror(String id, String parentId) throws XMLAPIException {
		return (String) performAction(id, "mirror", new Object[] {"parent", parentId}, String.class);
	}

	/**
	 * Starts editing an object: creates its working content (action <code>obj-edit</code>).
	 */
	public void edit(String id, String comment) throws XMLAPIException {
		edit(id, null, comment);
	}

	/**
	 * Starts editing an object with a copy of one of its former contents as the working content
	 * (action <code>obj-edit</code> with <code>contentId</code>).
	 *
	 * @param contentId the content to restore, or null for the released content
	 */
	public void edit(String id, String contentId, String comment) throws XMLAPIException {
		performAction(id, "edit", contentId == null ? new Object[] {"comment", comment}
				: new Object[] {"comment", comment, "contentId", contentId}, null);
	}

	/**
	 * Hands the working content of an object to another user or group (action
	 * <code>obj-give</code>).
	 *
	 * @param receiver the login or group name
	 */
	public void give(String id, String receiver, String comment) throws XMLAPIException {
		performAction(id, "give", new Object[] {"receiver", receiver, "comment", comment}, null);
	}

	/**
	 * Performs a workflow action that takes only a comment (action <code>obj-take</code>,
	 * <code>obj-forward</code>, <code>obj-commit</code>, <code>obj-sign</code>,
	 * <code>obj-reject</code>, <code>obj-release</code>, <code>obj-unrelease</code>,
	 * <code>obj-revert</code>, <code>obj-deactivate</code> or <code>obj-addComment</code>).
	 */
	public void performWorkflowAction(String id, String action, String comment) throws XMLAPIException {
		performAction(id, action, new Object[] {"comment", comment}, null);
	}

	/**
	 * Takes over the working content of an object (action <code>obj-take</code>).
	 */
	public void take(String id, String comment) throws XMLAPIException {
		performWorkflowAction(id, "take", comment);
	}

	/**
	 * Performs an action on one object that answers with a list (<code>contentVersions</code>,
	 * <code>logEntries</code>, <code>superlinks</code>, <code>mirrors</code>,
	 * <code>validSubObjClasses</code>).
	 *
	 * @param parameters the named parameters, as name, value, ...; or null
	 */
	public List fetchList(String id, String action, Object[] parameters) throws XMLAPIException {
		List list = (List) performAction(id, action, parameters, List.class);
		return list == null ? new ArrayList() : list;
	}

	/**
	 * Returns what a download of the object sends (action <code>obj-download</code>).
	 *
	 * @param releasedOnly whether only the released content may be sent
	 * @return <code>mimeType</code>, <code>name</code>, <code>contentType</code>,
	 *         <code>charset</code> and <code>blob</code> (a String or a ticket); null if the
	 *         object has no such content
	 */
	public Map fetchDownload(String id, boolean releasedOnly) throws XMLAPIException {
		return (Map) performAction(id, "download",
				new Object[] {"releasedOnly", Boolean.valueOf(releasedOnly)}, Map.class);
	}

	/**
	 * Exports the content at a path with a template (action <code>obj-export</code>).
	 *
	 * @return <code>path</code>, <code>visiblePath</code>, <code>mimeType</code>,
	 *         <code>blob</code> (ticket) and <code>includes</code> (list of maps with the same keys)
	 */
	public Map export(String path, String templateName, int mode, String urlPrefix, String fsPrefix,
			String login) throws XMLAPIException {
		return (Map) performAction(null, "export", new Object[] {"path", path,
			"templateName", templateName, "mode", new Integer(mode), "urlPrefix", urlPrefix,
			"fsPrefix", fsPrefix, "login", login}, Map.class);
	}

	/**
	 * Performs a debug export of an object (action <code>obj-debugExport</code>).
	 *
	 * @param parameters the named parameters, as name, value, ...
	 * @return exported file name to report, or null
	 */
	public Map debugExport(String id, Object[] parameters) throws XMLAPIException {
		return (Map) performAction(id, "debugExport", parameters, Map.class);
	}

	/**
	 * Returns the classes of the typed object properties.
	 */
	protected Map getPropertyClassMap() {
		return PROPERTY_CLASSES;
	}

	/**
	 * Decodes a value; a nested content summary becomes a Map of its properties (null when the
	 * object has no such content).
	 */
	protected Object decodeValue(Element element, Class type)
			throws XMLAPIRemoteAccessException, XMLAPISyntaxException {
		String name = element.getNodeName();
		if (!EDITED_CONTENT.equals(name) && !RELEASED_CONTENT.equals(name)) {
			return super.decodeValue(element, type);
		}
		List children = XMLAPIUtils.getChildren(element);
		if (children.isEmpty()) {
			return null;
		}
		Map classes = CMContentAccessor.getContentPropertyClasses();
		Map content = new HashMap();
		for (Iterator i = children.iterator(); i.hasNext();) {
			Element property = (Element) i.next();
			content.put(property.getNodeName(),
					super.decodeValue(property, (Class) classes.get(property.getNodeName())));
		}
		return content;
	}

	private static void addNames(Element parent, List names) {
		for (Iterator i = names.iterator(); i.hasNext();) {
			XMLAPIUtils.addElement(parent, (String) i.next());
		}
	}
}
