package com.belbelio.cm.htmlgui.browse.inspector;

import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * A view must have a template and titles. Its name is optional and is completed during
 * afterPropertiesSet().
 */
public class View extends AbstractBean implements InspectorConfig, InitializingBean {

  /**
   * The filename of the main template for the view.
   */
  private String _template;

  /**
   * The name of the view.
   */
  private String _name;

  /**
   * The title of the view.
   */
  private LocalizedText _title;

  /**
   * Returns the filename of the main template.
   * 
   * @return the filename of the main template
   */
  String getTemplate() {
    return _template;
  }

  /**
   * Sets the filename of the main template.
   * 
   * @param filename the filename of the main template
   */
  public void setTemplate(String filename) {
    _template = filename;
  }

  /**
   * Returns the translated title of the view.
   * 
   * @return the translated title of the view
   */
  final LocalizedString getTitle() {
    return _title;
  }

  /**
   * Returns the name of the view.
   * 
   * @return the name of the view
   */
  String getName() {
    return _name;
  }

  /**
   * Sets the name of the view.
   * 
   * @param name the name of the view
   */
  public void setName(String name) {
    _name = name;
  }

  /**
   * Sets the localized title of the view.
   * 
   * @param titles a map with the locale as key and the localized title for this locale
   */
  public final void setTitles(final Map titles) {
    _title = new LocalizedText(titles);
  }

  /**
   * Spring calls this once all properties are set. A missing template or titles stops startup with
   * IllegalStateException. An unset name falls back to getId(). The name must be settled before
   * the last step, because it becomes the title's default text.
   */
  public void afterPropertiesSet() throws Exception {
    if (_template == null) {
      throw new IllegalStateException("The property 'template' is not set");
    }
    if (_title == null) {
      throw new IllegalStateException("The property 'titles' is not set");
    }
    if (_name == null) { // name is optional
      _name = getId();
    }
    _title.setDefault(_name);
  }

}
