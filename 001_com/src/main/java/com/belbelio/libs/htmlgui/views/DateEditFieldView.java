/*
 * A date field rendered as one text input. Submitted text is parsed by the config accessor, and a
 * stored XMLAPICalendar is shown back through HtmlDisplayValue. Parse failures are passed to
 * registerError and its result is thrown. The inherited updateFromRequest stores the parsed value
 * under the view key.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import org.apache.ecs.html.Input;

public class DateEditFieldView extends EditFieldView  {

    /**
     * Used as both the visible size and the maximum input length.
     */
    private static final int FIELD_LENGTH = 30;
    private static final String KEY_DATE_TIME = "dateTime";


    private final ConfigAccessor _accessor;

    public DateEditFieldView(String key,
                             UserConfigAccessor accessor,
                             Localizer localizer) {
        super(key);
        _accessor = accessor;
    }

    /**
     * Reads the dateTime sub-parameter rather than the plain key, because the input is rendered
     * under that qualified name.
     */
    public Object getRequestValue(RequestParameters requestParameters) throws NormalErrorException {

        String dateTimeAsString = (String) requestParameters.get(getFullQualifiedFieldName(KEY_DATE_TIME));
        try {
            // Null or empty text means no date and is returned as null without parsing.
            if(isValueConsideredNull(dateTimeAsString)) {
                return null;
            } else {
                return _accessor.parseDate(dateTimeAsString);
            }
        }
        catch (XMLAPIServerAnswerException e) {
            // Server answer errors are attached to the dateTime field; other localizable errors
            // are registered by their message only.
            throw registerError(e, KEY_DATE_TIME);
        }
        catch (LocalizableException e) {
            throw registerError(e.getMessage());
        }
    }

    private Input getInputElementForKey(String aKey,
                                        String defaultValue,
                                        int fieldLength) {
        Input input = new Input("TEXT",
                                getFullQualifiedFieldName(aKey),
                                defaultValue);
        input.setSize(fieldLength);
        input.setMaxlength(fieldLength);
        return input;
    }

    public String editableValueAsHTML() {

        Object value = getValue();
        String valueAsString = "";
        if(value != null) {
            if (value instanceof XMLAPICalendar) {
                valueAsString = HtmlDisplayValue.htmlDisplayValue(
                    (XMLAPICalendar) value);
            }
            else {
                // Any other non-null value is shown as a String.
                valueAsString = (String) value;
            }
        }
        return getInputElementForKey(KEY_DATE_TIME, valueAsString, FIELD_LENGTH).toString();
    }



    protected String readOnlyValueAsHTML() {
        Object returnValue = getValue();
        if(returnValue != null) {
            if (returnValue instanceof XMLAPICalendar) {
                return HtmlDisplayValue.htmlDisplayValue((XMLAPICalendar)returnValue);
            } else {
                return (String) returnValue;
            }
        }

        // With no value, rendering falls back to the base class display.
        return super.readOnlyValueAsHTML();
    }


}
