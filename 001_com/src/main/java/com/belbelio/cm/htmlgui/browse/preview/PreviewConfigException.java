package com.belbelio.cm.htmlgui.browse.preview;

/**
 * Thrown on incomplete or faulty preview configuration.
 */
public class PreviewConfigException extends Exception {
   /**
    * Package-private, so only classes in this package throw it.
    */
   PreviewConfigException(String message) {
      super(message);
   }
}
