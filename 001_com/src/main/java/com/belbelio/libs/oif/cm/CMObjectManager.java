package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.search.GenericQuery;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entry point to the objects of the CM for one user (or, as the system manager, for the
 * system): hands out one handle per object, content and link, loads their data through the XML
 * API (many objects in one payload where it can) and keeps them until they are forgotten or an
 * action changes them. A per-user manager is made from the system manager and shares its
 * managers of the runtime configuration and the people.
 */
public class CMObjectManager {

	/** Loads the fields known even when the user may not read the object. */
	static final int MICRO = 0;
	/** Loads the fields of a mini object. */
	static final int MINI = 1;
	/** Loads the fields of a full object. */
	static final int FULL = 2;

	private static final int STATUS_NO_READ_PERMISSION =
		com.belbelio.cm.htmlgui.CMErrorCodes.ERROR_PERMISSION_OBJECT_GET_PERMISSION_DENIED;

	private static final List MICRO_FIELDS = Arrays.asList(new String[] {
		"id", "name", "path", "objType", "hasChildren", "isActive", "isMirror", "isExplicitMirror",
		"idPath", "parent" });

	private static final List MINI_FIELDS = concat(MICRO_FIELDS, new String[] {
		"objClass", "isEdited", "isCommitted", "isReleased", "lastChanged", "permalink",
		"originalObject", "hasMirrors", "hasExplicitMirrors" });

	private static final List FULL_FIELDS = concat(MINI_FIELDS, new String[] {
		"visiblePath", "workflow", "workflowActions", "grantedPermissions", "isDeletionAllowed",
		"isExportable", "suppressExport", "version", "validSubObjClasses", "reminderFrom",
		"reminderComment", "reminderUsers", "reminderGroups" });

	private static final List CONTENT_SUMMARY_FIELDS = Arrays.asList(new String[] {
		"id", "displayTitle", "editor", "lastChanged", "validFrom", "validUntil", "visiblePath" });

	private static final List CONTENT_FIELDS = Arrays.asList(new String[] {
		"id", "objectId", "state", "title", "displayTitle", "contentType", "mimeType", "blobLength",
		"editor", "lastChanged", "validFrom", "validUntil", "visiblePath", "channels", "imageWidth",
		"imageHeight", "hasThumbnail", "isComplete", "reasonsForIncompleteState", "bodyTemplateName",
		"nextEditGroup", "anchors", "textLinks", "attributeTypes", "blob" });

	private static final List SORT_ORDER_FIELDS = Arrays.asList(new String[] {
		"sortKey1", "sortKey2", "sortKey3", "sortType1", "sortType2", "sortType3", "sortKeyLength1",
		"sortKeyLength2", "sortKeyLength3", "sortOrder", "validSortKeys", "validSortTypes",
		"validSortOrders" });

	private static final List LINK_FIELDS = Arrays.asList(new String[] {
		"id", "title", "displayTitle", "destination", "target", "destinationObjectId",
		"sourceObjectId", "sourceContentId", "sourceAttribute", "linkType", "isComplete" });

	/** The key under which the loaded fields of a content hold its attribute values. */
	static final String ATTRIBUTE_VALUES = "attributeValues";

	private static final Map LINK_PROPERTY_CLASSES =
		Collections.singletonMap("isComplete", Boolean.class);

	private final XMLAPIConfig _config;
	private final CMRtcManager _rtcManager;
	private final CMUserManager _userManager;
	private final CMObjectManager _systemManager;
	private String _indexFilename;
	private XMLAPIClient _client;
	private CMObjectAccessor _objectAccessor;
	private CMContentAccessor _contentAccessor;
	private RemoteObjectAccessor _linkAccessor;
	private final Map _objectHandles = new HashMap();
	private final Map _contentHandles = new HashMap();
	private final Map _linkHandles = new HashMap();

	/**
	 * Creates the system's manager.
	 *
	 * @param config the XML API configuration
	 * @param client the client its requests are made with
	 * @param rtcManager the manager of object classes and workflows
	 * @param userManager the manager of users and groups
	 */
	public CMObjectManager(XMLAPIConfig config, XMLAPIClient client, CMRtcManager rtcManager,
			CMUserManager userManager) {
		_config = config;
		_rtcManager = rtcManager;
		_userManager = userManager;
		_systemManager = null;
		setAccessors(client);
	}

