package com.belbelio.libs.htmlgui;

/**
 * This Interface defines a method to, inject any kind of code into
 * the header area of webpages.
 * By setting {@link com.belbelio.libs.htmlgui.HeaderView#registerHeaderManipulator(HeaderManipulator)}
 * each page supporting header views and showing its header view, also displays the
 * result of this methods.
 */
public interface HeaderManipulator {

    /**
     * Will be inserted into the HTML tag &lt;html&gt;
     *
     * @return HTML String; in particular any text like attribute='value'
     */
    String getAdditionalHTMLElementAttributes();

    /**
     * Will be inserted before the header layer
     *
     * @return HTML String; in particular any text starting with a doctype and followed by valid html doc
     */
    String getAdditionalHTMLElementContent();

    /**
     * Will be inserted into the HTML tag &lt;head&gt;
     *
     * @return HTML String; in particular any html element using the head element as top level node
     */
    String getAdditionalHEADElementContent();

    /**
     * Will be inserted into the HTML tag &lt;body&gt;
     *
     * @return HTML String; in particular any text like attribute='value'
     */
    String getAdditionalBODYElementAttributes();
}
