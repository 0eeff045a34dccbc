package com.belbelio.cm.htmlgui;

import com.belbelio.libs.collection.SortListOfMaps;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.htmlgui.views.SimpleSelectPage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Superclass for any multi select list page.
 *
 */
public abstract class CMSelectPage extends SimpleSelectPage implements CMListViewSupportPage {

  /* *************************************************************************************
   * Static constants
   *************************************************************************************/

  /**
   * Parameter that is set to <code>true</code> when the caller wants the return of the selected
   * attributes, false otherwise.
   *
   */
  public static final String KEY_WANTS_ATTRIBUTE_SELECTION = "wantsAttributeSelection";

  /**
   * Parameter that is set to <code>true</code> if the caller wishes a workflow to be returned
   * in the microtransaction on selection.
   *
   */
  public static final String KEY_WANTS_WORKFLOW_SELECTION = "wantsWorkflowSelection";

  /**
   * Parameter that is set to <code>true</code> if the caller wishes an objectClass to be returned
   * in the microtransaction on selection.
   *
   */
  public static final String KEY_WANTS_OBJ_CLASS_SELECTION = "wantsObjClassSelection";

  /**
   * Attribute key for short name of object type.
   */
  private static final String KEY_NAME = "name";

  /* *************************************************************************************
   * Methods
   *************************************************************************************/

  /**
   * The focus must be set at the searchfield.
   */
  public String getFocusId() {
    // Gives the script path "document.actionForm." plus the search text field's name, so focus
    // goes to the search box.
    return new StringBuffer()
        .append("document.actionForm.")
        .append(SearchFormView.KEY_SEARCH_TEXT)
        .toString();
  }

  /**
   * Returns the following compound HeaderView object:
   * <pre>
   *  &gt; {@link CMSelectLocalNavigationView}
   * </pre>
   */
  protected HeaderView getHeaderView() {
    HeaderView view = super.getHeaderView();
    view.registerToolbarView(new CMSelectLocalNavigationView(this));
    return view;
  }

  /**
   * Checks if the object given by <code>destinationObjectProperties</code> has the correct
   * type for starting an operation of a given <code>sourceObjectId</code>.<br>
   *
   * This implementation accepts every object.
   *
   * @param destinationObjectProperties descriptive Properties of the destination object
   * @param sourceObjectId the object id of the source object
   * @return <code>true</code> if the operation can be started
   */
  protected boolean isGoodFor(final Map destinationObjectProperties, final String sourceObjectId) {
    // Always true, so every destination qualifies. Subclasses override this to restrict the
    // choice.
    return true;
  }

  /**
   * Returns <code>true</code> when the caller wants the return of the selected
   * attributes. Default is <code>false</code> if the microtran attribute
   * {@link #KEY_WANTS_ATTRIBUTE_SELECTION} is not set.
   *
   * @return <code>true</code> if the calling page wants the selected
   * attributes to be returned, <code>false</code> otherwise
   */
  public boolean wantsAttributeSelection() {
    Microtran microtran = getMicrotran();
    // The attribute must be a Boolean or missing; any other type throws ClassCastException.
    Boolean wantsAttributeSelection = (Boolean) microtran.getAttribute(
        KEY_WANTS_ATTRIBUTE_SELECTION);
    // A missing attribute counts as false. The check for null comes before unboxing, which would
    // otherwise throw.
    return (wantsAttributeSelection != null) &&
        wantsAttributeSelection;
  }

  /**
   * Returns <code>true</code> when the caller wants the return of the selected
   * workflow. Default is <code>false</code> if the microtran attribute
   * {@link #KEY_WANTS_WORKFLOW_SELECTION} is not set.
   *
   * @return <code>true</code> if the calling page wants the selected
   * workflow to be returned, <code>false</code> otherwise
   */
  public boolean wantsWorkflowSelection() {
    Microtran microtran = getMicrotran();
    Boolean wantsWorkflowSelection = (Boolean) microtran.getAttribute(
        KEY_WANTS_WORKFLOW_SELECTION);
    // A missing attribute counts as false, the same rule as the attribute selection flag.
    return (wantsWorkflowSelection != null) &&
        wantsWorkflowSelection;
  }

  /**
   * Returns <code>true</code> when the caller wants the return of the selected
   * objectClass. Default is <code>false</code> if the microtran attribute
   * {@link #KEY_WANTS_OBJ_CLASS_SELECTION} is not set.
   *
   * @return <code>true</code> if the calling page wants the selected
   * objectClass to be returned, <code>false</code> otherwise
   */
  public boolean wantsObjClassSelection() {
    Microtran microtran = getMicrotran();
    Boolean wantsObjClassSelection = (Boolean) microtran.getAttribute(
        KEY_WANTS_OBJ_CLASS_SELECTION);
    // A missing attribute counts as false, the same rule as the other selection flags.
    return (wantsObjClassSelection != null) &&
        wantsObjClassSelection;
  }

  /**
   * Sorts the search result by the {@link #getPrimaryKeyOfListedObjects} key.
   *
   * @param search the search result to sort
   */
  protected void sortSearch(final List search) {
    String idKey = getPrimaryKeyOfListedObjects();
    SortListOfMaps sort = new SortListOfMaps(idKey);
    // Sorts the given list in place, so it must be modifiable. Collections.sort keeps equal
    // entries in their original order.
    Collections.sort(search, sort);
  }

  /**
   * Returns a human-readable String which denotes the key of the objects which should be
   * listed.
   */
  protected String getPrimaryKeyOfListedObjects() {
    // Subclasses that list objects keyed by something other than "name" override this, which also
    // changes the sort key.
    return KEY_NAME;
  }

}
