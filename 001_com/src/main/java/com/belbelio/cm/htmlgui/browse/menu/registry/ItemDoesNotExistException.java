package com.belbelio.cm.htmlgui.browse.menu.registry;

/**
 * This exception is thrown when an item is requested but it does not exist.
 */
public class ItemDoesNotExistException extends ItemException {

  private static final long serialVersionUID = 5917625969299994488L;

  private String _id;

  public ItemDoesNotExistException(String id) {
    _id = id;
  }

  public String getId() {
    return _id;
  }

  /**
   * A null ID appears as 'null' in the message.
   */
  public String getMessage() {
    return new StringBuffer().append("Item with ID '").append(_id).append("' does not exist.").toString();
  }

}
