package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.ecs.html.A;

/**
 * Formular för visning av sökfält.
 */
public class SearchFormView extends View {
  /** Nyckeln för sökknappen. */
  public static String KEY_BUTTON_SEARCH = "search";

  /** Nyckeln för knappen <q>Skapa nytt objekt</q>. */
  public static String KEY_BUTTON_NEW = "new";

  /** Nyckeln för fritextsökningen. */
  public static String KEY_SEARCH_TEXT = "searchText";

  /** Nyckeln för knappen <q>Nollställ</q>. */
  public static String KEY_BUTTON_RESET = "reset";

  /** Nyckeln för sökfrågan. */
  public static String KEY_SEARCH_QUESTION = "searchQuestion";

  /**
   * Nyckeln till lokaliseringssträngen för sökknappen.
   */
  public static String LCL_BUTTON_SEARCH = "com.belbelio.libs.htmlgui.views.button_search";

  /**
   * Nyckeln till lokaliseringssträngen för reset-knappen.
   */
  public static String LCL_BUTTON_RESET =
      "com.belbelio.libs.htmlgui.views.button_reset";

  /**
   * Nyckeln till lokaliseringssträngen för <q>Skapa nytt objekt</q>.
   */
  public static String LCL_BUTTON_NEW = "com.belbelio.libs.htmlgui.views.button_new";

  /** Nyckeln till lokaliseringssträngen för länken till en ny sökning. */
  protected final static String LCL_NEW_SEARCH = "com.belbelio.libs.htmlgui.views.newSearch";

  /** Teckenbreden för inputfälten i sökformuläret. */
  protected static final int SIZE_FOR_SEARCH_TEXT_FIELDS = 20;

  /**
   * The search text field accepts at most 100 characters, while SIZE_FOR_SEARCH_TEXT_FIELDS only
   * sets its visible width of 20.
   */
  protected final static int MAX_LENGTH_FOR_SEARCH_TEXT_FIELDS = 100;

  private TextEditFieldView editFieldView;

  //=================================================================================
  // INITIALISERING AV STRUKTUREN
  //=================================================================================

  public SearchFormView() {
    // The text field must be registered here, because setValue and reset write to editFieldView
    // without a null check.
    this.initEditFieldView();
  }

  protected String getJSPViewName() {
    return "SearchFormJSPView.jsp";
  }

  protected void initEditFieldView() {
    try {
      editFieldView = new TextEditFieldView(KEY_SEARCH_TEXT);
      editFieldView.setSize(SIZE_FOR_SEARCH_TEXT_FIELDS);
      editFieldView.setMaxLength(MAX_LENGTH_FOR_SEARCH_TEXT_FIELDS);
      // The sub view is registered under the same key it uses as its own name, KEY_SEARCH_TEXT.
      this.registerSubView(editFieldView, KEY_SEARCH_TEXT);
    } catch (NameAlreadyUsedException e) {
      // The exception is rethrown unchecked so the constructor declares nothing. Only its text is
      // kept.
      throw new RuntimeException(e.toString());
    }
  }

  public void setValue(Object value) {
    this.editFieldView.setValue(value);
  }
  public void reset() {
    this.editFieldView.setValue(null);
  }

  public boolean userHasCreatePermission() {
    // This reads the top-level value "userHasEditPermission". A missing or null value counts as no
    // permission. A non-Boolean value throws ClassCastException.
    Boolean userHasEditPermission = (Boolean)getFromTopLevelView("userHasEditPermission");
    return userHasEditPermission != null && userHasEditPermission.booleanValue();
  }

  public List<String> getSubmitButtonNames() {
    // The order here is New (only with permission), Search, Reset. getSubmitButtons renders
    // Search, Reset, then New.
    List<String> result = new ArrayList();
    if (userHasCreatePermission()) {
      result.add(this.getFullQualifiedFieldName(KEY_BUTTON_NEW));
    }
    result.add(this.getFullQualifiedFieldName(KEY_BUTTON_SEARCH));
    result.add(this.getFullQualifiedFieldName(KEY_BUTTON_RESET));
    return result;
  }

  /** Returnerar de HTML-koder som utgör knapparna för formuläret. */
  public String getSubmitButtons() {
    // The buttons are separated by newlines. New is appended last, and only when the user has
    // permission.
    StringBuffer buttons = new StringBuffer();
    buttons.append(this.getSearchButtonAsHTML()).append("\n");
    buttons.append(this.getResetButtonAsHTML());
    if (userHasCreatePermission()) {
      buttons.append("\n").append(this.getNewButtonAsHTML());
    }
    return buttons.toString();
  }

  /** Returnerar HTML-koden till sökknappen. */
  public String getSearchButtonAsHTML() {
    return this.getSubmitButtonAsHTML(this.getFullQualifiedFieldName(KEY_BUTTON_SEARCH),
        this.getLocalizedStringFromAbsoluteKey(LCL_BUTTON_SEARCH));
  }

  /** Returnerar reset-knappens HTML-kod */
  public String getResetButtonAsHTML() {
    return this.getSubmitButtonAsHTML(this.getFullQualifiedFieldName(KEY_BUTTON_RESET),
        this.getLocalizedStringFromAbsoluteKey(LCL_BUTTON_RESET));
  }

  /** Returnerar HTML-koden till knappen för <q>Skapa nytt objekt</q> */
  public String getNewButtonAsHTML() {
    return this.getSubmitButtonAsHTML(this.getFullQualifiedFieldName(KEY_BUTTON_NEW),
        this.getLocalizedStringFromAbsoluteKey(LCL_BUTTON_NEW));
  }

  /**
   * Returns the HTML-link to reset the current search and display the search form.
   */
  public String getLinkForNewSearch() {
    // This cast throws ClassCastException unless the top-level view is a SearchBasedListPage.
    SearchBasedListPage page = (SearchBasedListPage)this.getTopLevelView();
    String url = page.getURLStringForNewSearch();
    return (new org.apache.ecs.html.A(url,
        this.getLocalizedStringFromAbsoluteKey(LCL_NEW_SEARCH))).toString();
  }

} // End of class SearchFormView.
