package com.belbelio.cm.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.htmlgui.views.BooleanEditFieldView;
import com.belbelio.libs.htmlgui.views.EditFieldViewFactory;
import com.belbelio.libs.htmlgui.views.RadioEditFieldView;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

import java.util.List;
import java.util.Map;

/**
 * The base class for an attribute of an objectclass.
 */
public class CMObjClassAttributeView extends View {

  /** This is the name of the jsp template that this view is using. */
  protected static final String JSP_OBJ_CLASS_ATTRIBUTE_VIEW = "CMObjClassAttributeJSPView.jsp";

  /**
   * Prepended to the keys of the created edit fields; the names passed to registerSubView stay
   * unprefixed.
   */
  private String           _subViewKeyPrefix;
  private List             _presetOptionList;
  private boolean          _isMandatory;
  private Map              _editFieldSpec;
  private boolean          _hasBodyTemplate;
  private boolean          _hasTitle;
  private String           _attributeType;


  /**
   * Creates a new <code>CMObjClassAttributeView</code>.
   * @param subViewKeyPrefix
   *      the key prefix for all subviews
   * @param presetOptionList
   *      a <code>List</code> of options
   * @param isMandatory
   *      specify if this attribute <b>can</b> be mandatory. If yes the subview which
   *      is used to specify the mandatory flag of the attribute is registered
   *      to the key <code>attributeMandatory</code>
   * @param editFieldSpec
   *      a hashmap that describes the edit field spec of the attribute. This view generates
   *      the subviews based on this hashmap using the <code>EditFieldViewFactory</code>.
   *      If <code>null</code> this view does not have a preset view
   * @param hasBodyTemplate
   *      specify if this view has a body template name field
   */
  public CMObjClassAttributeView(String subViewKeyPrefix,
                                List presetOptionList,
                                boolean isMandatory,
                                Map editFieldSpec,
                                boolean hasBodyTemplate) {
    _subViewKeyPrefix = subViewKeyPrefix;
    _presetOptionList = presetOptionList;
    _isMandatory      = isMandatory;
    _editFieldSpec    = editFieldSpec;
    _hasBodyTemplate  = hasBodyTemplate;
    // Stays null for every constructor except the one taking a String attributeType, so the
    // factory then gets no attribute type.
    _attributeType    = null;
    // The title subview is on by default; only the constructor with a boolean hasTitle can turn it
    // off.
    _hasTitle         = true;
  }

  /**
   * Creates a new <code>CMObjClassAttributeView</code>.
   * @param subViewKeyPrefix
   *      the key prefix for all subviews
   * @param presetOptionList
   *      a <code>List</code> of options
   * @param isMandatory
   *      specify if this attribute <b>can</b> be mandatory. If yes the subview which
   *      is used to specify the mandatory flag of the attribute is registered
   *      to the key <code>attributeMandatory</code>
   * @param editFieldSpec
   *      a hashmap that describes the edit field spec of the attribute. This view generates
   *      the subviews based on this hashmap using the <code>EditFieldViewFactory</code>.
   *      If <code>null</code> this view does not have a preset view
   * @param hasBodyTemplate
   *      specify if this view has a body template name field
   * @param attributeType
   *      specify the type of the edit field. This is only interesting for attribute types
   *      <b>with</b> a spec.
   */
  public CMObjClassAttributeView(String subViewKeyPrefix,
                                List presetOptionList,
                                boolean isMandatory,
                                Map editFieldSpec,
                                boolean hasBodyTemplate,
                                String attributeType) {
    this(subViewKeyPrefix, presetOptionList, isMandatory, editFieldSpec, hasBodyTemplate);

    _attributeType = attributeType;
  }

  /**
   * Creates a new <code>CMObjClassAttributeView</code>.
   * @param subViewKeyPrefix
   *      the key prefix for all subviews
   * @param presetOptionList
   *      a <code>List</code> of options
   * @param isMandatory
   *      specify if this attribute <b>can</b> be mandatory
   * @param editFieldSpec
   *      a hashmap that describes the edit field spec of the attribute.
   *      If <code>null</code> this view does not have a preset view
   * @param hasBodyTemplate
   *      specify if this view has a body template name field
   * @param hasTitle
   *      specify if this type of attribute has a title
   */
  public CMObjClassAttributeView(String subViewKeyPrefix,
                                List presetOptionList,
                                boolean isMandatory,
                                Map editFieldSpec,
                                boolean hasBodyTemplate,
                                boolean hasTitle) {
    this(subViewKeyPrefix, presetOptionList, isMandatory, editFieldSpec, hasBodyTemplate);

    _hasTitle = hasTitle;
  }

