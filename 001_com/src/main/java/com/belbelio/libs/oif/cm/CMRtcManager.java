package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMAttributeGroupAccessor;
import com.belbelio.libs.jif.cm.CMChannelAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.jif.cm.CMWorkflowAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The runtime configuration of the CM as the object model sees it: object classes, attributes
 * and workflows, by name, and the table of MIME types. Hands out one handle per name and keeps
 * the definitions it fetched until they are forgotten. Titles are read in the installed
 * languages.
 */
public class CMRtcManager {

	private static final String LOCALIZER_BASE_NAME = "com.belbelio.cm.htmlgui.browse.localizer";

	/** The attribute of the body; its type and editors depend on the object class. */
	private static final String BLOB = "blob";

	/** The type of the built-in attributes that are no content attributes (the object name). */
	private static final Map BUILT_IN_TYPES = new HashMap();

	static {
		BUILT_IN_TYPES.put("name", "string");
		BUILT_IN_TYPES.put("title", "string");
		BUILT_IN_TYPES.put("contentType", "string");
		BUILT_IN_TYPES.put("validFrom", "date");
		BUILT_IN_TYPES.put("validUntil", "date");
		BUILT_IN_TYPES.put("channels", "multienum");
		BUILT_IN_TYPES.put(BLOB, "html");
		BUILT_IN_TYPES.put("textLinks", "linklist");
	}

	private final XMLAPIConfig _config;
	private XMLAPIClient _client;
	private List _installedLocales = Collections.EMPTY_LIST;
	private final Map _objClassHandles = new HashMap();
	private final Map _attributeHandles = new HashMap();
	private final Map _workflowHandles = new HashMap();
	private final Map _objClasses = new HashMap();
	private final Map _attributes = new HashMap();
	private final Map _workflows = new HashMap();
	private Map _mimeTypes;

	/**
	 * Creates the manager.
	 *
	 * @param config the XML API configuration
	 * @param client the client its requests are made with
	 */
	public CMRtcManager(XMLAPIConfig config, XMLAPIClient client) {
		_config = config;
		_client = client;
	}

	/**
	 * Sets the locales installed on the CM (Locale objects); titles are read in their languages.
	 * Forgets the definitions read so far.
	 */
	public synchronized void setInstalledLocales(List locales) {
		_installedLocales = new ArrayList(locales);
		forget();
	}

	/**
	 * Returns the handle of the object class with the given name, without asking the CM.
	 */
	public synchronized CMObjClassHandle getObjClassHandle(String name) {
		CMObjClassHandle handle = (CMObjClassHandle) _objClassHandles.get(name);
		if (handle == null) {
			handle = new CMObjClassHandle(this, name);
			_objClassHandles.put(name, handle);
		}
		return handle;
	}

	/**
	 * Returns the handle of the attribute with the given name, without asking the CM.
	 */
	public synchronized CMAttributeHandle getAttributeHandle(String name) {
		CMAttributeHandle handle = (CMAttributeHandle) _attributeHandles.get(name);
		if (handle == null) {
			handle = new CMAttributeHandle(this, name);
			_attributeHandles.put(name, handle);
		}
		return handle;
	}

	/**
	 * Returns the handle of the workflow with the given name, without asking the CM.
	 */
	public synchronized CMWorkflowHandle getWorkflowHandle(String name) {
		CMWorkflowHandle handle = (CMWorkflowHandle) _workflowHandles.get(name);
		if (handle == null) {
			handle = new CMWorkflowHandle(this, name);
			_workflowHandles.put(name, handle);
		}
		return handle;
	}

	/**
	 * Returns the object class with the given name.
	 *
	 * @throws ObjClassDoesNotExistException if there is no such class
	 */
	public synchronized CMObjClass fetchObjClass(String name) throws OifException {
		CMObjClass objClass = (CMObjClass) _objClasses.get(name);
		if (objClass == null) {
			List keys = withTitles(new String[] {"name", "objType", "attributes", "mandatoryAttributes",
				"validContentTypes", "availableBlobEditors", "bodyTemplateName"}, "title");
			Map fields;
			try {
				fields = new CMObjClassAccessor(_config, _client).mget(name, keys);
			} catch (XMLAPIException e) {
				throw OifErrors.translate(e, OifErrors.OBJ_CLASS, name);
			}
			objClass = new CMObjClass(this, fields, localized(fields, "title", name));
			_objClasses.put(name, objClass);
		}
		return objClass;
	}

