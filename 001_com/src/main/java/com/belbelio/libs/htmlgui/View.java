package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.LI;
import org.apache.ecs.html.OL;

/******************************************************/
/**
 *  View (as in Model View Controller).
 *
 *  Views show Models and Controllers are responsible for the logic machanisms.<br>
 *  A View can show other Views. The view all users see or the whole content
 *  of a JSPPage is a tree of Views. Each view tells its superview its
 *  name, so
 *  an application can display fully qualified labels using the views name
 *  and a label name.<br>
 *  A View should only be able to get its data from subviews, superviews
 *  or the data passed to them by their parent Views.<br>
 *  <br>
 *  There is a special view - the root view or top level view.<br>
 *  This is the super view of all superviews. A top level view should not
 *  contain
 *  links to elements in the tag library or other elements which need
 *  a context. A top level view should contain these links as URLs.<br>
 *  <br>
 *  A StatefulView is a view that keeps the state of subviews and subviews
 *  of
 *  subviews. A StatefulView should be able to save and set its subviews
 *  state.
 *
 */
public abstract class View implements Localizing, HasSorter {
  public final static String KEY_VIEW = "view";
  private Map _subViews;
  private List _subViewList;
  private View _superView;
  private String _name;

  
  /**
   * Constructor. Creates a View with no subviews and with itself as
   * its superview.
   */
  public View() {
    super();
    // This runs from the constructor. An overriding resetInstance therefore executes before the
    // subclass's own field initializers.
    resetInstance();
  }

  /**
   * The normal constructor method calls this method too. The
   * resetInstance is called within the View constructor.
   * The method is also called in the setSaveState(HashMap)
   * receive code to switch this view to the state found in
   * the HashMap.<br>
   * Because the state change does not inform a superview of the
   * change in a normal constructor way, setting values to the
   * nodes name or subviews state outside this method will give a
   * rather complex state.<br>
   * <br>
   * resetInstance erases subview informations but does not erase
   * data. A MatrixPageView can reset the subview organisation and
   * build up a new organisation while displaying the data from
   * the previous view. The data of a subview is stored in the
   * superviews hash map. (See {@link View#get} and {@link View#set}).
   */
  protected void resetInstance() {
    clearSubViews();
    // A view whose superview is itself counts as top level. isTopLevelView tests this, not null.
    _superView = this;
    _name = "";
  }


  protected void clearSubViews() {
    // The map serves lookup by name and the list keeps registration order; both must hold the same
    // views. Loops over _subViews.values() visit children in hash order, not registration order.
    _subViews = new HashMap();
    _subViewList = new ArrayList();
  }

  /**
   * Hook for initializing this view; does nothing by default.
   */
  protected void initialize() {
  }


  /**
   * This initializer calls {@link #initialize} of the view and {@link #initialize} of all
   * descendants.
   */
  protected void initializeAll() {
    // This view is initialized before its descendants.
    initialize();
    if(_subViews.size() > 0) {
      Iterator iterator = _subViews.values().iterator();
      while(iterator.hasNext()) {
        View subView = (View)iterator.next();
        subView.initializeAll();
      }
    }
  }

// ----------------------------------------------------
// Methods responsible for Displaying the view.
// ----------------------------------------------------
  /**
   * Get the JSPPage by which this view shall be represented or drawn.
   * Views with a JSPView must override this method.
   * @return The name of the related JSPView.
   */
  protected String getJSPViewName() {
    // Reached whenever hasJSPView stays true and the subclass gives no JSP name.
    throw new UnsupportedOperationException("getJSPViewName() must be implemented");
  }


