/*
 * Holds integer error codes as shared constants for permission, key, reference and system
 * failures; codes in the same group share their leading digits.
 */
package com.belbelio.cm.htmlgui;

public interface CMErrorCodes {

public static final int ERROR_PERMISSION_PERMISSION_DENIED = 20000;
public static final int ERROR_PERMISSION_OBJECT_GET_PERMISSION_DENIED = 20015;


public static final int ERROR_KEY_UNKNOWN_CONTENT_CANNOT_GET = 30011;

public static final int ERROR_REFERENCE_XMLAPI_NO_ENTRY_FOUND = 60001;
public static final int ERROR_REFERENCE_XMLAPI_NO_OBJECT_FOUND = 60009;
public static final int ERROR_REFERENCE_OBJCLASS_NOT_FOUND = 60024;

public static final int ERROR_SYSTEM_OBJECT_INVALID_OBJ_CLASS = 100117;


}
