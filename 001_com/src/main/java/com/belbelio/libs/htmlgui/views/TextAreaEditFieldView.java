package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.TextArea;

/**
 * An <code>TextAreaEditFieldView</code> displays any text. This text may be
 * modified using the editing or read only view.
 */
public class TextAreaEditFieldView extends EditFieldView {

    public static final int DEFAULT_ROWS = 20;
    public static final int DEFAULT_COLUMNS = 50;

    private int _rows;
    private int _columns;

    /**
     * Creates a new view instance with the specified key and default size (20
     * rows, 50 columns).
     *
     */
    public TextAreaEditFieldView(String key) {
        this(key, 0, 0);
    }

    /**
     * Creates a new view instance with the specified key, the specified number
     * of rows and a default number of columns (50).
     *
     * @param rows      the number of rows of the text area.
     */
    public TextAreaEditFieldView(String key, int rows) {
        this(key, rows, 0);
    }

    /**
     * Creates a new view instance with the specified key, the specified number
     * of rows and the specified number of columns.
     *
     * @param rows      the number of rows of the text area.
     * @param columns   the number of columns of the text area.
     */
    public TextAreaEditFieldView(String key, int rows, int columns) {
        super(key);
        setRows(rows);
        setColumns(columns);
    }

    /**
     * Returns the number of rows of the text area.
     *
     * @return   the number of rows of the text area.
     */
    public int getRows() {
        int rows = _rows;
        if (rows == 0) {
            rows = DEFAULT_ROWS;
        }
        return rows;
    }

    /**
     * Sets the number of rows.
     *
     * @param  rows  the number of rows.
     */
    public void setRows(int rows) {
      _rows = rows;
    }

    /**
     * Returns the number of columns of the text area.
     *
     * @return   the number of columns of the text area.
     */
    public int getColumns() {
        int columns = _columns;
        if (columns == 0) {
            columns = DEFAULT_COLUMNS;
        }
        return columns;
    }

    /**
     * Sets the number of columns of the text area.
     *
     * @param  columns  the number of columns of the text area.
     */
    public void setColumns(int columns) {
      _columns = columns;
    }

    /**
     * Returns the view as an HTML string.
     *
     * @return   the view as an HTML string.
     */
    public String editableValueAsHTML() {
        TextArea textArea = new TextArea(getRequestParameterName(),
                                         getRows(), getColumns());
        textArea.setWrap("VIRTUAL");
        textArea.addElement(HtmlDisplayValue.htmlDisplayValue(getValue(), getLocalizer()));
        return textArea.toString();
    }

    /**
     * Prints the view to the servlet output stream.
     *
     * @param   out        the JspWriter to print on.
     * @param   request    the servlet request.
     * @param   response   the servlet response.
     * @param   rows       the number of rows of the text area.
     * @param   columns    the number of columns of the text area.
     */
    public void printHTML(JspWriter out,
                          HttpServletRequest request, HttpServletResponse response,
                          int rows, int columns) throws IOException, ServletException {
        setRows(rows);
        setColumns(columns);
        printHTML(out, request, response);
    }
}
