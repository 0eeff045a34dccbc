package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * A multi line input box with the dimensions specified by the number of rows and columns to be
 * displayed.
 */
public class TextArea extends AbstractTextField {
    private int _rows;
    private int _cols;
    private boolean _containsSourceCode;
    private boolean _resizable;
    private String _style = null;

    public TextArea(String name, LocalizedString label, String initialValue, int rows, int cols,
    boolean containsSourceCode) {
        super(name, label, initialValue);
        setMultiLine(true);
        _rows = rows;
        _cols = cols;
        _containsSourceCode = containsSourceCode;
        // Text areas are not resizable by default, and _style stays null until setStyle is called.
        _resizable = false;
    }

    /**
     * The number of rows.
     *
     * @return The number of rows.
     */
    public int getRows() {
        return _rows;
    }

    /**
     * The number of columns.
     *
     * @return The number of columns.
     */
    public int getColumns() {
        return _cols;
    }

    public boolean isResizable() {
        return _resizable;
    }

    public void setIsResizable(boolean resizable) {
        _resizable = resizable;
    }

    public void setStyle(String style) {
        _style = style;
    }

    /**
     * Renders a text area with the specified number of rows and colums.
     *
     * @param ctx The <code>RequestContext</code>.
     * @param out The <code>HtmlWriter</code>
     * @throws IOException Propagated from the underlying operation.
     */
    protected void renderInputCell(RequestContext ctx, HtmlWriter out) throws IOException {
        // Class names are joined with single spaces in a fixed order. Source code, resizable and
        // erroneous gives "code txtarea alert"; only erroneous gives "alert".
        StringBuffer cssClass = new StringBuffer();
        if (_containsSourceCode) {
            cssClass.append("code");
        }
        if (isResizable()) {
            cssClass.append((cssClass.length() > 0) ? " txtarea" : "txtarea");
        }
        if (isErroneous()) {
            cssClass.append((cssClass.length() > 0) ? " alert" : "alert");
        }
        // With no class at all, null is passed instead of an empty string. The raw value is
        // written back, so rejected input stays visible for correction.
        Html.renderTextArea(out, getFullyQualifiedName(ctx), getRawValue(), _rows, _cols,
        (cssClass.length() > 0) ? cssClass.toString() : null, _style);
    }

    public boolean containsSourceCode() {
        return _containsSourceCode;
    }
}
