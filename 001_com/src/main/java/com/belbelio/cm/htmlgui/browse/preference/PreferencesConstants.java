/*
 * Defines the names of the GUI preferences. Preferences uses these names as XML element names when
 * it parses and builds preference trees, and as keys for getting and setting values. Changing a
 * value therefore changes which stored element is read and written.
 */
package com.belbelio.cm.htmlgui.browse.preference;

/**
 * <p>This file contains the preferences which are currently defined.
 */
public interface PreferencesConstants {
    
    public static final String BROWSER_NAME = "browserName";
    public static final String TREE_BROWSER = "tb";
    public static final String COLUMN_BROWSER = "cb";
    public static final String ICON_BROWSER = "ib";
    public static final String PREVIEW_BROWSER = "pb";
    public static final String LIST_BROWSER = "lb";
    public static final String WIZARD_BROWSER = "wb";
    public static final String THEME_NAME = "theme";
    public static final String USER_MENU = "userMenu";
    public static final String CONTENT_MENU = "contentMenu";
    public static final String CONTENT_INSPECTORS = "contentInspectors";
    public static final String USER_SEARCHES = "userSearches";
    public static final String USER_STYLE = "userStyle";
    public static final String DEFAULT_TEMPLATE = "defaultTemplate";
    public static final String EXTERNAL_EDITORS = "externalEditors";
    public static final String EXTERNAL_EDITOR_ENCODING = "externalEditorEncoding";
    public static final String LANGUAGES = "languages";
    /**
     * Preferences.getPreviewMode reads this and PREFER_EDITED_TEMPLATES as booleans and passes
     * both to PreviewServlet, which combines them into one preview mode.
     */
    public static final String PREFER_EDITED_CONTENTS = "preferEditedContents";
    public static final String PREFER_EDITED_TEMPLATES = "preferEditedTemplates";
    public static final String PREVIEW_MASTER_TEMPLATES = "previewMasterTemplates";
    public static final String DYNAMIC_PREVIEW_URL = "dynamicPreviewUrl";
    public static final String DYNAMIC_PREVIEW_DIRECTORY = "dynamicPreviewDirectory";
    public static final String DYNAMIC_PREVIEW_EXTENSIONS = "dynamicPreviewExtensions";
    /**
     * Read from the gui config as a map whose values are string preferences named by
     * JRE_VERSION_CLSID.
     */
    public static final String JRE_VERSION_SPECIFICATION = "jreSpecification";
    public static final String JRE_VERSION_CLSID = "clsId";
    public static final String JRE_VERSION_CODEBASE = "codebase";
    public static final String START_AREA = "startArea";
    public static final String STARTING_PUBLICATION = "startingPublication";
    public static final String TIME_ZONE = "timeZone";
    
    public static final String WANT_WORKFLOW_CONFIRMATION = "wantWorkflowConfirmation";

    public static final String FONT_FAMILY = "fontFamily";
    public static final String FONT_SIZE = "fontSize";
    
    public static final String BROWSER_STATES = "browserStates";
    public static final String SHOW_TITLES_IN_BROWSER = "browserShowsTitles";
    
    public static final String SPLIT_BAR_POSITION = "splitBarPosition";
    
    public static final String ENABLE_TOOL_BAR = "enableToolBar";

    /**
     * Setting this key through Preferences.set does not store the string directly. It looks up the
     * role of that name, switches the current role, and then writes the role's name back into this
     * preference.
     */
    public static final String CURRENT_ROLE = "currentRole";
    
    /**
     * Maps an object class name to an editor; getPreferedBlobEditor treats a blank entry like a
     * missing one and returns null.
     */
    public static final String BLOB_EDITORS ="blobEditors";

    /**
     * Created as a history preference of at most 10 entries, as is OBJECT_HISTORY.
     */
    public static final String OBJ_CLASS_HISTORY = "objClassHistory";

    public static final String OBJECT_HISTORY = "objectHistory";
    
}
