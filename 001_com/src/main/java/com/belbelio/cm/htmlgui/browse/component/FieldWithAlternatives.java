/*
 * Builds a composite form field shown as a vertical button list, made of caller-supplied
 * alternatives plus one extra item that draws an embedded single-valued input field. The
 * constructor moves the inner field's label onto the composite and its selection list, then adds
 * both as children. Both setRequired and setAlternatives recompute whether a "none" choice is
 * offered. Validation treats the inner field as required only while required mode is on and the
 * inner item is selected.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class FieldWithAlternatives extends AbstractField {
    /**
     * Selection value that marks the embedded input as the chosen alternative, checked by
     * innerFieldIsSelected and used as the initial selection.
     */
    public static final String INNER_FIELD_ENUM_VALUE = "x1x2x3x4terz";

    private final SingleValuedInputField _innerField;
    private final EnumField _selectionField;
    private SelectionItem _innerFieldSelectionItem;


    protected FieldWithAlternatives(String name, SingleValuedInputField innerField) {
        super(name, innerField.getLabel());
        _innerField = innerField;
        // Cleared so the label appears once, on the selection list, rather than again beside the
        // inner input.
        _innerField.setLabel(null);
        _innerFieldSelectionItem = new DrawableSelectionItem(
                INNER_FIELD_ENUM_VALUE,
                _innerField,
                null);

        _selectionField = new EnumField("selection", getLabel(), Collections.<SelectionItem>emptyList());
        _selectionField.setType(AbstractSelectionField.BUTTONS_VERTICAL);
        // Starts with the inner-field item as the only choice, and selects it.
        setAlternatives(null, INNER_FIELD_ENUM_VALUE);

        add(_innerField);
        add(_selectionField);
    }

    public EnumField getSelectionField() {
        return _selectionField;
    }

    protected final SingleValuedInputField getInnerField() {
        return _innerField;
    }

    public boolean innerFieldIsSelected() {
        return INNER_FIELD_ENUM_VALUE.equals(getSelectionField().getValidatedFieldValue());
    }

    protected boolean isRequired() {
        return getSelectionField().isRequired();
    }

    public void setSelectionToInnerField() {
        getSelectionField().setFieldValue(INNER_FIELD_ENUM_VALUE);
    }

    @Override
    public final void setRequired(boolean required) {
        getSelectionField().setRequired(required);
        updateNilValueOffering();
    }

    @Override
    public void setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        getSelectionField().setCssClass(cssClass);
        getInnerField().setCssClass(cssClass);
    }

    @Override
    public void setStyle(String style) {
        super.setStyle(style);
        getSelectionField().setStyle(style);
        getInnerField().setStyle(style);
    }

    private void updateNilValueOffering() {
        // A nil choice is offered only when the field is optional and has more than one item. For
        // example, one alternative plus the inner item gives two items, so an optional field gets
        // a nil choice, while the inner item alone never does.
        getSelectionField().setOffersNilValue(!isRequired() && getSelectionField().getItems().size() > 1);
    }

    @Override
    public final void render(RequestContext context, HtmlWriter out) throws IOException {
        // The composite's error is shown through the selection list for this render only. The
        // finally block puts back the list's own error even if rendering throws.
        LocalizedString lastSelectionFieldError = getSelectionField().getLastError();

        if (isErroneous()) {
            getSelectionField().setLastError(getLastError());
        }

        try {
            getSelectionField().render(context, out);
        } finally {
            getSelectionField().setLastError(lastSelectionFieldError);
        }
    }

    public boolean selectionIsNone() {
        return getSelectionField().getFieldValue() == null;
    }

    public boolean validateInput() {
        boolean isValid = super.validateInput();
        // The inner field is made required only for this check and then set back to optional, so
        // its input is not rejected when another alternative is chosen.
        if (isRequired() && innerFieldIsSelected()) {
            // this field may have been an optional field earlier
            getInnerField().setRequired(true);
            isValid = isValid && getInnerField().validateInput();

            getInnerField().setRequired(false);
        }
        return isValid;
    }


    public void setAlternatives(Collection<SelectionItem> alternatives, String selection) {
        List<SelectionItem> newItems = new ArrayList<SelectionItem>();
            if(alternatives != null) {
                newItems.addAll(alternatives);
            }

        // Appended after the alternatives, so the inner item is always present and last, even when
        // alternatives is null.
        newItems.add(_innerFieldSelectionItem);

        getSelectionField().setItems(newItems);
        updateNilValueOffering();
        // With a null selection, this method leaves the value as setItems left it.
        if (selection != null) {
            getSelectionField().setFieldValue(selection);
        }
    }

}
