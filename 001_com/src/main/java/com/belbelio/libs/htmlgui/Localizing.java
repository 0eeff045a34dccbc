/*
 * Declares a string lookup by key, with an optional parameter array.
 */
package com.belbelio.libs.htmlgui;

public interface Localizing {

  public String getLocalizedString(String key);

  public String getLocalizedString(String key, Object[] parameters);

}
