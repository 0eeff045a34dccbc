/*
 * Shows a colour swatch as a link button. Pressing it opens the ColorChooser subpage with the
 * label and current colour. The chosen value comes back through returning into setFieldValue,
 * which accepts only "#rrggbb" hex strings. The field reads nothing from the request itself, so
 * the subpage is its only input path, and validateInput only checks that a required colour has
 * been set.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.DialogPage;
import com.belbelio.libs.page.FormComponent;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ColorField extends LinkButton implements LinkButtonListener, PageReturnListener,
        FormComponent {
    private LocalizedString _label;
    private HelpLabel _helpButton;
    private boolean _fieldMarked = false;
    private boolean _inputRequired = false;
    private final boolean _isModifiable;
    private String _color;

    public ColorField(String fullyQualifiedName, LocalizedString label, boolean isModifiable) {
        super(fullyQualifiedName);
        addLinkButtonListener(this);
        _label = label;
        _isModifiable = isModifiable;
    }

    public void setLabel(LocalizedString label) {
        _label = label;
    }

    public boolean hasFieldValue() {
        return true;
    }

    /**
     * Null clears the colour only when input is not required; a required field falls to the type
     * check and rejects null. Strings must be '#' plus six hex digits in either case, so "#1a2B3c"
     * passes while "#12345" fails the length test and "#12345g" the digit test.
     */
    public void setFieldValue(Object value) {
        if (value == null && !_inputRequired) {
            _color = null;
        } else if (!(value instanceof String)) {
            throw new IllegalArgumentException("unsupported value " + value);
        } else {
            String color = (String)value;
            if (color.length() != 7) {
                throw new IllegalArgumentException("value " + color + " too short");
            }
            if (color.charAt(0) != '#') {
                throw new IllegalArgumentException("value " + color + " does not start with #");
            }
            for (int i = 1; i < 7; i++) {
                char c = color.charAt(i);
                if (!(('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F'))) {
                    throw new IllegalArgumentException("value " + color + " non-hex character");
                }
            }
            _color = color;
        }
    }

    public void setMarked(boolean marked) {
        _fieldMarked = marked;
    }

    public void setRequired(boolean required) {
        _inputRequired = required;
    }

    public void setHelpText(LocalizedString text) {
        _helpButton = new HelpLabel(text);
    }

    public HelpLabel getHelpButton() {
        return _helpButton;
    }

    public Object getFieldValue() {
        return _color;
    }

    /**
     * Passes this field as return listener so the chooser's result arrives in returning.
     */
    public void buttonPressed(LinkButtonEvent event) throws IOException, PageException {
        RequestContext context = event.getContext();
        assert (context.getPage() instanceof DialogPage);
        Subpage.enter(context, "ColorChooser", 
                new ColorChooserPage.Color(_label, _color), this, null, null);
    }

    public final boolean isModifiable() {
        return _isModifiable;
    }

    /**
     * A null result leaves the colour unchanged; a non-null one is validated and may throw
     * IllegalArgumentException.
     */
    public void returning(PageReturnEvent event) {
        ColorChooserPage.Color value = (ColorChooserPage.Color)event.getResult();
        if (value != null) {
            setFieldValue(value.getValue());
        }
    }

    /**
     * Writes nothing unless the field is modifiable. Otherwise the label is rendered first, then a
     * cell holding an anchor around an empty span whose background is the colour.
     */
    public void render(RequestContext context, HtmlWriter writer) throws IOException {
        if (_isModifiable) {
            if (_label != null) {
                final boolean requiresForAttribute = true;
                Html.renderLabel(
                    context.getPreferredLocales(), writer, requiresForAttribute, null, _label,
                    false, _fieldMarked);
            }
            writer.write("<td class='input-field-cell-1'>");
            Html.renderAnchor(context, writer, this);
            Map colStyles = new HashMap();
            colStyles.put("class", "color-field");
            // Inside this branch isModifiable() is true, so the pointer cursor is always set.
            colStyles.put("style", 
                (isModifiable() ? "cursor:pointer;" : "")
                + "background-color:" + _color);
            writer.write("<span");
            Html.renderParams(writer, colStyles);
            // Closes both the span and the anchor opened by renderAnchor.
            writer.write("></span></a>");
        }
    }

    public void dispatchSubmitButtons(RequestContext context) { }

    public String getFullyQualifiedName(RequestContext context) {
        return context.getPage().getFullyQualifiedName(this);
    }

    /**
     * Empty because the colour is never posted with the form and only arrives from the subpage.
     */
    public void update(RequestContext context) throws InvalidRequestException, IOException { }

    public boolean validateInput() {
        return !_inputRequired || _color != null; // a required color must have been set
    }
    
}
