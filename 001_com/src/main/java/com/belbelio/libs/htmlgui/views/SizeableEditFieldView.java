/*
 * Builds the HTML input element for an edit field with an adjustable character width. The width
 * lives in one field, set through the constructors or setSize. inputField combines the request
 * parameter name, the localized display value and that width into an Apache ECS Input. The
 * four-argument printHTML overload stores a width and then hands off to the ordinary
 * three-argument printHTML.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;

/**
 * EditFieldView med inställbar teckenbredd för inputfältet.
 */
public class SizeableEditFieldView extends EditFieldView {

  /** Default sizeValue for the input fields. */
  public static final int DEFAULT_SIZE = 35;

  /**
   * The width is not validated, so zero or negative values reach Input.setSize unchanged.
   */
  private int _size;// inputfältets teckenbredd
  // ------------------------------------------------------------------------------------------
  // Initialisering
  // ------------------------------------------------------------------------------------------
  public SizeableEditFieldView(String name) {
    // A field created with only a name gets a width of 35.
    this(name, DEFAULT_SIZE);
  }
  public SizeableEditFieldView(String name, int size) {
    super(name);
    this.setSize(size);
  }
  // ------------------------------------------------------------------------------------------
  // Access metoder
  // ------------------------------------------------------------------------------------------
  public int getSize() {
    return this._size;
  }
  public void setSize(int value) {
    this._size = value;
  }
  // ------------------------------------------------------------------------------------------
  // print (JSP)
  // ------------------------------------------------------------------------------------------
  /** Skapar inputfältet med aktuellt värde och teckenbredd. */
  public Input inputField(String inputType) {
    // The current value is turned into display text with this view's localizer before it goes into
    // the input.
    Input input = new Input(inputType, this.getRequestParameterName(),
        HtmlDisplayValue.htmlDisplayValue(this.getValue(), this.getLocalizer()));
    input.setSize(this._size);
    return input;
  }
  /**
   * Used if JSP-file should specify size of field.
   */
  public void printHTML(JspWriter out, HttpServletRequest request,HttpServletResponse response, int size)
      throws IOException, ServletException {
    // The width stays on the view after this call, so later renders keep using it until setSize is
    // called again.
    this.setSize(size);
    this.printHTML(out, request, response);
  }

} // End of class SizeableEditFieldView.