	/**
	 * Creates the manager of one user from the system's manager.
	 *
	 * @param config the XML API configuration
	 * @param client the client with the user's login
	 * @param systemManager the system's manager, whose managers of object classes, workflows,
	 *        users and groups are shared
	 */
	public CMObjectManager(XMLAPIConfig config, XMLAPIClient client, CMObjectManager systemManager) {
		_config = config;
		_rtcManager = systemManager._rtcManager;
		_userManager = systemManager._userManager;
		_systemManager = systemManager;
		setAccessors(client);
	}

	/**
	 * Returns the client the requests are made with.
	 */
	public XMLAPIClient getClient() {
		return _client;
	}

	/**
	 * Makes further requests with the given client, e.g. after a new login of the same user.
	 */
	public synchronized void setClient(XMLAPIClient client) throws OifException {
		setAccessors(client);
	}

	/**
	 * Sets the name of the index file of publications, which a visible path may end with.
	 */
	public void setIndexFilename(String indexFilename) {
		_indexFilename = indexFilename;
	}

	/**
	 * Returns the handle of the user the manager works for.
	 */
	public CMUserHandle getCurrentUser() throws OifException {
		return _userManager.getUserHandle(_client.getLogin());
	}

	/**
	 * Returns the handle of the object with the given id, without asking the CM.
	 */
	public synchronized CMObjectHandle getObjectHandle(String id) {
		CMObjectHandle handle = (CMObjectHandle) _objectHandles.get(id);
		if (handle == null) {
			handle = new CMObjectHandle(this, id);
			_objectHandles.put(id, handle);
		}
		return handle;
	}

	/**
	 * Returns the handle of the link with the given id, without asking the CM.
	 */
	public synchronized CMLinkHandle getLinkHandle(String id) throws OifException {
		CMLinkHandle handle = (CMLinkHandle) _linkHandles.get(id);
		if (handle == null) {
			handle = new CMLinkHandle(this, id);
			_linkHandles.put(id, handle);
		}
		return handle;
	}

	/**
	 * Returns the handle of the object at a path.
	 *
	 * @param path the object path, or with <code>visible</code> the export path of its content
	 * @param visible whether the path is an export path (it may end with the index file name of
	 *        a publication)
	 * @throws ObjectDoesNotExistException if no object has that path
	 */
	public CMObjectHandle fetchObjectHandleByPath(String path, boolean visible) throws OifException {
		List ids = findIds(visible ? "visiblePath" : "path", path);
		String indexFilename = getIndexFilename();
		if (ids.isEmpty() && visible && indexFilename != null && path.endsWith("/" + indexFilename)) {
			String publicationPath = path.substring(0, path.length() - indexFilename.length() - 1);
			ids = findIds("path", publicationPath.length() == 0 ? "/" : publicationPath);
		}
		if (ids.isEmpty()) {
			throw new ObjectDoesNotExistException("No object at " + path, null);
		}
		return getObjectHandle((String) ids.get(0));
	}

	/**
	 * Returns the handles of the objects whose contents link to the given destination.
	 */
	public List fetchSourceObjectHandlesForLinkDestination(String url) throws OifException {
		return toObjectHandles(findIds("linkDestination", url));
	}