  /**
   * Will print some string in html format. This method will print a html string
   * using the {@link #asHTML} method or the JSPView.
   * @param out       the place to output the generated html string.
   * @param request   the request (used by the RequestDispatcher to get the JSPPage
   *                  which represents this view.
   * @param response  the response
   * @throws IOException if there is a problem copying the string.
   * @throws ServletException if we could not access the RequestDispatcher.
   */
  public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    if(hasJSPView()) {
      printJSPView(out, request, response);
    } else {
      printAsHTML(out, request, response);
    }
  }


  public void printJSPView(JspWriter out, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    String jspViewName = getJSPViewName();
    RequestDispatcher dispatcher = request.getRequestDispatcher(jspViewName);
    // Flushing first makes buffered output appear before the output of the included JSP.
    out.flush();
    // The included JSP finds this view under KEY_VIEW in the request for the duration of the
    // include.
    request.setAttribute(KEY_VIEW, this);
    dispatcher.include(request, response);
    request.removeAttribute(KEY_VIEW);
  }

  public void printAsHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    out.write(asHTML());
  }

  /**
   * Returns the html representation of this view. The method will be used,
   * if there is no JSPView. If there is a JSPView, this Method will return
   * "".
   * @see View#hasJSPView
   * @see View#printHTML
   * @return The html represenzation of this view.
   */
  public String asHTML() {
    return "";
  }


  /**
   * True if there is a JSPView. If so, the view is drawn using the JSPView.
   * otherwise the view is drawn using the html representation.
   */
  public boolean hasJSPView() {
    // Defaults to true. A subclass that renders through asHTML must override this to return false.
    return true;
  }

  /**
   * Formats the url as a String.
   * @param url the HTTPURL to format.
   * @return the String representation of url.
   */
  public String urlAsString(HTTPURL url) {
    return url.toString();
  }

  /**
   * format an url as an html String.
   * @param url the url to format.
   * @return a String representation of url.
   */
  public String urlAsHTMLString(HTTPURL url) {
    return url.toString();
  }




// ----------------------------------------------------
// Initializing subviews
// ----------------------------------------------------

  /** Can be overwritten to allow complex initialisation,
   * without calling any super methods since the super class
   * has no subviews initial.
   */
  protected void initSubViews() {}


  /**
   * Will register a new subview to the view.
   * This method should do several things - put the subview to the
   * hashmap,
   * add the subview to the list keeping the views order, setting the
   * subviews name and superview objects.
   * @param aView               the new subview.
   * @param viewName            the new views name.
   * @throws NameAlreadyUsedException  the Name was already used for a subview.
   */
  protected final void registerSubView(
		View aView,
		String viewName
	) throws  NameAlreadyUsedException
  {
    // A name that is already registered throws before the map, the list or the subview are
    // changed.
    if(_subViews.get(viewName) == null) {
      _subViews.put(viewName, aView);
      _subViewList.add(aView);
      aView.setSuperView(this);
      // setName rejects names containing a dot.
      aView.setName(viewName);
    } else {
      throw new NameAlreadyUsedException(viewName);
    }
  }


// ----------------------------------------------------
// Setting and asking for View Name and information about the view.
// ----------------------------------------------------

  /**
   * Returns the views name.
   */
  public final String getName() {
    return _name;
  }


  /**
   * Sets the views name.
   * @param viewName   the new name.
   * @throws InvalidParameterException The viewName must not contain a dot.<br>
   *                                      Maybe this should do some more checks for
   *                                      other special symbols.
   */
  public final void setName(String viewName) throws InvalidParameterException {
    // Dots are forbidden because getViewPath joins names with dots and getSubView splits on them.
    if(viewName.indexOf('.') == -1) {
      _name = viewName;
    } else {
      throw new InvalidParameterException("view name must not contain any dots.");
    }
  }

  public String makeViewName(String key) {
    // For example "a.b" becomes "a_b", which setName accepts.
    return key.replace('.', '_');
  }

  /**
   * Returns the views superview.
   */
  public final View getSuperView() {
    return _superView;
  }


  protected final void setSuperView(View aView) {
   _superView = aView;
  }


  /**
   * @return True if the View has no superview.
   */
  public final boolean isTopLevelView() {
    return _superView == this;
  }


  /**
   * If the view has a superview recursively get the most top parents superview.
   * @return If isTopLevelView return this, otherwie call getTopLevelView() on superview.
   */
  public final View getTopLevelView() {
    if(isTopLevelView()) {
      return this;
    } else {
      // Walks up the chain of superviews until it reaches the view that is its own superview.
      return getSuperView().getTopLevelView();
    }
  }

  /**
   * Returns a dot separated String describing the path to this views root
   * view using the names of the views.
   * <br><code>getSuperView().getViewPath() + "." + getName()</code>, but returns
   * the view's own name if the view isTopLevelView.<br>
   * Labels within the View should be able to create full names using this path.
   * @return The view path build up from views names.
   */
  public final String getViewPath() {
    if(isTopLevelView()) {
      return _name;
    } else {
      // A root named "page" with child "form" and grandchild "name" yields "page.form.name". With
      // the default empty root name it yields ".form.name".
      return getSuperView().getViewPath() + "." + _name;
    }
  }


  /**
   * Appends the fieldName to the views path with a dot in between.
   * @param fieldName the short field name.
   * @return getViewPath() + "." + fieldName
   */
  public final String getFullQualifiedFieldName(String fieldName) {
    // For view path "page.form" and field "title" this gives "page.form.title".
    return getViewPath()+"."+fieldName;
  }

