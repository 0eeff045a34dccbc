/*
 * An integer field drawn as a single text input. A null initial value becomes 0. The display
 * length and maximum length stay -1 unless set, and are passed as they are to the text input along
 * with the raw value and the error state.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class IntegerField extends AbstractIntegerField {

  private int _length = -1;
  private int _maxLength = -1;

  public IntegerField(String name, LocalizedString label, Integer initialValue) {
    super(name, label, initialValue == null ? new Integer(0) : initialValue);
  }

  public IntegerField(String name, LocalizedString label) {
    this(name, label, new Integer(0));
  }

  public void setLength(int length) {
    _length = length;
  }

  public void setMaxLength(int maxLength) {
    _maxLength = maxLength;
  }
  
  protected void renderInputCell(RequestContext context, HtmlWriter out)
  throws IOException {
    // The input is named with the fully qualified name for this request.
    Html.renderTextInput(context, out, getFullyQualifiedName(context),
        getRawValue(), _length, _maxLength, false, isErroneous());
  }
}
