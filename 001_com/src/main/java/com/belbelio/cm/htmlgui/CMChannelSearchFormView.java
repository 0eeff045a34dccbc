/*
 * Builds a channel search form with a popup field for choosing infix or prefix matching.
 * initialize registers that popup under KEY_MATCHING, pairing each value with its localized title
 * by position, and getJSPViewName names the JSP that renders the form.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.SearchFormView;

import java.util.Arrays;
import java.util.List;

public class CMChannelSearchFormView extends SearchFormView {

  // ----- Constants
  private static final String JSP_VIEW_CHANNEL_SEARCH_FORM_VIEW ="CMChannelSearchFormJSPView.jsp";

  public static String KEY_MATCHING = "how_to_match";
  public static String KEY_MATCHING_PREFIX = "prefix";
  public static String KEY_MATCHING_INFIX = "infix";

  public static String LCL_MATCHING_PREFIX = "channels_search_match_prefix";
  public static String LCL_MATCHING_INFIX = "channels_search_match_infix";

  // ----- Initialization
  protected String getJSPViewName() {
    return JSP_VIEW_CHANNEL_SEARCH_FORM_VIEW;
  }

  // overwritten
  protected void initialize() {
    // The values and titles pair by index, so both lists must keep the same order; infix comes
    // first in each.
    List names = Arrays.asList(new String[] {
        KEY_MATCHING_INFIX, KEY_MATCHING_PREFIX
    });

    List titles = Arrays.asList(new String[] {
        LCL_MATCHING_INFIX, LCL_MATCHING_PREFIX
    });

    try {
      PopupEditFieldView view = new PopupEditFieldView(KEY_MATCHING);
      view.setValuesAndTitles(names, getLocalizedList(titles));
      registerSubView(view, KEY_MATCHING);
    } catch (NameAlreadyUsedException e) {
      // Wrapping the exception unchecked lets initialize declare no checked exceptions.
      throw new RuntimeException(e.toString(), e);
    }
  }
}
