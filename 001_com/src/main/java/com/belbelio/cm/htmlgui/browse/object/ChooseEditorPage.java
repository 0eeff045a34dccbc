/*
 * Lets the user choose which body editor to use for one object class. The choice is remembered per
 * class in the user's preferences. entered reads the class's body editors from its handle and
 * offers each one as a vertical button choice. It preselects the editor stored under the class
 * name in the "blobEditors" preference map, or else the first editor. accept writes the chosen
 * identifier back into that map and stores the preferences, and updateAndLeave exits with the
 * result "changededitor". accept uses the class name that entered records, so entered must run
 * first.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.component.AbstractSelectionField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseEditorPage extends GuiSubpage {

  /**
   * Set in entered and used by accept as the key into the "blobEditors" preference map.
   */
  private String _objClassName;
  private EnumField _editorsField;
  /**
   * Body editor specs in the order getBodyEditors returns them; each spec becomes one choice in
   * the field.
   */
  private Collection _specs;

  private static final LocalizedString CHOOSE_EDITOR_TITLE =
      new LocalizedMessage(
          "choose_editor_title",
          "com.belbelio.cm.htmlgui.browse.localizer");

  private LocalizedString CHOOSE_EDITOR_LABEL;

  public ChooseEditorPage(String name) {
    super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
    setTitle(CHOOSE_EDITOR_TITLE);
  }

  protected void entered(RequestContext context, BasicInputData inputData)
      throws IOException, PageException {
    super.entered(context, inputData);

    List items = new ArrayList();
    String defaultEditor = null;

    try {
      // The input data must be this page's own InputData, or the cast throws ClassCastException.
      CMObjClassHandle handle = ((InputData) inputData).getObjClassHandle();
      CMObjClass objClass = handle.fetchObjClass();

      _objClassName = handle.getName();
      _specs = objClass.getBodyEditors();

      // Built on each entry because the text embeds the display title of the class being edited.
      CHOOSE_EDITOR_LABEL = new LocalizedMessage(
          "choose_editor_label",
          "com.belbelio.cm.htmlgui.browse.localizer",
          new Object[] {objClass.getDisplayTitle()});

      setSubtitle(CHOOSE_EDITOR_LABEL);

      for(Iterator i = _specs.iterator(); i.hasNext();) {
        CMEditFieldSpec spec = (CMEditFieldSpec) i.next();
        // The type identifier is both the value stored when this editor is chosen and the
        // localizer key for its label.
        String key = spec.getTypeIdentifier();
        LocalizedString label = new LocalizedMessage(
            key, "com.belbelio.cm.htmlgui.browse.localizer");

        StringSelectionItem item = new StringSelectionItem(key, label, null);
        items.add(item);

        // Only the first spec's identifier becomes the fallback selection; if the class has no
        // body editors it stays null.
        if (defaultEditor == null) {
          defaultEditor = key;
        }
      }
    }
    catch (OifException e) {
      // OIF failures while fetching the class or its editors are turned into a page exception.
      throw BrowseUtil.createPageException(context, e);
    }

    String name = "editors";
    LocalizedString label = new LocalizedMessage(
        name, "com.belbelio.cm.htmlgui.browse.localizer");
    label = null;

    // label is null at this point, so the field is created without a label; one choice must be
    // selected.
    _editorsField = new EnumField(name, label, items);
    _editorsField.setRequired(true);
    _editorsField.setType(AbstractSelectionField.BUTTONS_VERTICAL);

    getForm().addOrReplace(_editorsField);

    // restore value from User Preferences
    UserPreferences preferences =
        SessionData.getInstance().getPreferences();
    Map editors = (Map) preferences.get("blobEditors");
    String currentEditor = (String) editors.get(_objClassName);

    // A blank or whitespace-only stored value counts as unset. For example, a stored "  " falls
    // back to the first editor.
    if (currentEditor != null && currentEditor.trim().length() > 0) {
      _editorsField.setFieldValue(currentEditor);
    }
    else {
      _editorsField.setFieldValue(defaultEditor);
    }
  }

  protected void renderFields(RequestContext context, HtmlWriter out)
      throws IOException {
    // Guarded because the field exists only after entered has run.
    if (_editorsField != null) _editorsField.render(context, out);
  }

  protected void updateAndLeave(RequestContext context)
      throws IOException, PageException {
    // Passed to leave as the outcome of this page.
    String result = "changededitor";
    leave(context, result, true);
  }

  protected void accept(RequestContext context)
      throws PageException {
    if (_editorsField != null) {
      // save value in User Preferences
      String key = (String) _editorsField.getFieldValue();
      UserPreferences preferences =
          SessionData.getInstance().getPreferences();
      // The shared map is changed in place, set again and stored for the current user, so the
      // choice lasts beyond the session; any failure while storing is wrapped in a PageException.
      Map editors = (Map)preferences.get("blobEditors");
      editors.put(_objClassName, key);
      preferences.set("blobEditors", editors);
      try {
        UserPreferences.store(
            preferences, SessionData.getInstance().getUserInfo(), null);
      } catch(Exception e) {
        throw new PageException(e);
      }
    }
  }

  protected List filterAffectedNodes(List nodes) {
    // Choosing an editor affects no tree nodes, so no nodes are passed on.
    return Collections.EMPTY_LIST;
  }


  /**
   * Object instances of this class are passed to the page when invoked.
   */
  public static class InputData extends BasicInputData {

    /**
     * The OIF Handle of the ObjClass this action is executed on.
     */
    private final CMObjClassHandle _objClassHandle;

    /**
     * Creates an input data object for the page.
     *
     * @param objClassHandle
     *     the OIF Handle of the objClass the action is executed on
     */
    public InputData(CMObjClassHandle objClassHandle) {
      // No affected nodes are given; the page works only from the class handle.
      super(null, Collections.EMPTY_LIST, false, null);
      _objClassHandle = objClassHandle;
    }

    /**
     * Returns the OIF Handle of the ObjClass this action is executed on.
     *
     * @return the OIF Handle of the ObjClass this action is executed on
     */
    public CMObjClassHandle getObjClassHandle() {
      return _objClassHandle;
    }
  }
}
