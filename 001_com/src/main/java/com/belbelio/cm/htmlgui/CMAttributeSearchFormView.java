/*
 * Extends the search form with a popup for the attribute type. The constructor registers an empty
 * popup under the key "type". initialize later fills it with a fixed list of type names and their
 * localized titles, and lets the popup hold a null choice.
 */
package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.htmlgui.views.SearchFormView;

import java.util.List;
import java.util.Vector;

/**
 * SearchForm for CMAttributes with a popup for the attribute type.
 */
public class CMAttributeSearchFormView extends SearchFormView {

	public static String KEY_TYPE_QUESTION = "search_question_attribute_type";
	
	private static final String JSP_VIEW_ATTRIBUTE_SEARCH_FORM_VIEW =
	  "CMAttributeSearchFormJSPView.jsp";

	public CMAttributeSearchFormView() {
		initPopupView();
	}
	
	protected String getJSPViewName() {
		return JSP_VIEW_ATTRIBUTE_SEARCH_FORM_VIEW;
	}

	protected void initPopupView() {
    try {
      String key = "type";
      PopupEditFieldView popup = new PopupEditFieldView(key);
      registerSubView(popup, key);
  	} catch (NameAlreadyUsedException exception) {
  		// NameAlreadyUsedException is rethrown unchecked because the constructor, which calls
  		// this, declares no checked exceptions.
  		throw new RuntimeException(exception.toString());
    }	
  }

  protected void initialize() {
    PopupEditFieldView popup =  (PopupEditFieldView) getSubView("type");
    
    // gather keys and set the respective popups
    List names = makeObjTypeNames();
    // Titles pair with names by list position.
    List titles = getLocalizedList(names);
  
    popup.setValuesAndTitles(names, titles);
    popup.setIsNullAllowed(true);
  }

	private List makeObjTypeNames() {
		List objTypeNames = new Vector();
		
		// Each name is both a popup value and the key for its localized title.
		objTypeNames.add("date");
		objTypeNames.add("enum");
		objTypeNames.add("html");
		objTypeNames.add("linklist");
		objTypeNames.add("multienum");
		objTypeNames.add("signature");
		objTypeNames.add("string");
		objTypeNames.add("text");
    
		return objTypeNames;	
	}
}
