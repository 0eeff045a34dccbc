package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.ecs.html.BR;
import org.apache.ecs.html.Input;

/**
 * see superclass. <br>
 * The keys (the value passed to the constructor as values list)
 * must have the type String. The titles may be any type of object.
 * Attention: If you call a modifying method (addEntry, removeEntry) on the keys or value parameter
 * then it will affect this view and may cause weired/ not anticipated troubles!
 */
public class RadioEditFieldView extends SelectionEditFieldView {

  /**
   * Constructor; the settings by SelectionEditFieldView automaitcally apply:
   *  - no entries
   */

  public RadioEditFieldView(String key) {
      this(key, new Vector());
  }

  /**
   * Constructor; the settings by SelectionEditFieldView automaitcally apply:
   *  - values are used for titles too
   */
  public RadioEditFieldView(String key, List<String> values) {
      this (key, values, values);
  }

  public RadioEditFieldView(String key, List<String> values, List<String> titles) {
      super(key, values, titles);
  }

  public RadioEditFieldView(String key, List<String> values, List<String> titles, boolean sortEntries) {
      super(key, values, titles, sortEntries);
  }

  /**
   * Returns the BoxType. Could also set the type to RadioButton or CheckBox
   */
  protected String getBoxType() {
      return "RADIO";
  }

  /**
   * Helper method for creation of the box representation.
   */
  private void appendBoxStringToStringBuffer(StringBuffer buffer, String value, boolean isChecked) {
      String title = (String)getValuesMap().get(value);
      // Falls back to the value when no title is mapped.
      if (title == null) title = value;
      BR br = new BR();
      Input input = new Input(getBoxType(), getRequestParameterName(), StringUtils.getEncodedHTMLString(value));
      input.setChecked(isChecked);

      buffer.append(input.toString());
      buffer.append(" ");
      buffer.append(StringUtils.getEncodedHTMLString(title));
      buffer.append(br.toString());
  }

  /**
   * Appends the value as one more checked Button to the buffer, if it is not
   * a null value.
   */
  protected void addValueNotInValuesToStringBuffer(StringBuffer buffer) {
      // A null-like value adds no box, so no box ends up checked.
      if(!isValueConsideredNull(getValue())) {
          appendBoxStringToStringBuffer(buffer, getValue().toString(), true);
      }
  }

  /**
   * Returns html-code representing a series of radioButtons.
   * These Buttons are from now on referred to as boxes to unifiy for future check buttons.
   */
  @Override
  protected String editableValueAsHTML() {
      StringBuffer buffer = new StringBuffer();

      Iterator<String> valuesIterator = getValues().iterator();
      boolean isValueInValues = false;

      while(valuesIterator.hasNext()) {
          String value = valuesIterator.next();
          boolean isChecked = getIsValueSelected(value);

          appendBoxStringToStringBuffer(buffer, value, isChecked);

          if (isChecked) {
              isValueInValues = true;
          }
      }
      // Appends the current value as an extra checked box when none of the listed values matched
      // it.
      if (!isValueInValues) {
          addValueNotInValuesToStringBuffer(buffer);
      }
      return buffer.toString();
  }
}
