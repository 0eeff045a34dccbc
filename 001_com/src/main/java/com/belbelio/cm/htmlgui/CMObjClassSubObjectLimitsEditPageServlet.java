/*
 * Edit page for the sub object classes allowed below an object class, with one multi-select field
 * for the class list and one text area field for a check value. Display titles of the listed
 * classes are fetched once, in the initial stage, into a title pool on the top-level view, and the
 * multi-select view reads its labels from that pool. The browse button saves the form, sets flags
 * in the microtran and opens the class selection sub page. When that page returns,
 * actionSelectObjClass appends the chosen class, adds its title to the pool and redirects back to
 * this page.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.views.BeamEditFieldView;
import com.belbelio.libs.htmlgui.views.TextAreaEditFieldView;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CMObjClassSubObjectLimitsEditPageServlet
		extends CMObjClassEditPageServlet {

	protected static final String PAGE_OBJ_CLASS_SELECT =
			"CMObjClassSelectPage.jsp";

	protected static final String PAGE_ACTION_SELECT_OBJ_CLASS =
			"actionSelectObjClass";

	private static final String KEY_SUB_OBJ_CLASS_TITLES = "subObjClassTitles";

	private static final String KEY_VALID_SUB_OBJ_CLASSES = "validSubObjClasses";

	private static final String KEY_VALID_SUB_OBJ_CLASS_CHECK = "validSubObjClassCheck";

	private final String LCL_OBJCLASS_SELECTED_CLASSES =
			"objclass_selected_classes";

	protected static final String LCL_HEADER_TITLE_OBJECT_CLASS_CONSTRAIN =
			"header_title_objclass_constrain";

	protected static final String LCL_HEADER_SUBTITLE_OBJECT_CLASS_CONSTRAIN =
			"header_subtitle_objclass_constrain";

	/**
	 * The subtitle is built from a localized pattern with the page's displayTitle value as its
	 * only parameter; any other key falls through to the superclass.
	 */
	protected Object get(String key) {
		if (key.equals("headerTitle"))
			return getLocalizedString(LCL_HEADER_TITLE_OBJECT_CLASS_CONSTRAIN);
		else if (key.equals("headerSubtitle"))
			return getLocalizedString(
					LCL_HEADER_SUBTITLE_OBJECT_CLASS_CONSTRAIN,
					new String[] {getDisplayValue("displayTitle")});
		else
			return super.get(key);
	}

	protected void initDataSourcesInInitialStage() throws FatalErrorException {
		// Fills the title pool that the multi-select view names through setTitlePoolKey, so labels
		// exist before the view renders.
		List objClasses = (List) get(KEY_VALID_SUB_OBJ_CLASSES);
		setToTopLevelView(KEY_SUB_OBJ_CLASS_TITLES,
				fetchSubObjClassTitles(objClasses));
	}

	/**
	 * A null or empty list returns a new empty HashMap without calling the accessor, so callers
	 * always get a map they can add to. A LocalizableException from the lookup is wrapped as
	 * FatalErrorException.
	 */
	private Map fetchSubObjClassTitles(List objClasses)
	throws FatalErrorException {
		CMSystemInfo systemInfo = getSystemInfo();
		CMObjClassAccessor accessor =
				new CMObjClassAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
		Map objClassTitles = null;
		if (objClasses != null && !objClasses.isEmpty()) {
			try {
				objClassTitles = accessor.getDisplayTitles(objClasses);
			} catch (LocalizableException exception) {
				throw new FatalErrorException(exception);
			}
		} else {
			objClassTitles = new HashMap();
		}
		return objClassTitles;
	}

	/**
	 * Looks up one class and merges its title into the existing pool with putAll. For example, a
	 * pool of two titles becomes three, and adding a class already in the pool only replaces its
	 * title.
	 */
	private void addSubObjClassTitle(String objClass)
	throws FatalErrorException {
		List objClassList = new Vector(); {
			objClassList.add(objClass);
		}
		Map objClassTitles = (Map) get(KEY_SUB_OBJ_CLASS_TITLES); {
			objClassTitles.putAll(fetchSubObjClassTitles(objClassList));
		}
		setToTopLevelView(KEY_SUB_OBJ_CLASS_TITLES, objClassTitles);
	}

	/**
	 * Keys other than the two edit field keys register nothing. A NameAlreadyUsedException from
	 * registerSubView is rethrown unchecked with only its text.
	 */
	protected void registerEditFieldViewForKey(String fieldKey) {
		BeamEditFieldView view;
		TextAreaEditFieldView textAreaView;
		try {
			if (fieldKey.equals(KEY_VALID_SUB_OBJ_CLASSES)) {
				view = new BeamEditFieldView(
						KEY_VALID_SUB_OBJ_CLASSES,
						KEY_VALID_SUB_OBJ_CLASSES,
						getLocalizedString(LCL_OBJCLASS_SELECTED_CLASSES),
						(List) getFromTopLevelView(fieldKey),
						"browseSelectMultiSelect");
				view.setTitlePoolKey(KEY_SUB_OBJ_CLASS_TITLES);
				registerSubView(view, fieldKey);
			} else if (fieldKey.equals(KEY_VALID_SUB_OBJ_CLASS_CHECK)) {
				textAreaView = getSystemInfo().
						createTextAreaEditFieldView(fieldKey);
				registerSubView(textAreaView, fieldKey);
			}
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}
	}

	/**
	 * initDataSources runs before any button is examined, and buttons are handled only on a
	 * publication request.
	 */
	protected void dispatchButtonsOfSubViews()
	throws FatalErrorException, RedirectException {
		List buttonNames = getAllSubmitButtonNames();
		Iterator iterator = buttonNames.iterator();

		initDataSources();

		// publication?
		if (isPublication()) {
			while (iterator.hasNext()) {
				String buttonName = (String) iterator.next();

				if (isButtonPressed(buttonName)) {
					try {
						if (buttonName.endsWith("button_browse"))
							actionBrowseObjClass();

						if (BeamEditFieldView.isMoveButton(buttonName))
							updateDataSourceFromRequest();
					} catch (NormalErrorException exception) {
						redirectToNormalError(exception);
					}

					// Thrown for any pressed button, even one that is neither browse nor move, so
					// only the first pressed button in the list is handled.
					throw new RedirectException(getURL());
				}
			}
		}
	}

	protected void dispatchAction(String action)
	throws FatalErrorException, RedirectException, StartMicrotranException {
		// actionSelectObjClass is the return action passed to the selection sub page by
		// actionBrowseObjClass.
		if (action.equals(PAGE_ACTION_SELECT_OBJ_CLASS))
			actionSelectObjClass();
		else
			super.dispatchAction(action);
	}

	/**
	 * Runs when the class selection sub page returns. A class already listed is not added again.
	 */
	protected void actionSelectObjClass()
	throws FatalErrorException, RedirectException {
		Map dataSource = getDataSource();
		Microtran microtran = getMicrotran();
		String selectedObjClass =
				(String) microtran.getAttribute("selectedObjectId");
		List objClasses = (List) dataSource.get(KEY_VALID_SUB_OBJ_CLASSES);
		// The list read back from the data source is changed in place, then put back under the
		// same key.
		if (!objClasses.contains(selectedObjClass)) {
			objClasses.add(selectedObjClass);
		}
		dataSource.put(KEY_VALID_SUB_OBJ_CLASSES, objClasses);
		// Removing the attribute keeps a later request from reading the same selection again.
		microtran.removeAttribute("selectedObjectId");

		dataSource.put(KEY_ALL_OBJ_CLASS_NAMES, selectedObjClass);
		// Only the new class is looked up, instead of fetching titles for the whole list again.
		addSubObjClassTitle(selectedObjClass);

		throw new RedirectException(getURL());
	}

	protected void actionBrowseObjClass() throws RedirectException {
		try {
			Microtran microtran = getMicrotran();

			// Saves the form values into the data source before leaving, so edits not yet stored
			// survive the round trip to the sub page.
			updateDataSourceFromRequest();
			// These flags ask the selection page for object classes only, not attributes or
			// workflows.
			microtran.setAttribute(CMSelectPage.KEY_WANTS_OBJ_CLASS_SELECTION,
					Boolean.TRUE);
			microtran.setAttribute(CMSelectPage.KEY_WANTS_ATTRIBUTE_SELECTION,
					Boolean.FALSE);
			microtran.setAttribute(CMSelectPage.KEY_WANTS_WORKFLOW_SELECTION,
					Boolean.FALSE);
			redirectToSubPage(PAGE_OBJ_CLASS_SELECT, null,
					PAGE_ACTION_SELECT_OBJ_CLASS, null);
		} catch (NormalErrorException exception) {
			redirectToNormalError(exception);
		}
	}

	/**
	 * The list class field comes first and the check text area second.
	 */
	protected List getEditFieldKeys() {
		List editFieldKeys = new Vector(); {
			editFieldKeys.add(KEY_VALID_SUB_OBJ_CLASSES);
            editFieldKeys.add(KEY_VALID_SUB_OBJ_CLASS_CHECK);
        }
		return editFieldKeys;
	}

	/**
	 * Each localization method passes this servlet to the localizer as its context.
	 */
	public String getLocalizedString(String key) {
		return getLocalizer().getLocalizedString(key, this);
	}

	public String getLocalizedString(String key, Object[] params) {
		return getLocalizer().getLocalizedString(key, params, this);
	}

	public List getLocalizedList(List keyList) {
		return getLocalizer().getLocalizedList(keyList, this);
	}

	public List getLocalizedList(List keyList, List paramsList) {
		return getLocalizer().getLocalizedList(keyList, paramsList, this);
	}
}
