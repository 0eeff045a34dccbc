/*
 * Holds one Boolean as a checkbox form field. render writes a checkbox that submits "true" and is
 * ticked according to the stored value. update then sets the value from whether the request
 * carries a parameter under the field's fully qualified name. setFieldValue and getFieldValue load
 * and read the value directly, with null turned into false.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class BooleanField extends AbstractField {
    private Boolean _value;

    public BooleanField(String name, LocalizedString label, Boolean value) {
        super(name, label);
        _value = value;
    }

    public BooleanField(String name, LocalizedString label) {
        this(name, label, new Boolean(false));
    }

    public void setMarked(boolean marked) { throw new UnsupportedOperationException("Not supported."); }

    /**
     * Required is ignored because update always stores true or false, so the field can never be
     * empty.
     */
    public void setRequired(boolean required) { }

    public void update(RequestContext context) throws InvalidRequestException, IOException {
        super.update(context);
        // Browsers send no parameter for an unticked box, so only the key's presence matters and
        // the submitted text is never compared.
        String checked = (String)context.getParameters().get(getFullyQualifiedName(context));
        _value = new Boolean(checked != null);
    }

    public void render(RequestContext context, HtmlWriter writer) throws IOException {
        Html.renderFieldStart(context.getPreferredLocales(), writer, this);
        Html.renderCheckbox(context, writer, getFullyQualifiedName(context), "true", _value,
                null, null);
        Html.renderFieldEnd(writer, wantsTableCellRendering(), false);
    }

    public boolean hasFieldValue() {
        return true;
    }

    public void setFieldValue(Object value) {
        if (value == null) {
            _value = Boolean.FALSE;
        } else if (value instanceof Boolean) {
            _value = (Boolean)value;
        } else {
            throw new IllegalArgumentException("The value '" + value + "' of "
                    + "type '" + value.getClass().getName() + "' is not supported.");
        }
    }

    public Object getFieldValue() {
        return _value;
    }

    /**
     * False when the value is null, which only the three-argument constructor can leave in place.
     */
    public boolean isChecked() {
        return _value != null && _value.booleanValue();
    }
}