// ----------------------------------------------------
// Methods to Read and write data from subviews, and to get the superviews
// data.
// ----------------------------------------------------

  /**
   * Gets a value from the root view and expects that the topLevel
   * view knows how to use the key to get the value.
   */
  public final Object getFromTopLevelView(String key) {
    if(isTopLevelView()) {
      return this.get(key);
    } else {
      // getTopLevelView returns a top-level view, so this recursion ends after one step.
      return getTopLevelView().getFromTopLevelView(key);
    }
  }

  /**
   * Gets a value from the root view and expects that the
   * topLevel view knows how to use the key to get the value.
   * @param key Key to select a value.
   * @param defaultValue return this if the rootview returns null.
   */
  public final Object getFromTopLevelView(String key, Object defaultValue) {
    Object value;
    value = getFromTopLevelView(key);
    // A null stored at the root cannot be told apart from a missing value; both yield
    // defaultValue.
    if(value == null) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Sets a topLevel view value with a key and expects that the root
   * view knows how to use the key to write the value.
   */
  public final void setToTopLevelView(String key, Object value) {
    if(isTopLevelView()) {
      this.set(key, value);
    } else {
      getTopLevelView().set(key, value);
    }
  }


  /**
   * Returns a String equivalent to a TopLevelView's get(key) result.
   * The method calls {@link HtmlDisplayValue#htmlDisplayValue} with
   * get(key) and the views localizer.
   */
  public String getDisplayValue(String key) {
    return HtmlDisplayValue.htmlDisplayValue(getFromTopLevelView(key), getLocalizer());
  }

  public String getDisplayValueForObject(Object object) {
    return HtmlDisplayValue.htmlDisplayValue(object, getLocalizer());
  }



  /**
   * Will return a value for a String key (field name). This method
   * will be implemented by the root view if there is no subviews
   * naming caused by inserting subviews to the hashmap or if subviews
   * have been formed using a List. The basic Assumption is that all Views
   * in the family must know this method with the same meanings of keys.<br>
   * A more general (table like) method is to implement a GETFromTopLevelView
   * and a SETToTopLevelView method which allows direct mapping inside a free
   * defineable table.
   *
   */
  protected Object get(String key) {
    // Top-level views must override get for every key their subviews ask for.
    throw new UnsupportedOperationException("wrong get key '"+key+"'");
  }


  /**
   * Sets a value for a String key (field name).
   */
  protected void set(String key, Object value) {
    // Top-level views must override set for every key their subviews write.
    throw new UnsupportedOperationException("wrong set key '"+key+"'");
  }

// ----------------------------------------------------
// Some utility methods used by the MatrixPageViews to get subviews using
// a parameter name as String.
// ----------------------------------------------------

  /**
   *  Returns the subview registered for a name. If the name contains
   *  no dot, it is used directly as the subview's name. Otherwise it is
   *  treated as a parameter name and the part between the first and
   *  the second dot is used as the subview's name.
   *
   *  @param name         the views name or a view parameter name.
   *  @return             the subview or null if there is no subview
   *                      with that name.
   *  @throws             IllegalArgumentException   if the name contains a
   *                      dot but no second dot.
   */
  public View getSubView(String name) {
    if(name.indexOf('.') == -1) {
      return (View) _subViews.get(name);
    } else {
      return getSubViewFromParameterName(name);
    }
  }

  private View getSubViewFromParameterName(String name) {
    String theName = name;
    int index = theName.indexOf('.');

    try {
      // The part before the first dot is ignored: "x.sub.field" looks up "sub". With no second
      // dot, as in "x.sub", substring(0, -1) throws StringIndexOutOfBoundsException, which is
      // caught below.
      theName = theName.substring(index + 1);
      index = theName.indexOf('.');
      return (View) _subViews .get( theName.substring(0, index));
    } catch (IndexOutOfBoundsException exception) {
      throw new IllegalArgumentException(
          "\'" + name + "\' is not a valid view parameter theName");
    }
  }

  public Set getSubViewNames() {
    // Returns the internal key set, not a copy, so callers see later registrations.
    return _subViews.keySet();
  }

  public List getSubViews() {
    // Returns the internal list; changes made by a caller bypass registerSubView.
    return _subViewList;
  }

// ----------------------------------------------------
// Locale handling
// ----------------------------------------------------


  public Localizer getLocalizer() {
    // The root has to supply the localizer; every other view delegates to it.
    if(isTopLevelView()) {
      throw new UnsupportedOperationException("A top level view must implement getLocalizer().");
    } else {
      return getTopLevelView().getLocalizer();
    }
  }


  public String getLocalizedString(String key) {
    return getLocalizer().getLocalizedString(key, this);
  }

  public String getLocalizedStringFromAbsoluteKey(String absoluteKey) {
    return getLocalizer().getLocalizedString(absoluteKey);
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


// ------------------------------------------------------
// Updating from request. We assume that a view can ask its
// superview for data but can not ask subviews for data.
// ------------------------------------------------------

  /**
   * To implement an updating mechanism, the page calls updateFromRequest
   * on all the views from the pages root view down to its last child view.
   * So a view can get relevant data from form fields. The view should know
   * the forms field name to find the correct type of value.<br>
   * Note that the root view gets the requestParameter which eventually is
   * the request itself. So controll of the state of some iteration of the
   * requestparameter may be managed by the root view.
   *
   * @param requestParameters   the request or a representation of the request.
   * @param dataSource          the map of hidden fields or another map to
   *                            get the previous state.
   * @throws NormalErrorException
   */
  public void updateFromRequest(RequestParameters requestParameters, Map dataSource) throws NormalErrorException {
  }

  public final void updateAllFromRequest(RequestParameters requestParameters, Map dataSource) throws NormalErrorException {
    // The parent reads the request before its subviews, so a subview can rely on data its
    // superview has already updated.
    updateFromRequest(requestParameters, dataSource);
    if(_subViews.size() > 0) {
      Iterator iterator = _subViews.values().iterator();
      while(iterator.hasNext()) {
        View subView = (View)iterator.next();
        subView.updateAllFromRequest(requestParameters, dataSource);
      }
    }
  }


// ------------------------------------------------------
// Displaying buttons - tell the browser what we have shown to the user
// ------------------------------------------------------

  /**
   * @return a List of all submit button field values displayed by
   *         the returned String.
   */
  public List getSubmitButtonNames() {
    // Returns a new modifiable list because getAllSubmitButtonNames appends to the list it gets
    // here. An override must not return a shared or unmodifiable list.
    return new LinkedList();
  }

  public List getAllSubmitButtonNames() {
    List submitButtonNames = getSubmitButtonNames();
    if(_subViews.size() > 0) {
      Iterator iterator = _subViews.values().iterator();
      while(iterator.hasNext()) {
        View subView = (View)iterator.next();
        submitButtonNames.addAll(subView.getAllSubmitButtonNames());
      }
    }
    return submitButtonNames;
  }
  /**
   * @param name      the value name (form variable name for submitbuttons).
   * @param value     the button name.
   */
  public String getSubmitButtonAsHTML(String name, String value) {
    return HtmlGUIUtils.getSubmitButtonAsHTML(name, value);
  }

  public String getImageSubmitButtonAsHTML(String name, HTTPURL imageUrl) {
    // No alt or title text is set.
    return HtmlGUIUtils.getImageSubmitButtonAsHTML(name, imageUrl, (String)null);
  }

  public String getImageSubmitButtonAsHTML(
                String name, HTTPURL imageUrl, String imageAltLclKey) {
    return HtmlGUIUtils.getImageSubmitButtonAsHTML(name, imageUrl, getLocalizedString(imageAltLclKey));
  }

  protected String getLinkedImageAsHTML(String url, HTTPURL imageUrl, String imageAltLclKey) {
    A link = new A(url);
    // The localization key, not the localized text, becomes the link id.
    link.setID(imageAltLclKey);
    link.addElement(getImageAsHTML(imageUrl, imageAltLclKey));
    return link.toString();
  }

  protected String getImageAsHTML(HTTPURL imageUrl, String imageAltLclKey) {
    return getImageAsHTML(imageUrl.toString(), imageAltLclKey);
  }

  protected String getImageAsHTML(HTTPURL imageUrl, String imageAltLclKey, String align) {
    return getImageAsHTML(imageUrl.toString(), imageAltLclKey, align);
  }

  protected String getImageAsHTML(String imageUrl, String imageAltLclKey) {
    IMG img = new IMG(imageUrl, 0);
    if (imageAltLclKey!=null) {
      img.setAlt(this.getLocalizedString(imageAltLclKey));
      img.setTitle(this.getLocalizedString(imageAltLclKey));
    }
    return img.toString();
  }

  protected String getImageAsHTML(String imageUrl, String imageAltLclKey, String align) {
    IMG img = new IMG(imageUrl, 0);
    img.setAlign(align);
    if (imageAltLclKey!=null) {
      img.setAlt(this.getLocalizedString(imageAltLclKey));
      img.setTitle(this.getLocalizedString(imageAltLclKey));
    }
    return img.toString();
  }


  /**
    * Will return a form field string which must be returned by an html
    * form within a hidden field used to identifiy the view which will
    * be responsible for the submit action and to get that hidden value
    * from the request.
    */
  public String getFormFieldForSubmitAction() {
    if(isTopLevelView()) {
      // Only the top-level view knows the hidden field; the others delegate to it.
      throw new UnsupportedOperationException("top level views have to implement getFormFieldForSubmitAction()");
    } else {
      return getTopLevelView().getFormFieldForSubmitAction();
    }
  }


  /**
   * Returns the URL of the submit action; top level views have to
   * implement this.
   */
  public String getUrlForSubmitAction() {
    if(isTopLevelView()) {
      throw new UnsupportedOperationException("top level views have to implement getUrlForSubmitAction()");
    } else {
      return getTopLevelView().getUrlForSubmitAction();
    }
  }





// ----------------------------------------------------
// Error handling. it would be possible to move all the error handling to the
// top level view, but the currently chosen solution redirects the task
// to the top level view.
// ----------------------------------------------------

  /**
   * @return The List of errorMessages.
   */
  protected List getErrorMessages() {
    if(isTopLevelView()) {
      throw new UnsupportedOperationException("top level views have to implement getErrorMessages()");
    } else {
      return getTopLevelView().getErrorMessages();
    }
  }


  /**
   * @return The Map or errorReferences. Lists the validation errors helping
   * to link from different messages to the field and back.
   * The keys are the ViewComponent names, the values the index
   * in the errorMessages list.
   */
  protected Map getErrorReferences() {
    if(isTopLevelView()) {
      throw new UnsupportedOperationException("top level views have to implement getErrorReferences()");
    } else {
      return getTopLevelView().getErrorReferences();
    }
  }


  /**
   * Creates a new NormalErrorException from the server exception and the
   * field key.
   * @param saException An exception caused by the server
   * @param fieldKey    the key for the field. A null value means all
   *                    views above this will be a highlighted
   */
  public NormalErrorException registerError(XMLAPIServerAnswerException saException, String fieldKey) {
    return new NormalErrorException(
      saException,
      fieldKey
    );
  }

  public NormalErrorException registerError(String message) {
    return new NormalErrorException(message);
  }

  public NormalErrorException registerErrorsFromException(
                                  NormalErrorException exception,
                                  NormalErrorException otherException) {
    // With a null first argument the second is returned as is, possibly null. Otherwise the second
    // is merged into the first.
    if(exception != null) {
      exception.registerErrorsFromException(otherException);
    } else {
      exception = otherException;
    }
    return exception;
  }


  /**
  * Will return the index of the error message corresponding to the
  * field key.
  */
  protected final int getErrorIndexForField(String fieldName) {
    // The field must have an entry in the error references. A missing key makes the cast yield
    // null and intValue throw NullPointerException.
    return ((Integer)getErrorReferences().get(fieldName)).intValue();
  }


  /**
   * @return a String representing a list of error messages in html.
   *         This String should contain a list of all errors or an empty String.
   */
  public String errorMessagesAsHTML()
  {
    String htmlCode = "";
    List messages = getErrorMessages();
    if (messages != null) {
      // Two or more messages become an ordered list, exactly one is returned as plain text, and
      // none or null gives "".
      if (messages.size() > 1) {
        Iterator iterator;
        String aMessage;
        LI li;
        OL ol;
        iterator = messages.iterator();
        ol = new OL();
		ol.addAttribute("start","1");
        while(iterator.hasNext()) {
          aMessage = (String)iterator.next();
          li = new LI(aMessage);
          ol.addElement(li);
        }
        htmlCode = ol.toString();
      }
      else if (messages.size() == 1) {
        htmlCode = (String) messages.get(0);
      }
    }
    return htmlCode;
  }


  /**
   * Implementation for HasSorter.
   * Sorts the list in place in the collation order of the top level
   * page's locale. A null list is left alone.
   * @param list a List of strings.
   */
  public void sortAccordingToLocale(List list) {
    if(list == null) return;
    // The top-level view must be a StatelessPage, or this cast throws ClassCastException.
    StatelessPage page = (StatelessPage)getTopLevelView();
    Localizer loc = page.getLocalizer();
    Locale locale = loc.getLocale();
    Collator col = Collator.getInstance(locale);
    // The Collator compares the elements as Strings, so every element must be a String.
    Collections.sort(list, col);
  }

}
