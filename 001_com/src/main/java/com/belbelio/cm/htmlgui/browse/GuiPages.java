/*
 * Builds one shared page map when the class is initialized and hands it out to callers. The map
 * pairs each page-name string with the page class that serves it. The string constants are the
 * keys callers use for lookups and links. The static block resolves each class by its fully
 * qualified name through loadClass and adds it under its constant, so any caller of getInstance
 * sees the map already complete. If any page class cannot be found, initialization of this whole
 * class fails. getEncodedPageUrl lets callers build a link to a named page by passing their
 * request context straight to the page manager.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SimplePageMap;

import java.net.URI;
import java.util.Map;

public class GuiPages {
	/**
	 * Each value here is the exact key that the static block passes to the map together with its
	 * page class. Changing a value therefore changes the name that every lookup and every link
	 * built from that constant must use.
	 */
	public static final String ALERT_PAGE = "Alert";
	public static final String ABOUT_PAGE = "AboutNPS";
	public static final String ATTRIBUTE_EDIT_FRAME_PAGE = "EditAttributeFrame";
	public static final String ATTRIBUTE_EDIT_PAGE = "EditAttribute";
	public static final String BASIC_PREFERENCES_PAGE = "GeneralPreferences";
	/**
	 * Values need not match the class or the constant name. This one is registered against
	 * BrowsePage in the static block.
	 */
	public static final String BROWSE_PAGE           = "b";
	public static final String BROWSER_PAGE          = "Browser";
	public static final String CHANGE_PASSWORD_PAGE  = "ChangePassword";
	public static final String CHOOSE_EDITOR_PAGE = "ChooseEditor";
	public static final String COLOR_CHOOSER_PAGE    = "ColorChooser";
	public static final String COMMAND_PAGE = "Command";
	public static final String COMMENT_OBJECTS_PAGE = "CommentObjects";
	public static final String COMMON_JS_PAGE = "js";
	public static final String CONFIRMATION_PAGE = "Confirm";
	public static final String CONTENT_EDIT_FRAME_PAGE = "EditContentFrame";
	public static final String CONTENT_EDIT_PAGE = "EditContent";
	public static final String CONTENT_SORT_ORDER_EDIT_PAGE = "EditContentSortOrder";
	public static final String CONTENT_VERSIONS_VIEW_PAGE = "ViewContentVersions";
	public static final String CREATE_OBJECT_PAGE = "CreateObject";
	public static final String DATE_SELECT_PAGE      = "DateSelection";
	public static final String DEBUG_EXPORT_PAGE = "DebugExport";
	public static final String DELETE_PAGE = "Delete";
	public static final String DIALOG_FRAME_PAGE = "DialogFrame";
	public static final String EDIT_BOOKMARKS_PAGE = "EditBookmarks";
	public static final String EDITOR_PAGE = "Editor";
	public static final String EDITOR_PREFERENCES_PAGE = "ExternalEditorsPreferences";
	public static final String FINISH_TASKS_PAGE = "FinishTasks";
	public static final String FONT_CHOOSER_PAGE = "FontChooser";
	public static final String FIONA_ADAPTOR_PAGE = "FionaAdaptor";
	public static final String IFRAME_BOX_PAGE = "FrameBox";
	public static final String IMAGE_DIALOG_PAGE = "ImageDialog";
    /**
     * The constant names and the classes can differ in wording. IMPORT_FILE_PAGE and
     * IMPORT_FILE_QUESTION_PAGE are registered against UploadPage and UploadQuestionPage, so
     * callers must key on these values, not on the class names.
     */
    public static final String IMPORT_FILE_PAGE = "ImportFile";
    public static final String IMPORT_FILE_QUESTION_PAGE = "ImportFileQuestion";
    public static final String INSPECTOR_PAGE ="Inspector";
    public static final String FONTS_AND_COLORS_PREFERENCES_PAGE = "ColorsAndFontsPreferences";
	public static final String LINK_DIALOG_PAGE = "LinkDialog";
	public static final String LINK_EDIT_PAGE = "EditLink";
	public static final String LINK_LIST_PAGE = "EditLinkList";
	public static final String LINK_LIST_REORDER_PAGE = "ReorderLinkList";
	public static final String LINK_SOURCES_PAGE = "LinkSources";
	public static final String LISTVIEW_PAGE = "ListView";
	public static final String MENUBAR_JS_PAGE = "MenuBarScript";
	public static final String OBJCLASS_RESULT_PAGE = "ObjClassSelector";
	public static final String OBJECT_EDIT_PAGE = "EditObject";
	public static final String OBJECT_PERMISSIONS_EDIT_PAGE = "EditObjectPermissions";
	public static final String OBJECT_SELECT_PAGE    = "ObjectSelection";
	public static final String PEOPLE_RESULT_PAGE = "PeopleSelector";	
	public static final String PROTOCOL_VIEW_PAGE = "Protocol";
	public static final String REMINDER_EDIT_PAGE = "EditReminder";
	public static final String REMINDER_OVERVIEW_PAGE = "ReminderOverview";	
	public static final String QUESTION_PAGE         = "Question";
    public static final String SEARCH_PAGE = "Search";
    public static final String STATUS_PAGE = "Status";
    public static final String STYLE_SHEET_PAGE = "Stylesheet";
	public static final String TABLE_DIALOG_PAGE = "TableDialog";
	public static final String TASKS_OVERVIEW_PAGE = "TasksOverview";
	public static final String TOOLBAR_JS_PAGE = "ToolbarScript";
	public static final String UNREACHABLE_LINK_DESTINATIONS_PAGE = "UnreachableDestinations";
	public static final String VALUE_PAGE = "Values";
	public static final String VIEW_MODE_PAGE = "ViewMode";
	public static final String LAYOUT_PREFERENCES_PAGE = "LayoutPreferences";
	public static final String WIZARD_PAGE = "WizardEngine";
	public static final String WORKFLOW_ACTION_PAGE = "ChooseWorkflowAction";
	
    /**
     * This is a URI path, not a page name. The static block adds no entry under it, so it is not
     * one of the map's keys the way the constants above are.
     */
    public static final String START_PAGE_URI = "/NPS/Start";


    /**
     * The static block assigns this exactly once, and it is never reassigned. Because the
     * assignment and every add call happen during class initialization, a thread that reaches
     * getInstance only does so after the map is fully populated.
     */
    private static final SimplePageMap singleton;
	/**
	 * This is a compile-time constant like the others, so its position below the map field does
	 * not change when its value is available. The static block registers it with the rest.
	 */
	public static final String JS_CHECK_PAGE = "CheckJavaScript";

    // Lazily loaded page classes, cached on first lookup
    static Class alertPageClass;
    static Class aboutPageClass;
    static Class attributeEditDialogFrameClass;
    static Class attributeEditDialogClass;
    static Class basicPreferencesPageClass;
    static Class browsePageClass;
    static Class browserPageClass;
    static Class changePasswordPageClass;
    static Class chooseEditorPageClass;
    static Class colorChooserPageClass;
    static Class commentObjectsPageClass;
    static Class commandPageClass;
    static Class commonScriptPageClass;
    static Class confirmationPageClass;
    static Class contentEditDialogFrameClass;
    static Class contentEditDialogClass;
    static Class contentSortOrderEditPageClass;
    static Class objectPermissionsEditPageClass;
    static Class createObjectPageClass;
    static Class dateSelectPageClass;
    static Class debugExportPageClass;
    static Class deletePageClass;
    static Class msieDialogFrameClass;
	static Class editorPreferencesPageClass;
	static Class editBookmarksPageClass;
	static Class editorPageClass;
	static Class finishTasksPageClass;
	static Class fionaAdaptorPageClass;
	static Class fontChooserPageClass;
	static Class iframeBoxFramePageClass;
	static Class imageDialogPageClass;
    static Class uploadPageClass;
    static Class uploadQuestionPageClass;
    static Class inspectorPageClass;
	static Class javaScriptCheckPageClass;
    static Class fontsAndColorsPreferencesPageClass;
	static Class linkDialogPageClass;
	static Class linkEditPageClass;
	static Class linkListPageClass;
	static Class linkListReorderPageClass;
	static Class linkSourcesPageClass;
	static Class listViewPageClass;
	static Class scriptPageClass;
	static Class objectEditPageClass;
	static Class objectSelectPageClass;
	static Class objClassResultPageClass;
	static Class peopleResultPageClass;
	static Class protocolViewPageClass;
	static Class questionPageClass;
	static Class reminderEditPageClass;
	static Class reminderOverviewPageClass;
	static Class contentVersionsViewPageClass;
	static Class searchPageClass;
	static Class statusPageClass;
	static Class cmStyleSheetPageClass;
	static Class tableDialogPageClass;
	static Class tasksOverviewPageClass;
	static Class toolbarScriptPageClass;
	static Class unreachableLinkDestinationsPageClass;
	static Class valuePageClass;
	static Class viewModePreferencesPageClass;
	static Class layoutPreferencesPageClass;
	static Class wizardPageClass;
	static Class workflowActionPageClass;

	static {
	  singleton = new SimplePageMap();
      singleton.add(ALERT_PAGE, alertPageClass == null ? (alertPageClass =
		  	loadClass("com.belbelio.cm.htmlgui.browse.AlertPage")) : alertPageClass);
      singleton.add(ABOUT_PAGE, aboutPageClass == null ? (aboutPageClass =
		  	loadClass("com.belbelio.cm.htmlgui.browse.AboutPage")) : aboutPageClass);
      // The '$' marks the binary name of a nested class Frame inside AttributeEditDialog.
      // Class.forName needs this form, and a dot in its place would not resolve, so loadClass
      // would throw. The other nested entries below follow the same rule.
      singleton.add(ATTRIBUTE_EDIT_FRAME_PAGE, attributeEditDialogFrameClass == null
              ? (attributeEditDialogFrameClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.object.AttributeEditDialog$Frame"))
              : attributeEditDialogFrameClass);
      singleton.add(ATTRIBUTE_EDIT_PAGE, attributeEditDialogClass == null
              ? (attributeEditDialogClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.object.AttributeEditDialog"))
              : attributeEditDialogClass);
      singleton.add(BASIC_PREFERENCES_PAGE, basicPreferencesPageClass == null
              ? (basicPreferencesPageClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.component.preference.BasicPreferencesPage"))
              : basicPreferencesPageClass);
      singleton.add(BROWSE_PAGE, browsePageClass == null ? (browsePageClass =
		  	loadClass("com.belbelio.cm.htmlgui.browse.BrowsePage")) : browsePageClass);
      singleton.add(BROWSER_PAGE, browserPageClass == null ? (browserPageClass =
		  	loadClass("com.belbelio.cm.htmlgui.browse.browser.BrowserPage")) : browserPageClass);
      singleton.add(CHANGE_PASSWORD_PAGE, changePasswordPageClass == null
              ? (changePasswordPageClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.component.preference.ChangePasswordPage"))
              : changePasswordPageClass);
		// Unlike most entries, the assignment in the middle operand has no parentheses. Java still
		// parses it as the whole middle operand of the conditional, so the field is set and passed
		// to add just as in the parenthesized entries.
		singleton.add(CHOOSE_EDITOR_PAGE, chooseEditorPageClass == null
			? chooseEditorPageClass = loadClass("com.belbelio.cm.htmlgui.browse.object.ChooseEditorPage")
			: chooseEditorPageClass);
      singleton.add(COLOR_CHOOSER_PAGE, colorChooserPageClass == null ? (colorChooserPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.component.ColorChooserPage")) : colorChooserPageClass);
      singleton.add(COMMENT_OBJECTS_PAGE, commentObjectsPageClass == null ? (commentObjectsPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.object.CommentObjectsPage")) : commentObjectsPageClass);
      singleton.add(COMMAND_PAGE, commandPageClass == null ? (commandPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.CommandPage")) : commandPageClass);
      singleton.add(COMMON_JS_PAGE, commonScriptPageClass == null ? (commonScriptPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.CommonScriptPage")) : commonScriptPageClass);
      singleton.add(CONFIRMATION_PAGE, confirmationPageClass == null ? (confirmationPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.ConfirmationPage")) : confirmationPageClass);
      singleton.add(CONTENT_EDIT_FRAME_PAGE, contentEditDialogFrameClass == null
              ? (contentEditDialogFrameClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.object.ContentEditDialog$Frame"))
              : contentEditDialogFrameClass);
      singleton.add(CONTENT_EDIT_PAGE, contentEditDialogClass == null
              ? (contentEditDialogClass = loadClass(
              "com.belbelio.cm.htmlgui.browse.object.ContentEditDialog"))
              : contentEditDialogClass);
      singleton.add(CONTENT_SORT_ORDER_EDIT_PAGE, contentSortOrderEditPageClass == null ?
        (contentSortOrderEditPageClass = loadClass(
        "com.belbelio.cm.htmlgui.browse.object.ContentSortOrderEditPage")) :
        contentSortOrderEditPageClass);
      // This entry is keyed by OBJECT_PERMISSIONS_EDIT_PAGE and sits among the content entries
      // rather than near the other object pages. The position only affects the order of the add
      // calls, not which key maps to which class.
      singleton.add(OBJECT_PERMISSIONS_EDIT_PAGE, objectPermissionsEditPageClass == null ?
	      (objectPermissionsEditPageClass = loadClass(
        "com.belbelio.cm.htmlgui.browse.object.ObjectPermissionsEditPage")) :
	      objectPermissionsEditPageClass);
      singleton.add(CREATE_OBJECT_PAGE, createObjectPageClass == null ? (createObjectPageClass =
      	loadClass("com.belbelio.cm.htmlgui.browse.object.CreateObjectPage")) : createObjectPageClass);
     singleton.add(DATE_SELECT_PAGE, dateSelectPageClass == null ? (dateSelectPageClass =
      	loadClass("com.belbelio.cm.htmlgui.browse.component.DateSelectPage")) : dateSelectPageClass);
      singleton.add(DEBUG_EXPORT_PAGE, debugExportPageClass == null ? (debugExportPageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.object.DebugExportPage")) : debugExportPageClass);
      singleton.add(DELETE_PAGE, deletePageClass == null ? (deletePageClass =
        loadClass("com.belbelio.cm.htmlgui.browse.menuaction.page.DeletePage")) : deletePageClass);
      singleton.add(DIALOG_FRAME_PAGE, msieDialogFrameClass == null ? (msieDialogFrameClass =
        loadClass("com.belbelio.cm.htmlgui.browse.MsieDialogFrame")) : msieDialogFrameClass);
		singleton.add(EDITOR_PREFERENCES_PAGE, editorPreferencesPageClass == null
			? (editorPreferencesPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.component.preference.EditorPreferencesPage"))
			: editorPreferencesPageClass);
		singleton.add(EDIT_BOOKMARKS_PAGE, editBookmarksPageClass == null ? (editBookmarksPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.bookmark.EditBookmarksPage")) :
			editBookmarksPageClass);
		singleton.add(EDITOR_PAGE, editorPageClass == null ? (editorPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.EditorPage")) : editorPageClass);
		singleton.add(FINISH_TASKS_PAGE, finishTasksPageClass == null ? (finishTasksPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.workflow.FinishTasksPage")) :
			finishTasksPageClass);
		// This page class is a nested class of a servlet in the parent package, not under browse.
		// As with the other nested entries, it is named with '$' so Class.forName can find it.
		singleton.add(FIONA_ADAPTOR_PAGE, fionaAdaptorPageClass == null ? (fionaAdaptorPageClass =
			loadClass("com.belbelio.cm.htmlgui.UMUserViewPageServlet$FionaAdaptorPage")) :
			fionaAdaptorPageClass);
		singleton.add(FONT_CHOOSER_PAGE, fontChooserPageClass == null ? (fontChooserPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.component.FontChooserPage")) :
			fontChooserPageClass);
		singleton.add(IFRAME_BOX_PAGE, iframeBoxFramePageClass == null ? (iframeBoxFramePageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.component.IframeBox$FramePage")) :
			iframeBoxFramePageClass);
		singleton.add(IMAGE_DIALOG_PAGE, imageDialogPageClass == null ? (imageDialogPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.editorsupport.ImageDialogPage")) :
			imageDialogPageClass);
		singleton.add(IMPORT_FILE_PAGE, uploadPageClass == null ? (uploadPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.upload.UploadPage")) :
			uploadPageClass);
		singleton.add(IMPORT_FILE_QUESTION_PAGE, uploadQuestionPageClass == null ?
			(uploadQuestionPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.upload.UploadQuestionPage")) :
			uploadQuestionPageClass);
		singleton.add(INSPECTOR_PAGE, inspectorPageClass == null ? (inspectorPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.inspector.InspectorPage")) :
			inspectorPageClass);
		// The JavaScript check page is registered here, even though its constant is declared apart
		// from the other page names. It goes through the same null check and loadClass path.
		singleton.add(JS_CHECK_PAGE, javaScriptCheckPageClass == null
			? (javaScriptCheckPageClass = loadClass("com.belbelio.cm.htmlgui.browse.JavaScriptCheckPage"))
			: javaScriptCheckPageClass);
		singleton.add(FONTS_AND_COLORS_PREFERENCES_PAGE,
			fontsAndColorsPreferencesPageClass == null ?
			(fontsAndColorsPreferencesPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.component.preference.FontsAndColorsPreferencesPage")) :
			fontsAndColorsPreferencesPageClass);
		singleton.add(LINK_DIALOG_PAGE, linkDialogPageClass == null ? (linkDialogPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.editorsupport.LinkDialogPage")) :
			linkDialogPageClass);
		singleton.add(LINK_EDIT_PAGE, linkEditPageClass == null ? (linkEditPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.LinkEditPage")) : linkEditPageClass);
		singleton.add(LINK_LIST_PAGE, linkListPageClass == null ? (linkListPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.LinkListPage")) : linkListPageClass);
		singleton.add(LINK_LIST_REORDER_PAGE, linkListReorderPageClass == null ? (linkListReorderPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.LinkListReorderPage")) :
			linkListReorderPageClass);
		singleton.add(LINK_SOURCES_PAGE, linkSourcesPageClass == null ? (linkSourcesPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.LinkSourcesPage")) : linkSourcesPageClass);
		singleton.add(LISTVIEW_PAGE, listViewPageClass == null ? (listViewPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.browser.ListViewPage")) : listViewPageClass);
		// MENUBAR_JS_PAGE is bound to ScriptPage through the field scriptPageClass. The toolbar
		// script further down has its own constant, field and class, ToolbarScriptPage.
		singleton.add(MENUBAR_JS_PAGE, scriptPageClass == null ? (scriptPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.menu.ScriptPage")) : scriptPageClass);
		singleton.add(OBJECT_EDIT_PAGE, objectEditPageClass == null ? (objectEditPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.ObjectEditPage")) :
			objectEditPageClass);
		singleton.add(OBJECT_SELECT_PAGE, objectSelectPageClass == null ? (objectSelectPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.ObjectSelectPage")) :
			objectSelectPageClass);
		singleton.add(OBJCLASS_RESULT_PAGE, objClassResultPageClass == null ? (objClassResultPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.ObjClassResultPage")) :
			objClassResultPageClass);
		singleton.add(PEOPLE_RESULT_PAGE, peopleResultPageClass == null ? (peopleResultPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.userman.PeopleResultPage")) :
			peopleResultPageClass);
		singleton.add(PROTOCOL_VIEW_PAGE, protocolViewPageClass == null ? (protocolViewPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.ProtocolViewPage")) :
			protocolViewPageClass);
		singleton.add(QUESTION_PAGE, questionPageClass == null ? (questionPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.QuestionPage")) : questionPageClass);
		singleton.add(REMINDER_EDIT_PAGE, reminderEditPageClass == null ? (reminderEditPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.object.ReminderEditPage")) :
			reminderEditPageClass);
		singleton.add(REMINDER_OVERVIEW_PAGE, reminderOverviewPageClass == null ?
			(reminderOverviewPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.object.ReminderOverviewPage")) :
			reminderOverviewPageClass);
		// CONTENT_VERSIONS_VIEW_PAGE is registered here, after the reminder pages, although its
		// constant sits among the content constants. Only the key and class pairing matters to the
		// map.
		singleton.add(CONTENT_VERSIONS_VIEW_PAGE, contentVersionsViewPageClass == null ?
			(contentVersionsViewPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.object.ContentVersionsViewPage")) :
			contentVersionsViewPageClass);
		singleton.add(SEARCH_PAGE, searchPageClass == null ? (searchPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.search.SearchPage")) : searchPageClass);
		singleton.add(STATUS_PAGE, statusPageClass == null ? (statusPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.StatusPage")) : statusPageClass);
		singleton.add(STYLE_SHEET_PAGE, cmStyleSheetPageClass == null ? (cmStyleSheetPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.CMStyleSheetPage")) : cmStyleSheetPageClass);
		singleton.add(TABLE_DIALOG_PAGE, tableDialogPageClass == null ? (tableDialogPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.editorsupport.TableDialogPage")) :
			tableDialogPageClass);
		singleton.add(TASKS_OVERVIEW_PAGE, tasksOverviewPageClass == null ? (tasksOverviewPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.workflow.TasksOverviewPage")) :
			tasksOverviewPageClass);
		singleton.add(TOOLBAR_JS_PAGE, toolbarScriptPageClass == null ? (toolbarScriptPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.menu.ToolbarScriptPage")) :
			toolbarScriptPageClass);
		singleton.add(UNREACHABLE_LINK_DESTINATIONS_PAGE,
			unreachableLinkDestinationsPageClass == null ? (unreachableLinkDestinationsPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.UnreachableLinkDestinationsPage")) :
			unreachableLinkDestinationsPageClass);
		singleton.add(VALUE_PAGE, valuePageClass == null ? (valuePageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.inspector.ValuePage")) : valuePageClass);
		// As in the CHOOSE_EDITOR_PAGE entry, the unparenthesized assignment is still the middle
		// operand. So viewModePreferencesPageClass is set and its value passed to add.
		singleton.add(VIEW_MODE_PAGE, viewModePreferencesPageClass == null
			? viewModePreferencesPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.component.preference.ViewModePreferencesPage")
			: viewModePreferencesPageClass);
      // The layout preferences page is keyed by LAYOUT_PREFERENCES_PAGE and loaded from the
      // preference package, like the other preference pages registered above.
      singleton.add(LAYOUT_PREFERENCES_PAGE, layoutPreferencesPageClass == null
        ? (layoutPreferencesPageClass = loadClass(
        "com.belbelio.cm.htmlgui.browse.component.preference.LayoutPreferencesPage"))
        : layoutPreferencesPageClass);
		singleton.add(WIZARD_PAGE, wizardPageClass == null ? (wizardPageClass =
			loadClass("com.belbelio.cm.htmlgui.browse.wizard.WizardPage")) : wizardPageClass);
		singleton.add(WORKFLOW_ACTION_PAGE, workflowActionPageClass == null ?
			(workflowActionPageClass = loadClass(
			"com.belbelio.cm.htmlgui.browse.workflow.WorkflowActionPage")) :
			workflowActionPageClass);
	}

	/**
	 * This returns the one map built in the static block. Calling it triggers class initialization
	 * if that has not happened yet. So the first call pays for loading every page class, and a
	 * missing class surfaces here as an error rather than as a null return.
	 */
	public static SimplePageMap getInstance() { return singleton; }

	/**
	 * Returns the URI of the named page with the given parameters, encoded by the response, e.g.
	 * with the session id.
	 *
	 * @see PageManager#getEncodedPageUrl(RequestContext, String, Map)
	 */
	public static URI getEncodedPageUrl(RequestContext context, String pageName, Map params) {
		// Nothing is added here: the context, page name and parameters go unchanged to
		// PageManager, and its URI is returned as is. pageName is expected to be one of the
		// constants above, though this method does not check it against the map.
		return PageManager.getEncodedPageUrl(context, pageName, params);
	}

	/**
	 * This converts the checked lookup failure into an unchecked error, so the static block can
	 * call it inline inside each conditional without a try block.
	 */
	static Class loadClass(String name) {
		try {
			// With only a name, Class.forName uses the class loader of GuiPages and initializes
			// the named class. So each page class's own static initializers run while GuiPages is
			// still initializing.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// NoClassDefFoundError has no constructor that takes a cause. initCause attaches the
			// ClassNotFoundException, which carries the missing name, and the cast restores the
			// type lost by initCause's Throwable return. Because this is an Error, it leaves the
			// static block as is rather than wrapped in ExceptionInInitializerError. GuiPages is
			// then marked as failed, and later uses of it throw NoClassDefFoundError.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