	/**
	 * Returns the handles of the objects a search finds.
	 */
	public List fetchObjectHandles(GenericQuery query) throws OifException {
		try {
			return toObjectHandles(objectAccessor().getWhere(query.getConditions(), "id"));
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, null);
		}
	}

	/**
	 * Returns the handles of the workflow tasks ({@link CMTaskHandle}) of the user and of the
	 * user's groups.
	 */
	public List fetchFinishTasks() throws OifException {
		return CMTaskHandle.fetchTaskHandles(this, _config, getClient());
	}

	/**
	 * Loads the mini objects of those of the handles that have none, in one payload. Objects that
	 * do not exist (any more) are passed over; of objects the user may not read the micro object
	 * is loaded.
	 */
	public void fetchMissingMiniObjects(List handles) throws OifException {
		List missing = new ArrayList();
		for (Iterator i = handles.iterator(); i.hasNext();) {
			CMObjectHandle handle = (CMObjectHandle) i.next();
			if (!handle.hasRecord(MINI)) {
				missing.add(handle);
			}
		}
		loadObjects(missing, MINI, true);
	}

	/**
	 * Loads the full objects of those of the handles that have none, in one payload, as
	 * {@link #fetchMissingMiniObjects(List)} does.
	 *
	 * @param ignoreUnreadable whether objects the user may not read are passed over (else the
	 *        first of them throws a {@link NoReadPermissionException}, after all are loaded)
	 * @param withContents whether the contents of the objects are loaded as well
	 */
	public void fetchMissingObjects(List handles, boolean ignoreUnreadable, boolean withContents)
			throws OifException {
		List missing = new ArrayList();
		for (Iterator i = handles.iterator(); i.hasNext();) {
			CMObjectHandle handle = (CMObjectHandle) i.next();
			if (!handle.hasRecord(FULL)) {
				missing.add(handle);
			}
		}
		loadObjects(missing, FULL, true);
		if (!ignoreUnreadable) {
			for (Iterator i = missing.iterator(); i.hasNext();) {
				CMObjectHandle handle = (CMObjectHandle) i.next();
				if (handle.getCachedMiniObject() == null && handle.hasRecord(FULL)) {
					throw new NoReadPermissionException("The object may not be read.", handle.getObjectId());
				}
			}
		}
		if (withContents) {
			List contentHandles = new ArrayList();
			for (Iterator i = handles.iterator(); i.hasNext();) {
				CMMiniObject object = ((CMObjectHandle) i.next()).getCachedMiniObject();
				if (object != null) {
					addMissingContent(contentHandles, object.getEditedContentHandle());
					addMissingContent(contentHandles, object.getReleasedContentHandle());
				}
			}
			loadContents(contentHandles);
		}
	}

	/**
	 * Loads the links of those of the handles that have none, in one payload. Links that do
	 * not exist are passed over.
	 */
	public void fetchMissingLinks(List handles) throws OifException {
		List ids = new ArrayList();
		for (Iterator i = handles.iterator(); i.hasNext();) {
			CMLinkHandle handle = (CMLinkHandle) i.next();
			if (!handle.hasLink()) {
				ids.add(handle.getLinkId());
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		List links;
		try {
			links = linkAccessor().mgetWhere(Collections.singletonMap("id", ids), LINK_FIELDS);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.LINK, null);
		}
		for (Iterator i = links.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			getLinkHandle((String) fields.get("id")).setLink(new CMLink(this, fields));
		}
	}

	/**
	 * Forgets all loaded data.
	 */
	public synchronized void forget() {
		for (Iterator i = _objectHandles.values().iterator(); i.hasNext();) {
			((CMObjectHandle) i.next()).forgetData();
		}
		for (Iterator i = _contentHandles.values().iterator(); i.hasNext();) {
			((CMContentHandle) i.next()).forgetData();
		}
		for (Iterator i = _linkHandles.values().iterator(); i.hasNext();) {
			((CMLinkHandle) i.next()).setLink(null);
		}
	}

	/**
	 * Forgets the loaded data of one object.
	 */
	public synchronized void forgetObject(String id) {
		CMObjectHandle handle = (CMObjectHandle) _objectHandles.get(id);
		if (handle != null) {
			handle.forgetData();
		}
	}

	/**
	 * Forgets the loaded data of an object and of its descendants.
	 *
	 * @param depth 0 for the object only, 1 for the object and its children, -1 for the whole
	 *        subtree
	 */
	public void refreshSubtree(CMObjectHandle handle, int depth) {
		List children = handle.getCachedChildren();
		handle.forgetData();
		if (depth != 0 && children != null) {
			for (Iterator i = children.iterator(); i.hasNext();) {
				refreshSubtree((CMObjectHandle) i.next(), depth - 1);
			}
		}
	}

	/**
	 * Forgets everything and drops the handles; called when the session ends.
	 */
	public synchronized void cleanup() {
		forget();
		_objectHandles.clear();
		_contentHandles.clear();
		_linkHandles.clear();
	}

	/**
	 * Creates an object.
	 *
	 * @param parent the publication to create it in
	 * @param name the name of the object
	 * @param objClass its object class
	 * @return the handle of the new object
	 */
	public CMObjectHandle createObject(CMObjectHandle parent, String name, CMObjClassHandle objClass)
			throws OifException {
		Map values = new HashMap();
		values.put("parent", parent.getObjectId());
		values.put("name", name);
		values.put("objClass", objClass.getName());
		String id;
		try {
			id = (String) objectAccessor().create(values).get("id");
		} catch (XMLAPIException e) {
			throw translateChange(e, parent.getObjectId());
		}
		parent.forgetData();
		return getObjectHandle(id);
	}

	/**
	 * Copies an object into a publication; the copy has the name of the original.
	 *
	 * @return the handle of the copy
	 */
	public CMObjectHandle copyObject(CMMiniObject source, CMMiniObject targetParent) throws OifException {
		String id;
		try {
			id = objectAccessor().copy(source.getId(), targetParent.getPath(), null);
		} catch (XMLAPIException e) {
			throw translateChange(e, source.getId());
		}
		forgetObject(targetParent.getId());
		return getObjectHandle(id);
	}

	/**
	 * Creates a mirror of an object in a publication.
	 *
	 * @return the handle of the mirror
	 */
	public CMObjectHandle mirrorObject(CMMiniObject source, CMMiniObject targetParent)
			throws OifException {
		String id;
		try {
			id = objectAccessor().mirror(source.getId(), targetParent.getId());
		} catch (XMLAPIException e) {
			throw translateChange(e, source.getId());
		}
		forgetObject(source.getId());
		forgetObject(targetParent.getId());
		return getObjectHandle(id);
	}

	/**
	 * Moves an object into another publication.
	 */
	public void moveObject(CMObjectHandle handle, CMObjectHandle newParent) throws OifException {
		String oldParent = handle.getCachedParentId();
		try {
			objectAccessor().set(handle.getObjectId(),
					Collections.singletonMap("parent", newParent.getObjectId()));
		} catch (XMLAPIException e) {
			throw translateChange(e, handle.getObjectId());
		}
		if (oldParent != null) {
			forgetObject(oldParent);
		}
		newParent.forgetData();
		refreshSubtree(handle, -1);
	}

	/**
	 * Adds a comment to the log of an object.
	 */
	public void addComment(CMObjectHandle handle, String comment) throws OifException {
		performAction(handle, "addComment", comment);
	}

	/**
	 * Stores the changed permissions of an object.
	 */
	public void storeObjectPermissions(CMModifiableObjectPermissions permissions) throws OifException {
		String id = permissions.getObjectId();
		try {
			objectAccessor().set(id, permissions.getChangedGroupNames());
		} catch (XMLAPIException e) {
			throw translateChange(e, id);
		}
		forgetObject(id);
	}

	/**
	 * Returns the contents of an object: the archived ones and, if asked, the working and the
	 * released one.
	 *
	 * @param object the object
	 * @param withCurrent whether the working and the released content are included
	 * @return a new list of {@link CMContentVersionsEntry}
	 */
	public List fetchContentVersions(CMObject object, boolean withCurrent) throws OifException {
		List entries = new ArrayList();
		for (Iterator i = fetchList(object.getId(), "contentVersions", null).iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			String state = CMFieldValues.string(fields, "state");
			if (withCurrent || "archived".equals(state)) {
				Object validUntil = fields.get("validUntil");
				entries.add(new CMContentVersionsEntry(CMFieldValues.string(fields, "contentId"), state,
						CMFieldValues.string(fields, "title"), toDate(fields.get("lastChanged")),
						validUntil instanceof String && ((String) validUntil).length() > 0
								? toCalendar(validUntil) : null,
						object.getType()));
			}
		}
		return entries;
	}

	/**
	 * Returns the log of an object.
	 *
	 * @param id the object id
	 * @param fields the fields of the entries to read (see {@link CMLogEntry#ALL_FIELDS})
	 * @return a list of {@link CMLogEntry}
	 */
	public List fetchLogEntriesForObject(String id, List fields) throws OifException {
		List entries = new ArrayList();
		for (Iterator i = fetchList(id, "logEntries", new Object[] {"fields", fields}).iterator();
				i.hasNext();) {
			Map entry = new HashMap((Map) i.next());
			Object logTime = entry.get("logTime");
			entry.put("logTime", logTime instanceof String && ((String) logTime).length() > 0
					? toCalendar(logTime) : null);
			entries.add(new CMLogEntry(entry));
		}
		return entries;
	}

	/**
	 * Returns what a download of an object sends.
	 *
	 * @param releasedOnly whether only the released content may be sent
	 * @return <code>mimeType</code>, <code>name</code>, <code>contentType</code>,
	 *         <code>charset</code> (may be absent) and <code>blob</code> (a String or a
	 *         {@link com.belbelio.libs.xmlapi.StreamingTicket}); null if there is nothing to send
	 */
	public Map fetchDownload(CMObjectHandle handle, boolean releasedOnly) throws OifException {
		try {
			Map download = objectAccessor().fetchDownload(handle.getObjectId(), releasedOnly);
			return download == null || download.isEmpty() ? null : download;
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, handle.getObjectId());
		}
	}

	/**
	 * Exports the content at a path with a template, for a preview.
	 *
	 * @param path the visible (export) path or object path
	 * @param templateName the template to render with
	 * @param mode the sum of the preview mode flags (1 prefer edited contents, 2 prefer edited
	 *        templates, 4 edit buttons, 8 portal support)
	 * @param urlPrefix the prefix of the links in the result
	 * @param fsPrefix the file system prefix of the links in the result
	 * @param login the user the preview is made for
	 * @return the preview, or null if the CM made none
	 * @throws ObjectDoesNotExistException if no object has the path
	 */
	public CMPreview fetchPreview(String path, String templateName, int mode, String urlPrefix,
			String fsPrefix, String login) throws OifException {
		Map export;
		try {
			export = objectAccessor().export(path, templateName, mode, urlPrefix, fsPrefix, login);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, null);
		}
		return export == null || export.isEmpty() ? null : new CMPreview(this, export);
	}

	/**
	 * Exports an object for debugging and returns the report.
	 *
	 * @return exported file name to the report text, or null if nothing was exported
	 */
	public Map fetchDebugExport(String objectId, boolean detailed, String linePrefix,
			String lineSeparator, String infoPrefix, String infoSuffix, String errorPrefix,
			String errorSuffix, boolean preferEditedContents, boolean preferEditedTemplates,
			String templateName) throws OifException {
		try {
			Map report = objectAccessor().debugExport(objectId, new Object[] {
				"detailed", Boolean.valueOf(detailed), "linePrefix", linePrefix,
				"lineSeparator", lineSeparator, "infoPrefix", infoPrefix, "infoSuffix", infoSuffix,
				"errorPrefix", errorPrefix, "errorSuffix", errorSuffix,
				"preferEditedContents", Boolean.valueOf(preferEditedContents),
				"preferEditedTemplates", Boolean.valueOf(preferEditedTemplates),
				"templateName", templateName });
			return report == null || report.isEmpty() ? null : report;
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, objectId);
		}
	}

	// ---- used by the handles and records ----

	/**
	 * Loads the records of the given level for the handles, in one payload. Unless
	 * <code>quiet</code>, the first failure throws; objects the user may not read are marked so,
	 * and with <code>quiet</code> their micro objects are loaded.
	 */
	void loadObjects(List handles, int level, boolean quiet) throws OifException {
		if (handles.isEmpty()) {
			return;
		}
		List ids = new ArrayList(handles.size());
		for (Iterator i = handles.iterator(); i.hasNext();) {
			ids.add(((CMObjectHandle) i.next()).getObjectId());
		}
		List results;
		try {
			results = objectAccessor().mgetObjects(ids,
					level == MICRO ? MICRO_FIELDS : level == MINI ? MINI_FIELDS : FULL_FIELDS,
					level == MICRO ? null : CONTENT_SUMMARY_FIELDS);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, null);
		}
		List unreadable = new ArrayList();
		OifException failure = null;
		for (int i = 0; i < handles.size(); i++) {
			CMObjectHandle handle = (CMObjectHandle) handles.get(i);
			Object result = results.get(i);
			if (result instanceof Map) {
				Map fields = (Map) result;
				handle.setRecord(level == MICRO ? new CMMicroObject(this, handle, fields, false)
						: level == MINI ? new CMMiniObject(this, handle, fields)
								: new CMObject(this, handle, fields));
				continue;
			}
			XMLAPIServerAnswerException answer = (XMLAPIServerAnswerException) result;
			if (answer.getErrorCode() == STATUS_NO_READ_PERMISSION) {
				handle.setUnreadable();
				unreadable.add(handle);
			}
			if (failure == null) {
				failure = OifErrors.translate(answer, OifErrors.OBJECT, handle.getObjectId());
			}
		}
		if (!quiet && failure != null) {
			throw failure;
		}
		if (level != MICRO) {
			loadObjects(unreadable, MICRO, true);
		}
	}

	/**
	 * Returns the handles of the children of an object, ordered by name.
	 */
	List loadChildren(CMObjectHandle handle) throws OifException {
		return toObjectHandles(findIds("parent", handle.getObjectId()));
	}

	/**
	 * Performs an action on an object that takes a comment, and forgets the object's data.
	 */
	void performAction(CMObjectHandle handle, String action, String comment) throws OifException {
		try {
			objectAccessor().performWorkflowAction(handle.getObjectId(), action, comment);
		} catch (XMLAPIException e) {
			throw translateChange(e, handle.getObjectId());
		}
		handle.forgetData();
	}

	/**
	 * Returns the list an action on an object answers with.
	 */
	List fetchList(String id, String action, Object[] parameters) throws OifException {
		try {
			return objectAccessor().fetchList(id, action, parameters);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, id);
		}
	}

	/**
	 * Returns the handle of the content with the given id, without asking the CM.
	 */
	synchronized CMContentHandle getContentHandle(String id) {
		CMContentHandle handle = (CMContentHandle) _contentHandles.get(id);
		if (handle == null) {
			handle = new CMContentHandle(this, id);
			_contentHandles.put(id, handle);
		}
		return handle;
	}

	/**
	 * Loads the fields of a content.
	 */
	Map loadContentFields(String id) throws OifException {
		try {
			Map fields = contentAccessor().mget(id, CONTENT_FIELDS);
			Map types = CMFieldValues.map(fields, "attributeTypes");
			fields.put(ATTRIBUTE_VALUES, types == null ? new HashMap()
					: contentAccessor().mget(id, new ArrayList(types.keySet())));
			return fields;
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.CONTENT, id);
		}
	}

	/**
	 * Loads the sort order fields of a content.
	 */
	Map loadSortOrderFields(String id) throws OifException {
		try {
			return contentAccessor().mget(id, SORT_ORDER_FIELDS);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.CONTENT, id);
		}
	}

	/**
	 * Stores changed fields of a content and forgets the data of the content and its object.
	 */
	void storeContentFields(String id, String objectId, Map values) throws OifException {
		try {
			contentAccessor().set(id, values);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.CONTENT, id);
		}
		getContentHandle(id).forgetData();
		if (objectId != null) {
			forgetObject(objectId);
		}
	}

	/**
	 * Returns the body of a content as HTML with links to the given pages.
	 */
	String fetchHtmlSource(String id, CMHtmlSourceParameters parameters) throws OifException {
		try {
			return contentAccessor().fetchHtmlSource(id, parameters.getBrowseHref(),
					parameters.getLinkEditHref());
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.CONTENT, id);
		}
	}

	/**
	 * Loads a link.
	 */
	CMLink loadLink(String id) throws OifException {
		try {
			return new CMLink(this, linkAccessor().mget(id, LINK_FIELDS));
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.LINK, id);
		}
	}

	/**
	 * Stores changed fields of a link.
	 */
	void storeLinkFields(String id, Map values) throws OifException {
		try {
			linkAccessor().set(id, values);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.LINK, id);
		}
		getLinkHandle(id).setLink(null);
	}

	/**
	 * Returns the object accessor.
	 */
	synchronized CMObjectAccessor objectAccessor() {
		return _objectAccessor;
	}

	/**
	 * Returns the manager of object classes and workflows.
	 */
	CMRtcManager getRtcManager() {
		return _rtcManager;
	}

	/**
	 * Returns the manager of users and groups.
	 */
	CMUserManager getUserManager() {
		return _userManager;
	}

	/**
	 * Returns the handle of the object with the given id, or null for null or "".
	 */
	CMObjectHandle toObjectHandle(String id) {
		return id == null || id.length() == 0 ? null : getObjectHandle(id);
	}

	/**
	 * Returns the handle of the content with the given id, or null for null or "".
	 */
	CMContentHandle toContentHandle(String id) {
		return id == null || id.length() == 0 ? null : getContentHandle(id);
	}

	/**
	 * Returns the handle of the user with the given login, or null for null or "".
	 */
	CMUserHandle toUserHandle(String login) {
		return login == null || login.length() == 0 ? null : _userManager.getUserHandle(login);
	}

	/**
	 * Returns handles of the groups with the given names.
	 */
	List toGroupHandles(List names) {
		List handles = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			handles.add(_userManager.getGroupHandle((String) i.next()));
		}
		return handles;
	}

	private synchronized CMContentAccessor contentAccessor() {
		return _contentAccessor;
	}

	private synchronized RemoteObjectAccessor linkAccessor() {
		return _linkAccessor;
	}

	private synchronized void setAccessors(XMLAPIClient client) {
		_client = client;
		_objectAccessor = new CMObjectAccessor(_config, client);
		_contentAccessor = new CMContentAccessor(_config, client);
		_linkAccessor = new RemoteObjectAccessor(_config, client) {
			public String getPrimaryKeyName() {
				return "id";
			}

			public String getXMLName() {
				return "link";
			}

			protected Map getPropertyClassMap() {
				return LINK_PROPERTY_CLASSES;
			}
		};
	}

	private String getIndexFilename() {
		return _indexFilename == null && _systemManager != null ? _systemManager._indexFilename
				: _indexFilename;
	}

	private List findIds(String condition, String value) throws OifException {
		try {
			return objectAccessor().getWhere(Collections.singletonMap(condition, value), "id");
		} catch (XMLAPIServerAnswerException e) {
			if (e.getErrorCode() == com.belbelio.cm.htmlgui.CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_OBJECT_FOUND
					|| e.getErrorCode() == com.belbelio.cm.htmlgui.CMErrorCodes.ERROR_REFERENCE_XMLAPI_NO_ENTRY_FOUND) {
				return Collections.EMPTY_LIST;
			}
			throw OifErrors.translate(e, OifErrors.OBJECT, null);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJECT, null);
		}
	}

	private List toObjectHandles(List ids) {
		List handles = new ArrayList(ids.size());
		for (Iterator i = ids.iterator(); i.hasNext();) {
			handles.add(getObjectHandle((String) i.next()));
		}
		return handles;
	}

	private void addMissingContent(List contentHandles, CMContentHandle handle) {
		if (handle != null && !handle.hasContent()) {
			contentHandles.add(handle);
		}
	}

	private void loadContents(List handles) throws OifException {
		if (handles.isEmpty()) {
			return;
		}
		List ids = new ArrayList();
		for (Iterator i = handles.iterator(); i.hasNext();) {
			ids.add(((CMContentHandle) i.next()).getContentId());
		}
		Map where = Collections.singletonMap("id", ids);
		List contents;
		Map valuesById = new HashMap();
		try {
			contents = contentAccessor().mgetWhere(where, CONTENT_FIELDS);
			java.util.Set names = new java.util.HashSet();
			for (Iterator i = contents.iterator(); i.hasNext();) {
				Map types = CMFieldValues.map((Map) i.next(), "attributeTypes");
				if (types != null) {
					names.addAll(types.keySet());
				}
			}
			if (!names.isEmpty()) {
				List attributeNames = new ArrayList(names);
				attributeNames.add("id");
				for (Iterator i = contentAccessor().mgetWhere(where, attributeNames).iterator(); i.hasNext();) {
					Map values = (Map) i.next();
					valuesById.put(values.get("id"), values);
				}
			}
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.CONTENT, null);
		}
		for (Iterator i = contents.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			fields.put(ATTRIBUTE_VALUES, valuesById.get(fields.get("id")));
			CMContentHandle handle = getContentHandle((String) fields.get("id"));
			handle.setContent(new CMDetailedContent(this, handle, fields));
		}
	}

	private static java.util.Date toDate(Object value) throws OifException {
		XMLAPICalendar calendar = value instanceof String && ((String) value).length() > 0
				? toCalendar(value) : null;
		return calendar == null ? null : calendar.getDate();
	}

	/**
	 * Turns the failure of a request that changes an object into an exception: a refusal (code
	 * 20000) is passed on wrapped, with the CM's message; anything else as for a read.
	 */
	static OifException translateChange(XMLAPIException e, String id) {
		if (e instanceof XMLAPIServerAnswerException && ((XMLAPIServerAnswerException) e).getErrorCode()
				== com.belbelio.cm.htmlgui.CMErrorCodes.ERROR_PERMISSION_PERMISSION_DENIED) {
			return new com.belbelio.libs.oif.WrappedXMLAPIException(e);
		}
		return OifErrors.translate(e, OifErrors.OBJECT, id);
	}

	/**
	 * Turns the wire text of a date inside a list or map into a calendar.
	 */
	static XMLAPICalendar toCalendar(Object value) throws OifException {
		try {
			return new XMLAPICalendar((String) value);
		} catch (XMLAPIException e) {
			throw new com.belbelio.libs.oif.WrappedXMLAPIException(e);
		}
	}

	private static List concat(List first, String[] second) {
		List list = new ArrayList(first);
		list.addAll(Arrays.asList(second));
		return Collections.unmodifiableList(list);
	}
}
