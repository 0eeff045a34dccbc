package com.belbelio.cm.htmlgui.browse.preference;

/**
 * A RolePreference is the supertype of all preferences that could be defined
 * for a {@link Role} element.
 */
public interface RolePreference extends ModifiablePreference {

    /**
     * Declared here so a role preference can be copied through this type.
     */
    Object clone();

}
