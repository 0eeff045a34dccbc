/*
 * Renders a choice among fixed string values, either as radio buttons or checkboxes or as an HTML
 * select box, and reads the chosen values back from a request. setItems flattens the items and
 * groups into a list of available values, and every path that stores a selection (setValues,
 * update) keeps only values found in that list. A request cycle runs update first, which marks the
 * field unvalidated, then validateInput, which must run before getValues will return. render picks
 * hidden inputs, buttons or a select box from the hidden flag and the Type, and an optional empty
 * entry stands for "no value".
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractSelectionField extends AbstractField {

    /**
     * Layout choice for the field: _useInputElement selects radio buttons or checkboxes instead of
     * a select box, and _doLineBreak puts each button on its own line.
     */
    public static class Type {
        final boolean _useInputElement;
        final boolean _doLineBreak;

        Type(boolean useInputElement, boolean doLineBreak) {
            _useInputElement = useInputElement;
            _doLineBreak = doLineBreak;
        }
    }

    public static final Type BUTTONS_VERTICAL = new Type(true, true);
    public static final Type BUTTONS_HORIZONTAL = new Type(true, false);
    public static final Type SELECT_FIELD = new Type(false, false);

    /**
     * Submitted value of the empty entry; update strips it from the request values, so choosing it
     * leaves the selection empty.
     */
    static final String EMPTY_VALUE_NAME = "--emptyValue--";
    static final LocalizedString EMPTY_VALUE_LABEL = new LocalizedMessage("empty_value",
            "com.belbelio.cm.htmlgui.browse.localizer");

    static final LocalizedString NO_VALUES_LABEL = new LocalizedMessage("no_values",
            "com.belbelio.cm.htmlgui.browse.localizer");

    private boolean _inputRequired = false;
    private boolean _offersNilValue = false;
    private boolean _multipleSelectionsAllowed = false;
    private List _items;
    private boolean _isHidden = false;
    /**
     * Flat list of every item's value, groups expanded, rebuilt by setItems; it bounds every
     * stored selection.
     */
    private List _values;
    /**
     * Currently chosen values, always a subset of _values; at most one entry unless multiple
     * selections are allowed.
     */
    private List _selectedValues;
    /**
     * Starts true so getValues works before any request; update sets it to false and validateInput
     * sets it back to true.
     */
    private boolean _validated = true;
    private LocalizedString _lastError = null;
    /**
     * Number of visible rows for the select box; null passes no size to Html.renderSelect.
     */
    private Integer _size = null;
    private java.lang.Integer _width;
    private Type _type = SELECT_FIELD;
    private boolean _placeEmptyAtLast = false;
    private LocalizedString _emptyValueLabel = EMPTY_VALUE_LABEL;

    /**
     * Message shown above the options; both setValues and update clear it.
     */
    protected LocalizedString _lastWarning;
    private static final String ID_PREFIX = "s.";

    public com.belbelio.libs.i18n.LocalizedString getLastError() {
        return _lastError;
    }

    /**
     * Whether this {@link InputField} is to be rendered hidden.
     * If it is hidden, no visual components are rendered; the selected
     * values are written as hidden inputs.
     */
    public void setHidden(boolean isHidden) {
        _isHidden = isHidden;
    }

    protected void setEmptyValueLabel(LocalizedString emptyValueLabel) {
        _emptyValueLabel = emptyValueLabel;
    }

    /**
     * @param itemList all the possible values for this selection - 
     *                 must not be <code>null</code> but may be empty
     */
    protected AbstractSelectionField(
    String name, 
    LocalizedString label, 
    List itemList) {
        super(name, label);
        // Every entry must be a SelectionItem or a SelectionGroup; setItems and the render paths
        // cast to these types.
        assert itemList != null;
        for (Iterator i = itemList.iterator(); i.hasNext();) {
            Object o = i.next();
            if (!(o instanceof SelectionItem) && !(o instanceof SelectionGroup)) {
                throw new IllegalArgumentException("Items list contains object '" + o +
                    "' of type '" + o.getClass().getName() + "' that are neither " +
                    "SelectionItems nor SelectionGroups.");
            }
        }
        // Gives setItems an empty prior selection to filter, so a new field starts with nothing
        // selected.
        _selectedValues = Collections.EMPTY_LIST;
        setItems(itemList);
    }

    public final void setWidth(int width) {
        _width = new Integer(width);
    }

    /**
     * Change the item list, rebuilding the available values and keeping
     * only those selected values that are still available.
     */
    public final void setItems(List items) {
        // The unmodifiable view is what getItems hands out, so callers cannot change the item
        // list. Groups are expanded one level only, and each group entry is cast to SelectionItem.
        _items = Collections.unmodifiableList(items);
        _values = new ArrayList(items.size());
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof SelectionItem) {
                _values.add(((SelectionItem) o).getValue());
            } else {
                for (Iterator j = ((SelectionGroup) o).getItems().iterator(); j.hasNext();) {
                    _values.add(((SelectionItem) j.next()).getValue());
                }
            }
        }
        _values = Collections.unmodifiableList(_values);
        // _values must be rebuilt first, because setValues filters the old selection against it. A
        // value that no longer appears in the new items drops out of the selection.
        setValues(_selectedValues);
    }

    public List getAvailableValues() {
        return _values;
    }

    public java.util.Collection/*SelectionGroup|SelectionItem*/ getItems() {
        return _items;
    }

    /**
     * set the actual selection to the given set
     *
     * @param currentValues the new set of selected values - can be <code>null</code>
     */
    protected void setValues(Collection currentValues) {
        // Each element is cast to String, and values not among the available values are silently
        // dropped, so this never raises an error for an unknown value.
        if (currentValues == null) {
            _selectedValues = Collections.EMPTY_LIST;
        }
        else {
            _selectedValues = new ArrayList(currentValues.size());
            for (Iterator i = currentValues.iterator(); i.hasNext();) {
                String v = (String) i.next();
                if (_values.contains(v)) {
                    _selectedValues.add(v);
                }
            }
        }
        _lastWarning = null;
    }

    protected java.util.Collection getValues()  {
        // Guards against reading the selection between update and validateInput.
        if (!_validated) {
            throw new java.lang.IllegalStateException("The input in field '" +
            getName() + "' has not been validated yet.");
        }
        return java.util.Collections.unmodifiableList(_selectedValues);
    }

    public void setRequired(boolean required) {
        _inputRequired = required;
    }

    public void setOffersNilValue(boolean offersNilValue) {
        _offersNilValue = offersNilValue;
    }

    public void setLastError(com.belbelio.libs.i18n.LocalizedString lastError) {
        _lastError = lastError;
    }

    protected void setMultipleSelectionsAllowed(boolean v) {
        _multipleSelectionsAllowed = v;
    }

    /**
     * Specify the number of rows, the select-box will display.
     */
    public void setSize(java.lang.Integer size) {
        _size = size;
    }

    public final java.lang.Integer getSize() {
        return _size;
    }

    /**
     * Specify the number of rows, the select-box
     * will display.
     */
    public void setSize(int size) {
        // Zero or a negative count is stored as null, which means no row count.
        setSize(size <= 0 ? null : new java.lang.Integer(size));
    }

    public void setType(Type type) {
        _type = type;
    }

    public void setPlaceEmptyAtLast(boolean placeEmptyAtLast) {
        _placeEmptyAtLast = placeEmptyAtLast;
    }

    public void update(RequestContext context)
            throws InvalidRequestException, IOException {
        // Marks the field unvalidated until validateInput runs, so getValues throws in between.
        setValidated(false);
        _lastError = null;
        if (forceSelectionOfOneAndOnlyItem()) {
            // With a single plain item and no empty choice, that item is selected whatever the
            // request holds, because render shows it as text with no input.
            _selectedValues = new ArrayList(_values);
        } else {
            String[] currentValues = (String[])
                    context.getParameters().getAsArray(getFullyQualifiedName(context));
            if (currentValues != null) {
                _selectedValues = new ArrayList(Arrays.asList(currentValues));
                // Example: request values ["--emptyValue--", "b", "x"] with available ["a", "b"]
                // become ["b"] once the empty marker and the unknown "x" are dropped.
                // remove(Object) drops only the first occurrence of the marker.
                _selectedValues.remove(EMPTY_VALUE_NAME);
                _selectedValues.retainAll(_values);
                if (!_multipleSelectionsAllowed && _selectedValues.size() > 1) {
                    // In single-select mode only the first remaining value, in request order, is
                    // kept.
                    _selectedValues.subList(1, _selectedValues.size()).clear();
                }
            } else {
                // A missing parameter, such as when no checkbox is ticked, means an empty
                // selection.
                _selectedValues = Collections.EMPTY_LIST;
            }
        }
        _lastWarning = null;
        super.update(context);
    }

    public boolean validateInput() {
        setValidated(true);
        _lastError = null;
        // An empty selection is an error only when the field is required. The message is created
        // on each empty check, but it is stored only in that case.
        if (_selectedValues.size() == 0) {
            LocalizedString empty = new LocalizedMessage("error_field_is_empty",
                    "com.belbelio.cm.htmlgui.browse.localizer");
            if (_inputRequired) {
                _lastError = empty;
            }
        }
        // Both this class's check and the superclass's check must pass for the input to count as
        // valid.
        return super.validateInput() && _lastError == null;
    }

    /**
     * Tells, if a submit should happen, when the user checks an input field.
     * @return True if the magic submit behaviour should be used.
     */
    protected boolean getMagicSubmit() {
        return false;
    }

    public void render(com.belbelio.libs.page.RequestContext context,
                       com.belbelio.libs.page.HtmlWriter out) throws java.io.IOException {
        render(context, out, false);
    }

    /**
     * Renders this field.
     */
    public void render(com.belbelio.libs.page.RequestContext context,
            com.belbelio.libs.page.HtmlWriter out,
            boolean alwaysRenderSelection) throws java.io.IOException {
        if (_isHidden) {
            // A hidden field writes only its current selection, so the values survive a round trip
            // without being shown.
            renderHidden(context, out);
        } else {
            renderVisible(context, out, alwaysRenderSelection);
        }
    }

    protected void renderHidden(RequestContext context, HtmlWriter out) throws IOException {
        // A hidden field with no items and no empty choice has nothing to carry, so rendering it
        // fails with IllegalStateException.
        if (_items.isEmpty() && !_offersNilValue) {
            throw new IllegalStateException("This hidden selection field does not a non-empty value.");
        }
        if (wantsTableCellRendering()) {
            out.write("<td>");
        }
        String fullyQualifiedName = getFullyQualifiedName(context);
        // One hidden input is written for each selected value; an empty selection writes none, and
        // update then reads it as empty.
        for (Iterator i = _selectedValues.iterator(); i.hasNext(); ) {
            String value = (String) i.next();
            out.write("<input type=\"hidden\" name=\"");
            out.write(fullyQualifiedName);
            out.write("\"");
            Html.renderParam(out, "value", value);
            out.write(" />");
        }
        if (wantsTableCellRendering()) {
            out.write("</td>");
        }
    }

    protected void renderVisible(
    final com.belbelio.libs.page.RequestContext context,
    final com.belbelio.libs.page.HtmlWriter out,
    boolean alwaysRenderSelection) throws java.io.IOException {
        List locales = context.getPreferredLocales();
        String fullyQualifiedName = getFullyQualifiedName(context);
        // A multi-line layout is used only with more than one item and either vertical buttons or
        // a select box that allows multiple selections. Example: three items, SELECT_FIELD and
        // multi-select give true, while BUTTONS_HORIZONTAL gives false.
        boolean multiLine = _items.size() > 1 &&
                (_type._doLineBreak || (!_type._useInputElement && _multipleSelectionsAllowed));
        Html.renderFieldStart(locales, out, this, false, multiLine, true);
        if (_lastWarning != null) {
            out.write(_lastWarning, locales);
        }

        // An empty list shows a "no values" text unless the caller asks for the selection control
        // to be rendered anyway; in that case the select path writes an empty box.
        if (_items.isEmpty() && !alwaysRenderSelection) {
            // selection list is empty!
            out.write(NO_VALUES_LABEL, locales);
        } else if (forceSelectionOfOneAndOnlyItem()) {
            ((SelectionItem) _items.get(0)).render(context, out);
        } else if (_type._useInputElement) {
            // Button rendering casts every item to SelectionItem, so SelectionGroup entries are
            // handled only by the select-box path.
            if(!_placeEmptyAtLast) {
                renderEmptyInput(context, out, fullyQualifiedName);
            }
            for (Iterator iItems = _items.iterator(); iItems.hasNext(); ) {
                SelectionItem item = (SelectionItem) iItems.next();
                renderItem(context, out, fullyQualifiedName, item, _multipleSelectionsAllowed,
                        _selectedValues.contains(item.getValue()));
                // Horizontal layouts separate buttons with a space. Vertical layouts end each line
                // with a clear span, except after the last item when the empty entry came first,
                // where a space is written instead.
                if(!_type._doLineBreak || (!_placeEmptyAtLast && !iItems.hasNext())) {
                    out.write(" ");
                } else {
                    out.write("<span class='clear'></span>\n");
                }
            }
            if(_placeEmptyAtLast) {
                renderEmptyInput(context, out, fullyQualifiedName);
            }
        } else {
            renderSelect(context, out, alwaysRenderSelection);
        }
        Html.renderFieldEnd(out, wantsTableCellRendering(), _lastError != null);
    }

    private void renderEmptyInput(
    RequestContext context,
    HtmlWriter out,
    String fullyQualifiedName) throws IOException {
        // The empty entry exists only for single-select fields that offer a nil value, and it
        // shows as selected when nothing else is.
        if(hasEmptyOption()) {
            renderItem(context, out, fullyQualifiedName,
                    new StringSelectionItem(EMPTY_VALUE_NAME, _emptyValueLabel, null),
                    _multipleSelectionsAllowed, _selectedValues.isEmpty());
            // Spacing mirrors the item loop: a space in horizontal layouts or when the empty entry
            // comes last, and a clear span when it starts a vertical list.
            if(_placeEmptyAtLast || !_type._doLineBreak) {
                out.write(" ");
            } else {
                out.write("<span class='clear'></span>\n");
            }
        }
    }

    protected void renderItem(
    final com.belbelio.libs.page.RequestContext context,
    final com.belbelio.libs.page.HtmlWriter out,
    String name,
    SelectionItem item,
    boolean multipleSelectionAllowed,
    boolean selected)
    throws java.io.IOException {
        // Two ids are needed: the input's id ties the label to the button through the "for"
        // attribute, and the label's own id is the target of the drawable item's click script.
        String id = context.getUniqueId();
        String labelId = context.getUniqueId();
        final String ON_CLICK;
        if (item instanceof DrawableSelectionItem) {
            // The focus call runs from setTimeout with a zero delay, so it executes after the
            // current click handling returns.
            ON_CLICK = "setTimeout(\"npsFocusInput(document.getElementById('" + labelId + "'))\",0);";
        } else {
            ON_CLICK = null;
        }
        out.write("<div class='floating'>");
        if (multipleSelectionAllowed) {
            Html.renderCheckbox(context, out, name, item.getValue(), selected, id, ON_CLICK);
        } else {
            Html.renderRadiobutton(context, out, name, item.getValue(), selected, id, ON_CLICK);
        }
        out.write("</div><div");
        String css = item.getCssClass();
        // The item's own CSS class, if any, is appended to the "indented" class.
        Html.renderParam(out, "class", css == null ? "indented" : "indented " + css);
        out.write("><label");
        Html.renderParam(out, "for", id);
        Html.renderParam(out, "id", labelId);
        out.write(">");
        item.render(context, out);
        out.write("</label>");
        out.write("</div>");
    }

    protected void renderInputGroup(
    RequestContext context, HtmlWriter out, List locales, SelectionGroup group)
    throws IOException {
        out.write("<optgroup label=\"");
        // The group title is written with the request's preferred locales.
        out.write(group.getTitle(), locales, true);
        out.write("\">");
        for (Iterator i = group.getItems().iterator(); i.hasNext();) {
            SelectionItem item = (SelectionItem) i.next();
            Html.renderOption(context, out, item.getValue(),
                _selectedValues.contains(item.getValue()), null);
            item.render(context, out);
            out.write("</option>");
            if (_type._doLineBreak && i.hasNext()) {
                out.write("<br>\n");
            } else {
                out.write(" ");
            }
        }
        out.write("</optgroup>");
    }

    private void renderSelect(final com.belbelio.libs.page.RequestContext context,
            final com.belbelio.libs.page.HtmlWriter out,
            boolean alwaysRenderSelection)
            throws java.io.IOException {
        List locales = context.getPreferredLocales();
        String fullyQualifiedName = getFullyQualifiedName(context);
        boolean hasEmptyOption = hasEmptyOption();
        // Counts the empty entry as one more option; the select is written only when there is at
        // least one option or the caller forces it.
        int optionCount = _items.size() + (hasEmptyOption ? 1 : 0);
        java.lang.Integer displaySize = _size;
        if (optionCount > 0 || alwaysRenderSelection) {
            Map attributes = null;
            if (getLabel() != null) {
                attributes = new HashMap(1);
                attributes.put("title", getLabel().get(context.getPreferredLocales()));
            }
            // Maps the unique option id of each drawable item to that item, so that its full
            // rendering can be written after the select closes.
            Map drawables = new HashMap();
            Html.renderSelect(context, out, fullyQualifiedName, displaySize, _width,
                              _multipleSelectionsAllowed, getMagicSubmit(),
                              getOnChangeScript(context), attributes);

            if (hasEmptyOption) {
                // The empty entry comes first in the select box; the placeEmptyAtLast setting is
                // used only in button layouts.
                Html.renderOption(context, out, EMPTY_VALUE_NAME, _selectedValues.isEmpty(), null);
                out.write(_emptyValueLabel, locales);
                out.write("</option>\n");
            }

            for (Iterator i = _items.iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof SelectionGroup) {
                    renderInputGroup(context, out, locales, (SelectionGroup) o);
                } else {
                    SelectionItem item = (SelectionItem) o;
                    String id = null;
                    if (item instanceof DrawableSelectionItem) {
                        id = context.getUniqueId();
                    }
                    Html.renderOption(context, out, item.getValue(),
                        _selectedValues.contains(item.getValue()), id);
                    if (item instanceof DrawableSelectionItem) {
                        // Inside the option only the title is written; the full drawing goes into
                        // a separate span below the select, because an option cannot hold rich
                        // markup.
                        drawables.put(id, item);
                        ((com.belbelio.cm.htmlgui.browse.component.DrawableSelectionItem) item).renderTitle(context, out);
                    } else {
                        item.render(context, out);
                    }
                    out.write("</option>\n");
                }
            }
            out.write("</select>");
            // Each drawable item gets a span whose id is ID_PREFIX plus its option id, which
            // matches the 's.' + option id lookup in the change script. The spans come out in
            // HashMap order, not item order, and unselected items start hidden.
            for (Iterator d = drawables.entrySet().iterator(); d.hasNext();) {
                Map.Entry entry = (Map.Entry) d.next();
                out.write("<span");
                Html.renderParam(out, "class", "drawable-option");
                Html.renderParam(out, "id", ID_PREFIX + entry.getKey());
                SelectionItem item = (SelectionItem) entry.getValue();
                if (!_selectedValues.contains(item.getValue())) {
                    Html.renderParam(out, "style", "visibility:hidden");
                }
                out.write(">");
                item.render(context, out);
                out.write("</span>");
            }
            out.write("\n");
        }
    }

    protected String getOnChangeScript(RequestContext context) {
        // Put together the JavaScript to control the "drawable-option"
        // spans. We toggle the "visibility" CSS property of the
        // sibling span with the id "s.<option-id>".
        final String ON_CHANGE_SCRIPT =
        "for (var i = 0; i < options.length; i++) {" +
        "  if (options[i].id != '') {" +
        "    for (var s = nextSibling; s != null;" +
        "        s = s.nextSibling) {" +
        "      if (s.id == 's.'+options[i].id) {" +
        "        s.style.visibility =" +
        "            options[i].selected ? 'visible' : 'hidden';" +
        "      }" +
        "    }" +
        "  }" +
        "}".replaceAll("\\s", "");
        return ON_CHANGE_SCRIPT;
    }

    protected void setValidated(boolean validated) {
        _validated = validated;
    }

    private boolean forceSelectionOfOneAndOnlyItem() {
        // True only for one plain SelectionItem in a single-select field with no nil value. A lone
        // SelectionGroup does not qualify.
        return !_offersNilValue && !_multipleSelectionsAllowed && _items.size() == 1
                && _items.get(0) instanceof SelectionItem;
    }

    private boolean hasEmptyOption() {
        // Multi-select fields never get an empty entry; an empty choice is allowed there only when
        // the field is not required.
        return _offersNilValue && !_multipleSelectionsAllowed;
    }

}
