package com.belbelio.cm.htmlgui.browse.preview;

/**
 * Computes the path to be previewed.
 */
public interface UriComputation {

    /**
     * Return the path to preview.
     */
    public String getPreviewPath();

}
