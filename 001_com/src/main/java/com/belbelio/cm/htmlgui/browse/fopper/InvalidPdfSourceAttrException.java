package com.belbelio.cm.htmlgui.browse.fopper;

/**
 * Wird geworfen, wenn das pdfSource-Attribut nicht verwendet werden kann.
 */
public class InvalidPdfSourceAttrException extends Exception {
}