  /**
   * Creates a new <code>CMObjClassAttributeView</code>.
   * The <code>hasBodyText</code> flag is not used.
   * @param subViewKeyPrefix
   *      the key prefix for all subviews
   * @param hasBodyText
   *      ignored
   * @param presetOptionList
   *      a <code>List</code> of options (see
   *      {@link CMObjClassEditPageServlet#KEY_ATTRIBUTE_OPTION_NOT_PRESET} and so on)
   * @param isMandatory
   *      specify if this attribute <b>can</b> be mandatory
   * @param editFieldSpec
   *      a hashmap that describes the edit field spec of the attribute.
   *      If <code>null</code> this view does not have a preset view
   * @param hasBodyTemplate
   *      specify if this view has a body template name field
   *
   * @see CMObjClassEditPageServlet#KEY_ATTRIBUTE_OPTION_NOT_PRESET
   */
  public CMObjClassAttributeView(String subViewKeyPrefix,
                                boolean hasBodyText,
                                List presetOptionList,
                                boolean isMandatory,
                                Map editFieldSpec,
                                boolean hasBodyTemplate) {
    // hasBodyText is dropped, so this behaves exactly like the five-argument constructor.
    this(subViewKeyPrefix, presetOptionList, isMandatory, editFieldSpec, hasBodyTemplate);
  }

  /**
   * Returns the name of the jsp template that this view is using.
   *
   * @return the jsp file name of the view template
   */
  protected String getJSPViewName() {
    return JSP_OBJ_CLASS_ATTRIBUTE_VIEW;
  }

  /**
   * Method is called when the object is initialized. It only registers
   * all subviews of this view.
   */
  protected void initialize() {
    initMainSubViews();
  }

  /**
   * Example: prefix 'attribute_blob_' and key 'title' give 'attribute_blob_title'.
   */
  private String makeSubViewKey(String key) {
    return new StringBuffer().append(_subViewKeyPrefix).append(key).toString();
  }

  /**
   * Registers subviews in this order: title, mandatory flag, body template name, preset option,
   * preset value. Each is registered only when its flag is set or, for the two preset views, when
   * editFieldSpec is non-null.
   */
  protected void initMainSubViews() {
    try {
      if(_hasTitle) {
        TextEditFieldView titleView = new TextEditFieldView(
            makeSubViewKey("title"));
        // The title is shown but cannot be edited in this view.
        titleView.setIsReadOnly();
        registerSubView(titleView, "title");
      }

      if(_isMandatory) {
        registerSubView(new BooleanEditFieldView(makeSubViewKey(CMObjClassEditPageServlet.KEY_ATTRIBUTE_MANDATORY)), CMObjClassEditPageServlet.KEY_ATTRIBUTE_MANDATORY);
      }

      if(_hasBodyTemplate) {
        // Unlike the other fields, this key gets no prefix, so it is the same for every attribute
        // view.
        TextEditFieldView bodyView = new TextEditFieldView("bodyTemplateName");
        registerSubView(bodyView, "bodyTemplateName");
      }

      // When editFieldSpec is non-null, presetOptionList must be non-null too, because the radio
      // options and the contains check below use it unguarded.
      if(_editFieldSpec != null) {
      registerSubView(new RadioEditFieldView(
                          makeSubViewKey(CMObjClassEditPageServlet.KEY_ATTRIBUTE_PRESET_OPTION),
                          _presetOptionList,
                          getLocalizedList(_presetOptionList),
                          false),
                      CMObjClassEditPageServlet.KEY_ATTRIBUTE_PRESET_OPTION);
      // The preset value view exists only when the preset option is among the offered choices. The
      // radio view above is registered regardless.
      if(_presetOptionList.contains(CMObjClassEditPageServlet.KEY_ATTRIBUTE_OPTION_PRESET)) {
        // The top-level view must be a StatelessPage or the cast throws ClassCastException, so
        // this view has to be attached to its page before initialize runs.
        View view = EditFieldViewFactory.createSimpleViewFromSpec(_editFieldSpec,
                                                                  ((StatelessPage)getTopLevelView()).getSystemInfo().getClient(),
                                                                  getLocalizer(),
                                                                  _attributeType);
        registerSubView(view, CMObjClassEditPageServlet.KEY_ATTRIBUTE_PRESET);
      }
      }

     }
    catch (NameAlreadyUsedException e) {
      // NameAlreadyUsedException means a name was registered twice. It is rethrown unchecked with
      // only its message text.
      throw new RuntimeException(e.toString());
    }
  }

}
