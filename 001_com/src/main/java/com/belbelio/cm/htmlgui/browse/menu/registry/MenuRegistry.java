/*
 * Registry of menu and toolbar items, defined as beans in the beans element of the contentMenu
 * system configuration. It also loads the XML layouts for the menu bar and the toolbar. After bean
 * setup, initialized reads the two layout resources named by setMenuBar and setToolbar through the
 * resource loader and keeps their root elements. createMenuBar and createToolbar then build bars
 * from those elements, passing this registry for item lookup. Items are fetched by id, and missing
 * or wrongly typed beans are reported as item exceptions.
 */
package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.menu.Toolbar;
import com.belbelio.libs.bean.ConfigAdaptableBeanRegistry;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MenuRegistry extends ConfigAdaptableBeanRegistry implements ResourceLoaderAware {

  private ResourceLoader _resourceLoader;

  /**
   * Resource locations of the two layout files; a null location means that layout is not read.
   */
  private String _menuBar;
  private String _toolbar;

  /**
   * Root elements of the parsed layouts, null until read.
   */
  private Element _menuBarConfig;
  private Element _toolbarConfig;

  public void setMenuBar(String menuBar) {
    _menuBar = menuBar;
  }

  public void setToolbar(String toolbar) {
    _toolbar = toolbar;
  }

  /**
   * Parses without validation and with external general and parameter entities turned off, so
   * entity references to outside resources are not resolved. A factory that rejects these features
   * raises an Error rather than a checked exception.
   */
  private Element readDOMFromStream(InputStream xmlStream) throws IOException, SAXException {
    try {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      builderFactory.setValidating(false);
      // do not resolve external entities
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(new InputSource(xmlStream));
      return document.getDocumentElement();
    } catch (ParserConfigurationException e) {
      throw new MissingDefaultImplementationError("Misconfigured document builder");
    }
  }

  public void readMenuBarConfig(InputStream xmlStream) throws IOException, SAXException {
    _menuBarConfig = readDOMFromStream(xmlStream);
  }

  /**
   * Uses the element stored by readMenuBarConfig, so that call or initialized must run first;
   * otherwise the bar receives null.
   */
  public MenuBar createMenuBar(ViewManager manager) throws ParseException {
    return new MenuBar(_menuBarConfig, this, manager);
  }

  public void readToolbarConfig(InputStream xmlStream) throws IOException, SAXException {
    _toolbarConfig = readDOMFromStream(xmlStream);
  }

  /**
   * Like createMenuBar, this depends on readToolbarConfig having stored the toolbar element.
   */
  public Toolbar createToolbar(ViewManager manager) {
    return new Toolbar(_toolbarConfig, this, manager);
  }

  /**
   * Returns the item with the given ID.
   * @param id the item's ID
   * @exception ItemDoesNotExistException if no item with the given ID exists or it is not an item
   * @exception InvalidItemClassException if an item with the given ID exists, but it is
   * not an action item
   */
  public ActionItem getActionItem(String id) throws
      ItemDoesNotExistException,
      InvalidItemClassException {
    // getItem has already thrown for an unknown id. An Item of another type fails here, and the
    // exception names its actual class.
    Item item = getItem(id);
    if (!(item instanceof ActionItem)) {
      throw new InvalidItemClassException(item.getClass(), ActionItem.class);
    }
    return (ActionItem) item;
  }

  /**
   * Returns the item with the given ID.
   * @param id the item's ID
   * @exception ItemDoesNotExistException if no item with the given ID exists or it is not an item
   */
  public Item getItem(String id) throws ItemDoesNotExistException {
    try {
      Object bean = getBean(id);
      // A bean with this id that is not an Item is reported the same way as an unknown id.
      if (!(bean instanceof Item)) {
        throw new ItemDoesNotExistException(id);
      }
      return (Item) bean;
    } catch (NoSuchBeanDefinitionException e) {
      throw new ItemDoesNotExistException(id);
    }
  }

  /**
   * Runs after the bean definitions are set up, and setResourceLoader must have been called before
   * it. Read and parse failures are wrapped in BeanInitializationException, so the registry fails
   * to start rather than running without a layout.
   */
  public void initialized() throws BeansException {
    super.initialized();
    try {
      if (_menuBar != null) {
        logger.debug("Read menu bar: " + _menuBar);
        readMenuBarConfig(_resourceLoader.getResource(_menuBar).getInputStream());
      }
      if (_toolbar != null) {
        logger.debug("Read toolbar: " + _toolbar);
        readToolbarConfig(_resourceLoader.getResource(_toolbar).getInputStream());
      }
    } catch (IOException e) {
      throw new BeanInitializationException("Cannot read config", e);
    } catch (SAXException e) {
      throw new BeanInitializationException("Cannot parse config", e);
    }
  }

  public void setResourceLoader(ResourceLoader resourceLoader) {
    _resourceLoader = resourceLoader;
  }

  /**
   * Item definitions come from the beans child of the contentMenu element in the system
   * preferences.
   */
  protected Element getBeansElement() {
    Element contentInspectorsElement = (Element) SystemInfo.getInstance().getSystemPreferences().
            getConfig("contentMenu");
    return getElement(contentInspectorsElement, "beans");
  }
}
