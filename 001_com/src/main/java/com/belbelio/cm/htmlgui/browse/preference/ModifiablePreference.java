package com.belbelio.cm.htmlgui.browse.preference;

/** Interface for preferences implemented in this package which offer setting
  * of the preferences value.
  */
interface ModifiablePreference extends Preference {
    /**
     * The implementations shown reject null here. MapPreference also calls setName on its item
     * preference once per map entry.
     */
    void setValue(Object value) throws IllegalArgumentException;
    
    /** Inofficial method to rename a preference. Should only be used in
      * MapPreferences.
      */
    void setName(String name);
}
