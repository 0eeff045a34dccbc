package com.belbelio.cm.htmlgui.browse.menu.registry;

/**
 * This exception is thrown when an item with the expected class is requested but a
 * different class is actually present.
 */
public class InvalidItemClassException extends ItemException {

  /**
   * Fixed serial ID, so serialized instances stay readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 4796356624769792798L;

  private Class _itemClass;

  private Class _expectedClass;

  public InvalidItemClassException(Class itemClass, Class expectedClass) {
    _itemClass = itemClass;
    _expectedClass = expectedClass;
  }

  Class getExpectedClass() {
    return _expectedClass;
  }

  Class getItemClass() {
    return _itemClass;
  }

  /**
   * Both classes must be non-null, or building the message throws NullPointerException.
   */
  public String getMessage() {
    return new StringBuffer()
          .append("The item of class ")
          .append(_itemClass.getName())
          .append(" is not an instance of class ")
          .append(_expectedClass.getName())
          .toString();
  }

}
