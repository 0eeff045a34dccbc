package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.oif.PseudoUri;

/**
 * Destination of an hyperlink.
 */
public class LinkDestination {

   protected final PseudoUri _linkUrl;

   LinkDestination(PseudoUri linkUri) {
      // The assertion only checks when assertions are enabled. Otherwise a null URI fails later,
      // in getLinkUrl.
      assert(linkUri != null);
      _linkUrl = linkUri;
   }
   
   /**
    * Returns the URI string corresponding to this link destination.
    */
   public String getLinkUrl() {
      return _linkUrl.getValue();
   }

   /**
    * Returns a string representation for debugging purpose only.
    */
   @Override
   public String toString() {
     return _linkUrl.toString();
   }

}
