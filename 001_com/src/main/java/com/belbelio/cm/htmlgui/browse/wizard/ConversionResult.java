package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.component.DrawableString;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.object.Editor;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.SubmitButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ConversionResult encapsulates a result of a conversion between get and post
 * of a wizard step or a sequence of wizard steps.
 */
class ConversionResult {

  /**
   * All collections are stored as passed, not copied, so later changes by the caller show through.
   * Several may be null.
   */
  private final List _externalParams;
  private final List _drawables;
  private final List _refreshes;
  private final Set _additionalFormElements;
  private final Set _fieldsWithExplicitelySetValue;
  private final List _buttonsInButtonArea;
  private final NodeDescriptor _selection;
  private final Map _data;
  private final String _title;
  private final List _affectedNodes;
  private final String _subtitle;


  /**
   * @param drawables    contents of the form that should be posted
   * @param externalParams   local external parameters e.g. desktop-selected
   *        (only for posting form contents)
   * @param fieldsWithExplicitelySetValue  Fields with explicitely set value.
   *        Normally the ReferenceFields that had a preselection or where a
   *        filter was set. May be null.
   * @param refreshes    refreshed fields
   * @param additionalFormElements  additional elements that are inserted in
   *        the form (logically into the last step)
   * @param buttonsInButtonArea   names of Submit Buttons that are to be placed
   *        in the Button Area
   * @param selection    a NodeDescriptor pointing to the node that
   *        should become selected after execution of browse-redirect-command,
   *        or null
   * @param data    Maps String -> StreamingData for streaming data that should
   *     automatically be added to a step
   * @param title    a title for the dialogue page
   * @param subtitle can be null
   * @param affectedNodes
   *  a List with full related (name, permissionString) node path Strings (file's, folder's or classes paths)
   */
  ConversionResult(List drawables, List externalParams,
      Set fieldsWithExplicitelySetValue,
      List refreshes,
      Set additionalFormElements,
      List buttonsInButtonArea,
      NodeDescriptor selection,
      Map data,
      String title,
      String subtitle,
      List affectedNodes) {
    _drawables = drawables;
    _externalParams = externalParams;
    _refreshes =  refreshes;
    _selection = selection;
    _fieldsWithExplicitelySetValue = fieldsWithExplicitelySetValue;
    _additionalFormElements = additionalFormElements;
    _buttonsInButtonArea = buttonsInButtonArea;
    _data = data;
    _title = title;
    _subtitle = subtitle;
    _affectedNodes = affectedNodes;
  }


  // == interface =============================================================

  /**
   * Returns the drawables.
   */
  public List getDrawables() {
    return _drawables;
  }

  /**
   * Returns false if getDrawables() would return null or only null elements
   * and drawable Strings containing only white spaces.
   */
  public boolean containsDrawables() {
    // A null drawables list counts as containing nothing.
    if (_drawables == null) {
      return false;
    }
    for (Iterator i=_drawables.iterator(); i.hasNext();) {
      Object elem = i.next();
      // An element counts only if it is non-null and not a whitespace-only DrawableString. For
      // example [null, blank DrawableString] gives false, and [null, some Field] gives true.
      if (elem!=null
          && !(elem instanceof DrawableString && ((DrawableString) elem)
            .containsOnlyWhitespaces())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the local external parameters.
   */
  public List getExternalParams() {
    return _externalParams;
  }


  /**
   * Returns if this ConversionResult has any refreshes set.
   */
  public boolean containsRefreshes() {
    // Null and empty both mean no refreshes.
    return _refreshes!=null && _refreshes.size() > 0;
  }

  /**
   * Returns a List of refresh info Strings that should be passed to the client
   * so that the nodes so determined are refreshed.
   */
  public List getRefreshes() {
    return _refreshes;
  }


  /**
   * Returns wheather this ConversionResult contained a
   * redirect command with a selection node descriptor.
   */
  public boolean containsSelection() {
    return _selection!=null;
  }

  /**
   * Returns a redirect node-descriptor or null if none was defined.
   */
  public NodeDescriptor getSelection() {
    return _selection;
  }

  /**
   * Returns form elements that should be converted (e.g. copied 1:1) to the
   * commit step.
   */
  public Set getAdditionalFormElements() {
    return _additionalFormElements;
  }

  /**
   * Returns the FieldNames that have been explicitely set.
   */
  public Set getFieldsWithExplicitelySetValue() {
    return _fieldsWithExplicitelySetValue;
  }


  /**
   * Returns a List of Submit Button names that shall be placed in the
   * ButtonArea.
   */
  public List getButtonsInButtonArea() {
    return _buttonsInButtonArea;
  }


  /**
   * Returns true if the given Submit Button is the one that shall be placed
   * in the ButtonArea.
   */
  public boolean isInButtonArea(SubmitButton button) {
    // Matches by name only, so any button with an equal name counts. Throws if the button list or
    // the button is null.
    return _buttonsInButtonArea.contains(button.getName());
  }

  /**
   * Returns the Map that maps Strings containing StreamingData identifiers to
   * StreamingData
   */
  public Map getStreamingData() {
    return _data;
  }

  /**
   * Returns the title of this ConversionResult.
   */
  public String getTitle() {
    return _title;
  }

  /**
   * Returns the Editor for this ConversionResult.
   * @return Editor or null, if the drawables do not contain an Editor
   */
  public Editor getEditor() {
    // Unlike containsDrawables, this throws if the drawables list is null.
    return searchForEditor(_drawables);
  }

  /**
   * Searches for an Editor in the given Drawable list.
   * @param drawables  a List of drawables to be searched through
   * @return the contained Editor or null
   */
  static Editor searchForEditor(List drawables) {
    // Returns the first Editor only. Every element must be a Drawable or the cast throws; null
    // elements are skipped.
    for (Iterator i = drawables.iterator(); i.hasNext();) {
      Drawable object = (Drawable) i.next();
      if (object instanceof Editor) {
        return (Editor) object;
      }
    }
    return null;
  }

  /**
   * Returns a Set containing all Field objects that are to be
   * contained in the edit form.
   */
  public Set getFields() {
    return searchForFields(_drawables);
  }

  /**
   * Searches for Fields in the given Drawable List.
   * @param drawables  a List of drawables to be searched through
   * @return the contained Fields
   */
  private static Set searchForFields(List drawables) {
    // A HashSet, so list order is lost and equal fields collapse into one. Elements need not be
    // Drawables here.
    Set fields = new HashSet();
    for (Iterator i = drawables.iterator(); i.hasNext();) {
      Object object = i.next();
      if (object instanceof Field) {
        fields.add(object);
      }
    }
    return fields;
  }


  /**
   * {@inheritDoc}
   */
  public String toString() {
    // Includes containsDrawables, so the whole list is walked on each call.
    return "(ConversionResult drawables=" + getDrawables() + ", refreshes="
        + getRefreshes() + ", selection=" + getSelection()
        + ", containsDrawables=" + containsDrawables() + ")";
  }

  /**
   * Resolves every stored path again on each call and returns a new list in the same order.
   * Elements must be Strings, and a null list throws.
   */
  public List getAffectedNodes(BrowseManager manager) {
    List affectedNodes = new ArrayList();
    Iterator i = _affectedNodes.iterator();
    while (i.hasNext()) {
      affectedNodes.add(WizardEngine.searchOrFetchFirstNode((String) i.next(), manager));
    }

    return affectedNodes;
  }


  /**
   * May be null.
   */
  public String getSubtitle() {
    return _subtitle;
  }
}
