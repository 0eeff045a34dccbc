package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.ecs.html.TextArea;

/**
 * An input field for a multiline string. Assumes a List as internal value.
 * There are <code>getRows()</code> rows in the resulting textarea element
 * displaying <code>getColumns()</code> characters in length each.
 */
public class ListEditFieldView extends TextAreaEditFieldView {
    /**
     * Constructor for ListEditField.
     * @param dataKey
     */
    public ListEditFieldView(String dataKey) {
        this(dataKey, 0, 0);
    }

    /**
     * Constructor for ListEditField.
     * @param dataKey
     * @param rows
     */
    public ListEditFieldView(String dataKey, int rows) {
        this(dataKey, rows, 0);
    }

    /**
     * Constructor for ListEditField.
     * @param dataKey
     * @param rows
     * @param columns
     */
    public ListEditFieldView(String dataKey, int rows, int columns) {
        super(dataKey, rows, columns);
    }

    /**
     * Splits the stored string into a list of trimmed lines.
     */
    public Object getStoreValueForValue(Object value) {
        if (isValueConsideredNull(value))
            return new Vector();
        value = super.getStoreValueForValue(value);
        StringTokenizer tokenizer = new StringTokenizer((String)value, "\n");
        Vector stringList = new Vector();
        while (tokenizer.hasMoreTokens())
            stringList.add(tokenizer.nextToken().trim());
        return stringList;
    }

    /**
     * Formats the list as a string
     * where the elements are one line below the other.
     */
    private String formatListAsString(Object value) {
        if (value instanceof List)  {
            StringBuffer buffer = new StringBuffer();
            int iterationCount = ((List)value).size();
            for (int i = 0; i < iterationCount; i++) {
                if (i > 0)
                    buffer.append("\n");
                buffer.append(((List)value).get(i).toString());
            }
            return buffer.toString();
        }
        else    return value.toString();
    }

    /**
     * Return HTML for this component in editable mode.
     * Returns a &lt;textarea&gt; element with one list element per line.
     */
    public String editableValueAsHTML()  {
        TextArea element = new TextArea(
                                    getRequestParameterName(),
                                    getRows(), getColumns());
        String value = formatListAsString(getValue());
               element.setWrap("VIRTUAL");
               element.addElement(HtmlDisplayValue.htmlDisplayValue(value));
        return element.toString();
    }
}
