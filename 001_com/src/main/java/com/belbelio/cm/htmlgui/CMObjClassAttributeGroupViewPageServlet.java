/*
 * Shows one attribute group of an object class as a page with a reorderable list of its
 * attributes. getValues loads the group through CMAttributeGroupAccessor, keeps the raw attribute
 * names in attributeList, and adds one property map per attribute under attributesData;
 * CMObjClassAttributeListView turns those maps into row views registered as listView. Row views
 * call back into the move-URL methods, which clamp target indexes against attributeList, so
 * getValues must have run in the same request before rows render. A move link returns as the
 * actionMove action, which reorders the attribute on the server and then rebuilds the default
 * page.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMAttributeGroupAccessor;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ecs.html.Form;

public abstract class CMObjClassAttributeGroupViewPageServlet extends
		CMRTCViewPage {
	private static Log _log = LogFactory
			.getLog(CMObjClassAttributeGroupViewPageServlet.class);
	protected static final String PAGE_ATTRIBUTE_GROUP_LIST = "CMObjClassAttributeGroupListPage.jsp";

	protected static final String PAGE_ATTRIBUTE_GROUP_DELETE = "CMObjClassAttributeGroupDeletePage.jsp";

	protected static final String PAGE_ATTRIBUTE_GROUP_EDIT = "CMObjClassAttributeGroupEditPage.jsp";

	protected static final String PAGE_ACTION_MOVE = "actionMove";

	protected static final String VIEW_LIST = "listView";

	protected static final String LCL_HEADER_TITLE_ATTRIBUTE_GROUP_VIEW = "header_title_attribute_group_view";

	protected static final String LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_VIEW = "header_subtitle_attribute_group_view";

	protected static final String KEY_BUTTON_BACK_TO_ATTRIBUTE_GROUP_LIST = "buttonBackToObjClassAttributeGroupList";

	protected static final String LCL_BUTTON_BACK_TO_ATTRIBUTE_GROUP_LIST = "button_back_to_attribute_group_list";

	/**
	 * Attribute names of the group in server order. getValues sets it, initInstanceVariables
	 * clears it, and the move-down and move-bottom URL builders read its size to find the last
	 * index.
	 */
	private List attributeList;

	protected static final String KEY_ATTRIBUTES_DATA = "attributesData";

	protected static final String KEY_ATTR_GROUP_NAME = "attrGroupName";

	/**
	 * Properties requested for each non-internal attribute in fetchAttributesProperties, so every
	 * fetched row map carries name, title and type.
	 */
	private static final List attributePropertyNames;
	static {
		List _attributePropertyNames = new ArrayList(3);
		_attributePropertyNames.add("name");
		_attributePropertyNames.add("displayTitle");
		_attributePropertyNames.add("type");
		attributePropertyNames = Collections.unmodifiableList(_attributePropertyNames);
	}

	/**
	 * Returned by getFetchKeys; the attributes entry matters because getValues derives
	 * attributeList and the row data from it.
	 */
	private static final List fetchKeys;
	static {
		List _keys = new ArrayList(5);
		_keys.add("name");
		_keys.add("displayTitle");
		_keys.add("title");
		_keys.add("isDefaultGroup");
		_keys.add("attributes");
		fetchKeys = Collections.unmodifiableList(_keys);
	}

	protected void initSubViews() {
		initListView();
		initializeAll();
	}

	/**
	 * Clears the cached names so a stale list is never used for move bounds before getValues runs
	 * again.
	 */
	protected void initInstanceVariables() throws FatalErrorException {
		attributeList = null;
		super.initInstanceVariables();
	}

	protected void initListView() {
		try {
			// Must run first because getListView reads the attribute rows from dataSource.
			initDataSources();

			View listView = getListView();
			if (listView != null) {
				registerSubView(listView, VIEW_LIST);
			}
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		} catch (FatalErrorException exception) {
			throw new RuntimeException(exception.toString());
		}
	}

	protected ListView getListView() {
		ListView view = new CMObjClassAttributeListView(this);

		// setList iterates the list, so dataSource must already hold attributesData.
		view.setList((List) dataSource.get(KEY_ATTRIBUTES_DATA));
		return view;
	}

	protected List getAttributePropertyNames() {
		return attributePropertyNames;
	}

	protected Map getValues(List keys) throws FatalErrorException {
		CMSystemInfo systemInfo = getSystemInfo();
		CMAttributeGroupAccessor accessor = new CMAttributeGroupAccessor(
				systemInfo.getXmlapiConfig(), systemInfo.getClient());

		try {
			// One server call returns every requested key for the group identified by getObjectId.
			Map accessorResult = accessor.mget(getObjectId(), keys);
			// The raw names are kept for index bounds and expanded into row maps under
			// attributesData before the attributes entry is localized below.
			attributeList = (List) accessorResult.get("attributes");
			accessorResult.put(KEY_ATTRIBUTES_DATA,
					fetchAttributesProperties(attributeList));

			Iterator it = accessorResult.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object value = accessorResult.get(key);

				// Only the attributes entry is replaced, with its localized list; the unlocalized
				// names stay in attributeList.
				if (key.equals("attributes")) {
					accessorResult.put(key, getLocalizedList((List) value));
				}
			}

			return accessorResult;
		} catch (LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}

	protected List getFetchKeys() {
		return fetchKeys;
	}

	protected void actionDefaultPage() throws RedirectException,
			FatalErrorException, StartMicrotranException {
		// initSubViews registers a list view from the current dataSource first; after the
		// superclass action a second list view is built from attributesData and registered under
		// the same name listView.
		initSubViews();
		super.actionDefaultPage();
		List list = (List) dataSource.get(KEY_ATTRIBUTES_DATA);
		ListView view = new CMObjClassAttributeListView(this);
		view.setList(list);
		try {
			registerSubView(view, VIEW_LIST);
		} catch (NameAlreadyUsedException e) {
			// A clash on that name is only logged at warn level and the page still renders.
			_log.warn(e.toString());
		}
	}

	protected String getEditPageName() {
		return PAGE_ATTRIBUTE_GROUP_EDIT;
	}

	protected String getDeletePageName() {
		return PAGE_ATTRIBUTE_GROUP_DELETE;
	}

	protected String getListPageName() {
		return PAGE_ATTRIBUTE_GROUP_LIST;
	}

	protected void actionSubmitButton() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		// The back button ends the request with a redirect; every other button goes to the
		// superclass handler.
		if (isButtonPressed(KEY_BUTTON_BACK_TO_ATTRIBUTE_GROUP_LIST)) {
			actionBackToObjClassAttributeGroupList();
		} else {
			super.actionSubmitButton();
		}
	}

	protected void actionBackToObjClassAttributeGroupList()
			throws RedirectException {
		HTTPURL listPageURL = getListPageURL();
		// The redirect is signalled by throwing, so nothing after this call runs.
		throw new RedirectException(listPageURL);
	}

	protected Object get(String key) {
		if (key.equals("selectedLocalNavigationTabView")) {
			return "viewTabObjClassList";
		} else if (key.equals("headerTitle")) {
			return getLocalizedString(LCL_HEADER_TITLE_ATTRIBUTE_GROUP_VIEW);
		} else if (key.equals("headerSubtitle")) {
			// The object class is taken from the group's object id; its display title and the
			// group's displayTitle fill the two placeholders of the subtitle text.
			String objClassName = CMAttributeGroupAccessor
					.extractObjClassName(getObjectId());

			return getLocalizedString(LCL_HEADER_SUBTITLE_ATTRIBUTE_GROUP_VIEW,
					new String[] { getDisplayValue("displayTitle"),
							getDisplayValueForObject(getObjClassDisplayTitle(objClassName)) });
		} else {
			return super.get(key);
		}
	}

	protected HTTPURL getListPageURL() {
		HTTPURL url = super.getListPageURL();
		String objClassName = CMAttributeGroupAccessor
				.extractObjClassName(getObjectId());
		// Adds objClass so the list page opens on the same object class as this group.
		url.setValueForParameter("objClass", objClassName);
		return url;
	}

	protected Map newObjectData() {
		String objClassName = CMAttributeGroupAccessor
				.extractObjClassName(getObjectId());
		Map map = super.newObjectData();
		// New objects start with objClass taken from the current group's id.
		map.put("objClass", objClassName);
		return map;
	}

	protected boolean getIsDefaultAttributeGroup() {
		Boolean isDefaultGroup = (Boolean) get("isDefaultGroup");
		// A missing isDefaultGroup value counts as not default.
		if (isDefaultGroup == null) {
			return false;
		} else {
			return isDefaultGroup.booleanValue();
		}
	}

	protected void addButtonsToForm(Form form) {
		// The default group gets only the new and edit buttons from the superclass, other groups
		// get the full set, and the back button is appended in both cases.
		if (getIsDefaultAttributeGroup()) {
			super.addNewEditButtonsToForm(form);
		} else {
			super.addButtonsToForm(form);
		}
		form.addElement(getBackToObjClassAttributeGroupListButtonAsHTML());
	}

	protected String getBackToObjClassAttributeGroupListButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_BACK_TO_ATTRIBUTE_GROUP_LIST,
				getLocalizedString(LCL_BUTTON_BACK_TO_ATTRIBUTE_GROUP_LIST));
	}

	protected String getObjClassDisplayTitle(String objClassName) {
		CMSystemInfo systemInfo = getSystemInfo();
		CMObjClassAccessor accessor = new CMObjClassAccessor(systemInfo.getXmlapiConfig(), systemInfo
				.getClient());
		String objClassDisplayTitle;
		try {
			objClassDisplayTitle = (String) accessor.get(objClassName,
					"displayTitle");
		} catch (LocalizableException exception) {
			// A failed lookup is treated like an empty title, so both fall back to the objClass
			// request parameter, which may itself be null.
			objClassDisplayTitle = "";
		}
		if (objClassDisplayTitle != null && objClassDisplayTitle.length() > 0) {
			return objClassDisplayTitle;
		} else {
			return (String) getParameter("objClass");
		}
	}

	public String getURLStringForActionMoveUp(String attrName, int index) {

		// The target is index minus one, clamped at 0: index 2 targets 1, and index 0 stays at 0.
		if (index > 0) {
			return getURLStringForActionMove(attrName, index - 1);
		} else {
			return getURLStringForActionMove(attrName, 0);
		}
	}

	public String getURLStringForActionMoveDown(String attrName, int index) {

		// With 4 names bottom is 3, so index 1 targets 2 and index 3 stays at 3.
		int bottom = attributeList.size() - 1;

		if (index < bottom) {
			return getURLStringForActionMove(attrName, index + 1);
		} else {
			return getURLStringForActionMove(attrName, bottom);
		}
	}

	public String getURLStringForActionMoveBottom(String attrName) {
		// For an empty group bottom is -1.
		int bottom = attributeList.size() - 1;

		return getURLStringForActionMove(attrName, bottom);

	}

	public String getURLStringForActionMoveTop(String attrName) {
		return getURLStringForActionMove(attrName, 0);
	}

	/**
	 * Builds the link that dispatchAction routes to actionMove; the index it carries is an
	 * absolute target position, not a step.
	 */
	private String getURLStringForActionMove(String attrName, int index) {
		String objClassName = (String) getParameter("objClass");
		HTTPURL url = getURL(PAGE_ACTION_MOVE);

		// The group-name parameter is always baseGroup; actionMove reads only name, index and
		// objectId.
		String attrGroupName = "baseGroup";
		url.setValueForParameter("objectId", getObjectId());
		url.setValueForParameter(KEY_ATTR_GROUP_NAME, attrGroupName);
		url.setValueForParameter("name", attrName);
		url.setValueForParameter("objClass", objClassName);
		url.setValueForParameter("index", String.valueOf(index));

		return url.toURLString(_response);
	}

	protected void dispatchAction(String action) throws FatalErrorException,
			RedirectException, StartMicrotranException {
		if (action.equals(PAGE_ACTION_MOVE)) {
			actionMove();
		} else {
			super.dispatchAction(action);
		}
	}

	public void actionMove() throws RedirectException, FatalErrorException,
			StartMicrotranException {
		// The parameters come from the link built by getURLStringForActionMove; index is passed to
		// the accessor as a string.
		String attrName = (String) getParameter("name");

		String index = (String) getParameter("index");
		String attrGroupIdentifier = (String) getParameter("objectId");

		CMSystemInfo systemInfo = getSystemInfo();
		CMAttributeGroupAccessor accessor = new CMAttributeGroupAccessor(
				systemInfo.getXmlapiConfig(), systemInfo.getClient());
		try {
			accessor.moveAttribute(attrGroupIdentifier, attrName, index);
		} catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}
		// Rebuilds the default page so the list shows the new order without a redirect.
		actionDefaultPage();
	}

	private List fetchAttributesProperties(List attributeIds)
			throws FatalErrorException {

		CMSystemInfo systemInfo = getSystemInfo();
		CMAttributeAccessor accessor = new CMAttributeAccessor(systemInfo.getXmlapiConfig(), systemInfo
				.getClient());

		// Internal content attributes are described locally; only the remaining names need a
		// server query.
		List internalAttributes = CMContentAccessor
				.getInternalContentAttributes();
		List internalAttributesInGroup = new LinkedList();
		List externalAttributesInGroup = new LinkedList();
		List resultList = new LinkedList();

		// Row maps keyed by attribute name, filled from both sources and then read back in input
		// order.
		Map resultMap = new HashMap(attributeIds.size(), (float) 1.0);
		Iterator iterator = attributeIds.iterator();
		while (iterator.hasNext()) {
			String attrName = (String) iterator.next();
			if (internalAttributes.contains(attrName)) {
				internalAttributesInGroup.add(attrName);
			} else {
				externalAttributesInGroup.add(attrName);
			}
		}

		iterator = internalAttributesInGroup.iterator();
		while (iterator.hasNext()) {

			String attrName = (String) iterator.next();

			// Internal attributes use their own name as the localization key for the title.
			Map attrMap = new HashMap(3, (float) 1.0);
			String type = CMContentAccessor
					.getTypeForInternalContentAttribute(attrName);
			attrMap.put("displayTitle", getLocalizedString(attrName));
			attrMap.put("type", type);
			attrMap.put("name", attrName);

			resultMap.put(attrName, attrMap);
		}

		// No query is sent when every attribute in the group is internal.
		if (!externalAttributesInGroup.isEmpty()) {

			try {

				// One name condition per attribute, all sent in a single mgetWhere call.
				List whereCases = new LinkedList();
				for (Iterator i = externalAttributesInGroup.iterator(); i
						.hasNext();) {
					Map condition = new HashMap(1, (float) 1.0);
					condition.put("name", i.next());
					whereCases.add(condition);
				}

				List list = accessor
						.mgetWhere(whereCases, getAttributePropertyNames());

				for (Iterator i = list.iterator(); i.hasNext();) {
					Map data = (Map) i.next();
					resultMap.put(data.get("name"), data);
				}
			} catch (LocalizableException exception) {
				throw new FatalErrorException(exception);
			}

		}

		// The output keeps the group's attribute order; a name with no matching row yields a null
		// entry, which setList skips because it is not a Map.
		for (Iterator i = attributeIds.iterator(); i.hasNext();) {
			String attribute = (String) i.next();
			resultList.add(resultMap.get(attribute));
		}

		try {
			checkServerAnswerExceptions(resultList);
		} catch (LocalizableException e) {
			throw new FatalErrorException(e);
		}
		return resultList;
	}

	/**
	 * Throws the first element that is an XMLAPIServerAnswerException; all other elements,
	 * including nulls, pass.
	 */
	private static void checkServerAnswerExceptions(List l)
			throws LocalizableException {

		ListIterator i = l.listIterator();

		while (i.hasNext()) {
			Object item = i.next();

			if (item instanceof XMLAPIServerAnswerException) {
				throw ((LocalizableException) item);
			}
		}
	}

	public String getLocalizedString(String key) {
		// Every localization method here goes through the page's localizer with this page as
		// context.
		return getLocalizer().getLocalizedString(key, this);
	}

	/**
	 * Returns all strings inside objects array in the language of current
	 * session.
	 * <p>
	 * Returns all strings inside objects array in the language of current
	 * session.
	 * </p>
	 */
	public String getLocalizedString(String key, Object[] params) {
		return getLocalizer().getLocalizedString(key, params, this);
	}

	/**
	 * Translates all strings out of keyList in the language of the current
	 * session.
	 * <p>
	 * Translates all strings out of keyList in the language of the current
	 * session.
	 * </p>
	 */
	public List getLocalizedList(List keyList) {
		return getLocalizer().getLocalizedList(keyList, this);
	}

	/**
	 * Returns all strings in keyList in the language of the current session.
	 * <p>
	 * Returns all strings in keyList in the language of the current session..
	 * </p>
	 */
	public List getLocalizedList(List keyList, List paramsList) {
		return getLocalizer().getLocalizedList(keyList, paramsList, this);
	}

}
