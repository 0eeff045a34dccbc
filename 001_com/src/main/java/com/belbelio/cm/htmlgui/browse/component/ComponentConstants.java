/*
 * Holds shared string constants for the browse components: one localizer base name and the message
 * keys for error messages.
 */
package com.belbelio.cm.htmlgui.browse.component;

public class ComponentConstants {

    public static final String COMMON_LOCALIZER_BASE_NAME =
        "com.belbelio.cm.htmlgui.browse.component.Components";

    /**
     * These values are keys, not display text; each is its constant's name in lower case.
     */
    public static final String ERROR_FIELD_IS_EMPTY =
        "error_field_is_empty";
    public static final String ERROR_INVALID_INPUT_ON_THIS_PAGE =
        "error_invalid_input_on_this_page";
    public static final String ERROR_FILE_DOES_NOT_EXIST =
        "error_file_does_not_exist";
}