	/**
	 * Returns the attribute groups of an object class, in their order (CMAttributeGroup).
	 */
	List fetchAttributeGroups(String objClass) throws OifException {
		Map where = new HashMap();
		where.put("objClass", objClass);
		List records;
		try {
			records = new CMAttributeGroupAccessor(_config, _client).mgetWhere(where, withTitles(
					new String[] {"identifier", "name", "attributes", "isDefaultGroup", "index"}, "title"));
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.OBJ_CLASS, objClass);
		}
		records = new ArrayList(records);
		Collections.sort(records, new Comparator() {
			public int compare(Object a, Object b) {
				return (int) (CMFieldValues.number((Map) a, "index", 0)
						- CMFieldValues.number((Map) b, "index", 0));
			}
		});
		List groups = new ArrayList(records.size());
		for (Iterator i = records.iterator(); i.hasNext();) {
			Map fields = (Map) i.next();
			String name = CMFieldValues.string(fields, "name");
			groups.add(new CMAttributeGroup(CMFieldValues.string(fields, "identifier"), name,
					localized(fields, "title", name), getAttributeHandles(CMFieldValues.list(fields, "attributes")),
					CMFieldValues.bool(fields, "isDefaultGroup")));
		}
		return groups;
	}

	/**
	 * Returns the attribute with the given name as it is defined for all object classes. Besides
	 * the attributes of the CM there are the attributes every object has: name, title,
	 * contentType, validFrom, validUntil, channels and blob (the body).
	 *
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public synchronized CMAttribute fetchAttribute(String name) throws OifException {
		CMAttribute attribute = (CMAttribute) _attributes.get(name);
		if (attribute == null) {
			attribute = BUILT_IN_TYPES.containsKey(name) ? createBuiltInAttribute(name, null)
					: loadAttribute(name);
			_attributes.put(name, attribute);
		}
		return attribute;
	}

	/**
	 * Returns the attribute with the given name as seen from an object class: the body takes its
	 * type from the class's object type and its editors from the class.
	 *
	 * @param objClass the class, or null for the general definition
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public CMAttribute fetchAttribute(String name, CMObjClass objClass) throws OifException {
		if (objClass != null && BLOB.equals(name)) {
			return createBuiltInAttribute(name, objClass);
		}
		return fetchAttribute(name);
	}

	/**
	 * Returns the attribute with the given name, for its name, type and titles.
	 *
	 * @throws AttributeDoesNotExistException if there is no such attribute
	 */
	public CMAttribute fetchMiniAttribute(String name) throws OifException {
		return fetchAttribute(name);
	}

	/**
	 * Returns the attributes that the full-text search of the CM indexes ({@link CMAttribute}).
	 */
	public List fetchFullTextSearchableAttributes() throws OifException {
		List names;
		try {
			names = new CMAttributeAccessor(_config, _client).getWhere(
					Collections.singletonMap("isSearchableInTE", Boolean.TRUE), "name");
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
		List attributes = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			attributes.add(fetchAttribute((String) i.next()));
		}
		return attributes;
	}

	/**
	 * Returns the handles of the workflows.
	 *
	 * @param filter a pattern the names must match (a part of the name, or a pattern with *), or
	 *        null for all workflows
	 */
	public Collection fetchWorkflowHandles(String filter) throws OifException {
		Map where = new HashMap();
		if (filter != null) {
			where.put("nameLike", filter);
		}
		List names;
		try {
			names = new CMWorkflowAccessor(_config, _client).getWhere(where, "name");
		} catch (XMLAPIException e) {
			throw new WrappedXMLAPIException(e);
		}
		List handles = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			handles.add(getWorkflowHandle((String) i.next()));
		}
		return handles;
	}

	/**
	 * Returns the workflow with the given name.
	 *
	 * @throws WorkflowDoesNotExistException if there is no such workflow
	 */
	synchronized CMWorkflow fetchWorkflow(String name) throws OifException {
		CMWorkflow workflow = (CMWorkflow) _workflows.get(name);
		if (workflow == null) {
			Map fields;
			try {
				fields = new CMWorkflowAccessor(_config, _client).mget(name,
						withTitles(new String[] {"name"}, "title"));
			} catch (XMLAPIException e) {
				throw OifErrors.translate(e, OifErrors.WORKFLOW, name);
			}
			workflow = new CMWorkflow(name, localized(fields, "title", null), localized(fields, "title", name));
			_workflows.put(name, workflow);
		}
		return workflow;
	}

	/**
	 * Returns the MIME types of the CM: file extension to MIME type.
	 */
	public synchronized Map fetchMimeTypeMap() throws OifException {
		if (_mimeTypes == null) {
			try {
				_mimeTypes = new SystemConfigAccessor(_config, _client).getElements("content.mimeTypes")
						.getMap();
			} catch (XMLAPIException e) {
				throw new WrappedXMLAPIException(e);
			} catch (ConfigException e) {
				throw new OifException(e.getMessage(), e);
			}
		}
		return _mimeTypes;
	}

	/**
	 * Returns the spec of an edit field or editor of the given type with its default settings,
	 * or null for an unknown type. Editors of the body may be named with or without the suffix
	 * <code>Editor</code>, e.g. <code>htmlEditor</code>.
	 *
	 * @param type e.g. <code>textfield</code>, <code>popup</code> or <code>internalEditor</code>
	 */
	public static CMEditFieldSpec createEditFieldSpec(String type) {
		return createEditFieldSpec(type, Collections.EMPTY_MAP);
	}

	/**
	 * Returns the spec of an edit field or editor of the given type with the given settings
	 * (<code>length</code>, <code>maxlength</code>, <code>rows</code>, <code>nilAllowed</code>;
	 * an absent setting is -1 or false), or null for an unknown type.
	 */
	static CMEditFieldSpec createEditFieldSpec(String type, Map settings) {
		if (type == null) {
			return null;
		}
		String name = type.endsWith("Editor") ? type.substring(0, type.length() - "Editor".length()) : type;
		int length = (int) CMFieldValues.number(settings, "length", -1);
		int rows = (int) CMFieldValues.number(settings, "rows", -1);
		boolean nilAllowed = CMFieldValues.bool(settings, "nilAllowed");
		if (name.equals("textfield")) {
			return new CMTextFieldSpec(length, (int) CMFieldValues.number(settings, "maxlength", -1));
		} else if (name.equals("passwordfield")) {
			return new CMPasswordFieldSpec(length, (int) CMFieldValues.number(settings, "maxlength", -1));
		} else if (name.equals("textarea")) {
			return new CMTextAreaSpec(rows, length, true);
		} else if (name.equals("hidden")) {
			return new CMHiddenFieldSpec();
		} else if (name.equals("popup")) {
			return new CMSelectFieldSpec(nilAllowed);
		} else if (name.equals("radio")) {
			return new CMRadiobuttonsSpec(nilAllowed);
		} else if (name.equals("multiselect")) {
			return new CMMultiSelectFieldSpec(rows, nilAllowed);
		} else if (name.equals("checkbox")) {
			return new CMCheckboxesSpec(nilAllowed);
		} else if (name.equals("html")) {
			return new CMHtmlEditorSpec();
		} else if (name.equals("msie")) {
			return new CMMsieEditorSpec();
		} else if (name.equals("internal")) {
			return new CMInternalEditorSpec(rows, length, true);
		} else if (name.equals("external")) {
			return new CMExternalEditorSpec();
		}
		return null;
	}

	/**
	 * Forgets all definitions read so far.
	 */
	public synchronized void forget() {
		_objClasses.clear();
		_attributes.clear();
		_workflows.clear();
		_mimeTypes = null;
	}

	/**
	 * Forgets the definition of an attribute, and the object classes, which may use it.
	 */
	public synchronized void forgetAttribute(String name) {
		_attributes.remove(name);
		_objClasses.clear();
	}

	/**
	 * Forgets the definition of a workflow.
	 */
	public synchronized void forgetWorkflow(String name) {
		_workflows.remove(name);
	}

	/**
	 * Returns the XML API configuration.
	 */
	XMLAPIConfig getConfig() {
		return _config;
	}

	/**
	 * Returns the client.
	 */
	XMLAPIClient getClient() {
		return _client;
	}

	/**
	 * Returns the handles of the attributes with the given names, in their order.
	 */
	List getAttributeHandles(Collection names) {
		List handles = new ArrayList(names.size());
		for (Iterator i = names.iterator(); i.hasNext();) {
			handles.add(getAttributeHandle((String) i.next()));
		}
		return handles;
	}

	private CMAttribute loadAttribute(String name) throws OifException {
		List keys = withTitles(new String[] {"name", "type", "editFieldSpec", "values"}, "title");
		keys.addAll(withTitles(new String[0], "helpText"));
		Map fields;
		try {
			fields = new CMAttributeAccessor(_config, _client).mget(name, keys);
		} catch (XMLAPIException e) {
			throw OifErrors.translate(e, OifErrors.ATTRIBUTE, name);
		}
		String type = CMFieldValues.string(fields, "type");
		List specs = new ArrayList(1);
		Map editField = CMFieldValues.map(fields, "editFieldSpec");
		CMEditFieldSpec spec = editField == null ? null
				: createEditFieldSpec(CMFieldValues.string(editField, "type"), editField);
		if (spec != null) {
			specs.add(spec);
		}
		LocalizedString title = localized(fields, "title", null);
		LocalizedString displayTitle = localized(fields, "title", name);
		LocalizedString helpText = localized(fields, "helpText", null);
		if ("enum".equals(type) || "multienum".equals(type)) {
			return new CMEnumAttribute(name, type, title, displayTitle, helpText, specs,
					CMFieldValues.list(fields, "values"), null);
		} else if ("linklist".equals(type)) {
			return new CMLinkListAttribute(name, title, displayTitle, helpText, specs);
		}
		return new CMAttribute(name, type, title, displayTitle, helpText, specs, !"signature".equals(type));
	}

	/**
	 * Creates an attribute every object has; the body as seen from the given class, if any.
	 */
	private CMAttribute createBuiltInAttribute(String name, CMObjClass objClass) throws OifException {
		String type = (String) BUILT_IN_TYPES.get(name);
		LocalizedString title = BLOB.equals(name) ? CMAttributeFactory.BODY_TITLE
				: new LocalizedMessage("object_" + name, LOCALIZER_BASE_NAME);
		List specs = new ArrayList(1);
		if (BLOB.equals(name) && objClass != null) {
			CMObjectType objType = objClass.getType();
			if (objType == CMObjectType.IMAGE || objType == CMObjectType.GENERIC) {
				type = objType.getName();
			}
			specs.addAll(objClass.getBodyEditors());
		} else if ("string".equals(type)) {
			specs.add(createEditFieldSpec("textfield"));
		} else if ("multienum".equals(type)) {
			List[] channels;
			try {
				channels = new CMChannelAccessor(_config, _client).fetchAllChannels();
			} catch (XMLAPIException e) {
				throw new WrappedXMLAPIException(e);
			}
			List titles = new ArrayList(channels[1].size());
			for (int i = 0; i < channels[0].size(); i++) {
				String channelTitle = (String) channels[1].get(i);
				titles.add(new LocalizedText(channelTitle == null || channelTitle.length() == 0
						? (String) channels[0].get(i) : channelTitle));
			}
			specs.add(createEditFieldSpec("multiselect"));
			return new CMEnumAttribute(name, type, title, title, null, specs, channels[0], titles);
		}
		return new CMAttribute(name, type, title, title, null, specs, true);
	}

	/**
	 * Returns the keys plus the given title key and its variants for the installed languages
	 * (<code>title.de</code>, ...).
	 */
	private List withTitles(String[] keys, String titleKey) {
		List result = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			result.add(keys[i]);
		}
		result.add(titleKey);
		for (Iterator i = _installedLocales.iterator(); i.hasNext();) {
			result.add(titleKey + "." + ((Locale) i.next()).getLanguage());
		}
		return result;
	}

	/**
	 * Makes a text of a title field and its language variants; the plain field, or else the
	 * fallback, is the text for the other languages.
	 */
	LocalizedText localized(Map fields, String titleKey, String fallback) {
		String plain = CMFieldValues.string(fields, titleKey);
		LocalizedText text = new LocalizedText(plain == null ? fallback : plain);
		for (Iterator i = _installedLocales.iterator(); i.hasNext();) {
			Locale locale = (Locale) i.next();
			String title = CMFieldValues.string(fields, titleKey + "." + locale.getLanguage());
			if (title != null) {
				text.set(locale, title);
			}
		}
		return text;
	}
}
