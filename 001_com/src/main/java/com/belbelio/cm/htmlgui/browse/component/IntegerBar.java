/*
 * A clickable horizontal bar for choosing an integer between a minimum and a maximum. It renders
 * as an image input whose CSS background position marks the current value, with optional labels on
 * either side. A click submits its x coordinate, which buttonPressed maps back to a value. A press
 * without coordinates steps through the values instead. The field is always treated as required
 * and always rendered as a table cell.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.util.Point;

import java.io.IOException;
import java.util.List;

public class IntegerBar extends AbstractField implements SubmitButtonListener {

  protected final SubmitButton _button;
  private static final String BACKGROUND_IMAGE = "transparent.png";

  private int _minValue = 0;
  private int _maxValue = 100;
  private int _width;
  /**
   * The marker is 8 pixels wide. Its centre width of 6 offsets both the style width and the
   * click-to-value mapping.
   */
  private static final int MARKER_WIDTH = 8;
  private static final int MARKER_CENTER_WIDTH = MARKER_WIDTH - 2;
  private int _currentValue;
  private LocalizedString _minLabel = null;
  private LocalizedString _maxLabel = null;
  
  
  public IntegerBar(String name, LocalizedString label, Integer initialValue) {
    super(name, label);

    // The width is computed from the defaults 0 and 100, giving 101 pixels. Later setMinimum or
    // setMaximum calls do not change it, so setWidth must be called to match a new range.
    _width = _maxValue - _minValue + 1;

    // A null initial value leaves the value at 0, even if the minimum is later set above 0.
    if (initialValue != null) {
      _currentValue = initialValue.intValue();
    }

    _button = new SubmitButton("bar");
    _button.addSubmitButtonListener(this);
    add(_button);
  }

  public void setMaximum(int maximum) {
    _maxValue = maximum;
  }

  public void setMinimum(int minimum) {
    _minValue = minimum;
  }

  public void setWidth(int width) {
    _width = width;
  }

  public void setBarLabels(LocalizedString minLabel, LocalizedString maxLabel) {
    _minLabel = minLabel;
    _maxLabel = maxLabel;
  }

  public void buttonPressed(SubmitButtonEvent event) {
    Point point = event.getPoint();
    // A missing point, or (0,0), is treated as a press without a click position. The value then
    // cycles: minimum goes to the integer midpoint, maximum goes to minimum, and anything else
    // goes to maximum. With 0..100 this gives 0, 50, 100, 0.
    if (point == null || (point.x == 0 && point.y == 0)) {
      if (_minValue == _currentValue) {
        int v = (_minValue + _maxValue) / 2;
        _currentValue = v;
      } else if (_maxValue == _currentValue) {
        _currentValue = _minValue;
      } else {
        _currentValue = _maxValue;
      }
    } else {
      _currentValue = toValue(point.x);
    }
  }

  public void render(RequestContext context, HtmlWriter out)
      throws IOException {
    List locales = context.getPreferredLocales();
    // The bar is widened by the marker centre minus one pixel; with the default width of 101 this
    // is "width: 106px;".
    String style = "width: " + (_width + MARKER_CENTER_WIDTH - 1) +
                "px;";
    Html.renderFieldStart(locales, out, this);

    int position = toCoordinate(_currentValue);
    // Shifting the background image horizontally is what places the marker at the current value.
    style = style + " background-position: " + position + "px 50%;";

    out.write("<table><tr><td>");
    
    if (_minLabel != null) {
      out.write(_minLabel, locales);
      out.write("</td><td>");
    }
    
    out.write("<span");
    Html.renderParam(out, "class", "horizontal bar");
    out.write(">");

    String stringValue = Integer.toString(_currentValue);
    LocalizedString locStringValue = new LocalizedText(stringValue);
    
    Html.renderImageInput(
        context, out, _button, BACKGROUND_IMAGE,
        stringValue, locStringValue, locStringValue, 
        false, null, null);

    // The style attribute is appended to the tag opened by renderImageInput, and the tag is then
    // closed.
    Html.renderParam(out, "style", style);
    out.write(">");
    
    out.write("</span>\n");

    if (_maxLabel != null) {
      out.write("</td><td>");
      out.write(_maxLabel, locales);
    }
    
    out.write("</td></tr></table>");
    Html.renderFieldEnd(out, wantsTableCellRendering(), false);
  }

  private int getRange() {
    return _maxValue - _minValue;
  }

  private int toValue(int coordinate) {
    // Doubling the coordinate gives half-pixel precision; subtracting the marker centre width and
    // adding one aligns the click with the marker centre. The result is clamped to 0..2*(width-1).
    // For example, with width 101 and range 0..100, a click at x=53 gives 101, and 100*101/200 =
    // 50. Clicks at x=0 or x=200 clamp to 0 and 100.
    coordinate = coordinate * 2 - MARKER_CENTER_WIDTH + 1;
    if (coordinate < 0)
      coordinate = 0;
    if (coordinate > (_width - 1) * 2)
      coordinate = (_width - 1) * 2;
    // For a width of 1 or less the divider stays 1, avoiding division by zero.
    int divider = _width > 1 ? _width - 1 : 1;
    return ((getRange() * coordinate) / (2 * divider)) + _minValue;
  }

  private int toCoordinate(int value) {
    // The value is scaled from the range onto 0..width-1 and then moved one pixel left. With width
    // 101 and range 0..100, the value 50 gives 49 and the value 0 gives -1. A zero range skips the
    // division.
    int position = value;
    position -= _minValue;
    int range = getRange();
    position *= (_width - 1);
    if (range != 0) {
      position /= range;
    }
    position--;
    return position;
  }

  public boolean hasFieldValue() {
    return true;
  }

  public Object getFieldValue() {
    // The value is always present and is returned boxed as an Integer.
    return new Integer(_currentValue);
  }

  public void setWantsTableCellRendering(boolean asTableCell) {
    if (!asTableCell) {
      throw new UnsupportedOperationException(
          "Field has to rendered as table cells!");
    }
  }

  public boolean wantsTableCellRendering() {
    return true;
  }

  public void setFieldValue(Object value) {
    // Only a non-null Integer is accepted, and it is stored without checking it against the
    // minimum or maximum.
    if (value instanceof Integer) {
      _currentValue = ((Integer) value).intValue();
    } else {
      throw new IllegalArgumentException("The value '" + value
          + "' is not a non-null Integer.");
    }
  }
  
  public void setMarked(boolean marked) {
    throw new UnsupportedOperationException("Not supported.");
  }

  /**
   * Calling this method with <code>required = false</code> throws
   * an <code>IllegalArgumentException</code> since the field is always required.
   * 
   * <p>Calling this method is basically an indication that there should be such a
   * requirement.</p>
   */
  public void setRequired(boolean required) {
    if (!required) {
      throw new IllegalArgumentException("Argument is not true.");
    }
  }
}
