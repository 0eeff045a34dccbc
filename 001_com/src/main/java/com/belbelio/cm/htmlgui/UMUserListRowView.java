package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.views.ListRowView;

import java.util.List;

/**
 * Row-View fuer die Darstellung der Benutzer in der Listendarstellung.
 */
public class UMUserListRowView extends ListRowView implements
    Comparable {

  // Konstanten
  protected static final String JSP_VIEW_USER_LIST_ROW_VIEW = "UMUserListRowJSPView.jsp";

  /** Definiert die JSPView der Tabellenzeile. */
  protected String getJSPViewName() {
    return UMUserListRowView.JSP_VIEW_USER_LIST_ROW_VIEW;
  }

  /** Liefert den realName HTML-encoded. */
  public String getRealName() {
    String name = (String) getObjectProperties().get("realName");
    // Values are HTML-encoded before they reach the JSP.
    return HtmlDisplayValue.htmlDisplayValue(name);
  }

  /** Liefert den email HTML-encoded. */
  public String getEmail() {
    String email = (String) getObjectProperties().get("email");
    return HtmlDisplayValue.htmlDisplayValue(email);
  }

  /** Liefert den Gruppen-Namen HTML-encoded. */
  public String getGroups() {
    List groups = (List) getObjectProperties().get("groups");
    return HtmlDisplayValue.htmlDisplayValue(groups, getLocalizer());
  }

  /** Liefert das Icon. */
  public String getIconNameForViewPageLink() {
    return "user.gif";
  }

  /** Alphabetische Sortierung der Benutzer. (ignoriere Gross-Kleinschreibung) */
  public int compareTo(Object o) {
      try {
          UMUserListRowView row = (UMUserListRowView) o;
          // Rows are ordered by their view-page link text, ignoring case, so "anna" sorts before
          // "Bob".
          String  login = getViewPageTextLink();
          String  otherLogin = row.getViewPageTextLink();
          if (login == null || otherLogin == null) {
              return 0;             // ohne Namen gelten die Zeilen als gleich
          }
          return login.compareToIgnoreCase(otherLogin);
      }
      catch (ClassCastException ce) {
          // Comparison with anything that is not a user row counts as equal.
          return 0;
      }
  }
}
