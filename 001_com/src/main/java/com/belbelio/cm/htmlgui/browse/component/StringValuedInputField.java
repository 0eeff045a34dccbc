package com.belbelio.cm.htmlgui.browse.component;

/**
 * Marker interface for {@link Field}s with String values.
 */
public interface StringValuedInputField extends Field {

}
