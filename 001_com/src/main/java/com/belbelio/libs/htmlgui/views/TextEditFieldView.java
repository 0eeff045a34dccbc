package com.belbelio.libs.htmlgui.views;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;

/**
 * An <code>TextEditFieldView</code> displays any short text. This text may
 * be modified using the editing view.
 */
public class TextEditFieldView extends SizeableEditFieldView {

	/** Constant for a default maximum length. */
    public static final int DEFAULT_MAX_LENGTH = 250;

    private int _maxLength;

    /**
     * Creates a new edit view instance with the specified key, a default text
     * field size (35) and the default maximum length (250).
     *
     */
    public TextEditFieldView(String key) {
        this(key, DEFAULT_SIZE, DEFAULT_MAX_LENGTH);
    }

    /**
     * Creates a new edit view instance with the specified key, and the
     * specified text field size. The maximum length is set to its default
     * value (250 characters).
     *
     * @param size      the text field size.
     */
    public TextEditFieldView(String key, int size) {
        this(key, size, DEFAULT_MAX_LENGTH);
    }

    /**
     * Creates a new edit view instance with the specified key, the specified
     * text field size and maximum length.
     *
     * @param size        the text field size.
     * @param maxLength   the maximum length.
     */
    public TextEditFieldView(String key, int size, int maxLength) {
        super(key, size);
        setMaxLength(maxLength);
    }

    /**
     * Returns the maximum length for the text field.
     *
     * @return   the maximum length for the text field.
     */
    public int getMaxLength() {
        return _maxLength;
    }

    /**
     * Sets the maximum length for the text field.
     *
     * @param  maxLength  the maximum length for the text field.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength == 0) {
            maxLength = DEFAULT_MAX_LENGTH;
        }
        _maxLength = maxLength;
    }

    /**
     * Returns html code representing the value.
     *
     * @return html code representing the value.
     */
   public String editableValueAsHTML() {
        Input input = inputField("TEXT");
        input.setMaxlength(_maxLength);
        return input.toString();
    }

    /**
     * Prints the view to the servlet output stream.
     *
     * @param   out        the JspWriter to print on.
     * @param   request    the servlet request.
     * @param   response   the servlet response.
     * @param   size       the size of the text field.
     * @param   maxLength  the maximum length for the text in the text field.
     */
    public void printHTML(JspWriter out,
                          HttpServletRequest request, HttpServletResponse response,
                          int size, int maxLength) throws IOException, ServletException {
      setMaxLength(maxLength);
        printHTML(out, request, response, size);
    }
}
