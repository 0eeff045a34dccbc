/*
 * Shows a dialog form for a table's layout settings and hands the entered values back as a result
 * map. prepareForRendering builds the fields once per page instance. On any request that carries
 * an init parameter, it then reads the action and the starting values from the request. The
 * action, create or edit, is kept in _action and decides whether the required column and row
 * fields are in the form, rendered and returned. On OK, handleOkButton validates the form and,
 * only if that passes, stores the values under the RESULT_ keys and marks the dialog finished.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.IntegerField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Dialog page that collects a table's parameters.
 */
public class TableDialogPage extends DialogPage {

    /** Initialization parameter {@value}. */
    public static final String PARAM_DATA_ID = "data_id";

    /**
     * Initialization parameter {@value}.
     * Possible values:<ul>
     * <li>{@link #ACTION_CREATE} to create a new Table.</li>
     * <li>{@link #ACTION_EDIT} to edit an existing Table.</li>
     * </ul>
     */
    public static final String PARAM_ACTION = "table_action";

    /** Possible action {@value}. */
    public static final String ACTION_CREATE = "create";

    /** Possible action {@value}. */
    public static final String ACTION_EDIT = "edit";


    /** Initialization parameter {@value}. */
    public static final String PARAM_COLUMNS = "table_cols";

    /** Initialization parameter {@value}. */
    public static final String PARAM_ROWS = "table_rows";

    /** Initialization parameter {@value}. */
    public static final String PARAM_WIDTH = "table_width";

    /** Initialization parameter {@value}. */
    public static final String PARAM_BORDER = "table_border";

    /** Initialization parameter {@value}. */
    public static final String PARAM_ALIGN = "table_align";

    /** Initialization parameter {@value}. */
    public static final String PARAM_PADDING = "table_padding";

    /** Initialization parameter {@value}. */
    public static final String PARAM_SPACING = "table_spacing";


    /** Result parameter {@value}. */
    public static final String RESULT_COLUMNS = "table_cols";

    /** Result parameter {@value}. */
    public static final String RESULT_ROWS = "table_rows";

    /** Result parameter {@value}. */
    public static final String RESULT_WIDTH = "table_width";

    /** Result parameter {@value}. */
    public static final String RESULT_BORDER = "table_border";

    /** Result parameter {@value}. */
    public static final String RESULT_SPACING = "table_spacing";

    /** Result parameter {@value}. */
    public static final String RESULT_PADDING = "table_padding";

    /** Result parameter {@value}. */
    public static final String RESULT_ALIGN = "table_align";


    /**
     * Is set only on an init request and then stays as it is. It selects create or edit in
     * prepareForRendering, handleOkButton, getTitle and renderFields, so those follow the latest
     * init request.
     */
    private String _action;

    /**
     * The form fields are created on the first render and reused on later requests of the same
     * page instance. Their values persist between requests unless an init request resets them.
     */
    private IntegerField _columnsField;

    private IntegerField _rowsField;

    private TextField _widthField;

    private IntegerField _borderField;

    private IntegerField _paddingField;

    private IntegerField _spacingField;

    private EnumField _alignField;


    public TableDialogPage(String name) {
        super(name);
    }

    /**
     * Runs on every render. The first part builds the fields once, and the second part reloads
     * values only when the request has an init parameter.
     */
    public void prepareForRendering(RequestContext context) throws IOException, PageException {
        super.prepareForRendering(context);

        // A null width field marks the first render. All fields are created together, so checking
        // one of them is enough.
        final boolean initialize = _widthField == null;
        if (initialize) {
            // Shared display length for the width text field and the four integer fields.
            final int LENGTH = 4;
            _columnsField = new IntegerField(PARAM_COLUMNS,
                    new LocalizedMessage("table_columns", "com.belbelio.cm.htmlgui.browse.BrowsePage"));
            _rowsField = new IntegerField(PARAM_ROWS,
                    new LocalizedMessage("table_rows", "com.belbelio.cm.htmlgui.browse.BrowsePage"));
            _widthField = new TextField(PARAM_WIDTH,
                    new LocalizedMessage("table_width", "com.belbelio.cm.htmlgui.browse.BrowsePage"),
                    null, LENGTH, -1);
            _borderField = new IntegerField(PARAM_BORDER,
                    new LocalizedMessage("table_border_width", "com.belbelio.cm.htmlgui.browse.BrowsePage"));
            _paddingField = new IntegerField(PARAM_PADDING,
                    new LocalizedMessage("table_padding", "com.belbelio.cm.htmlgui.browse.BrowsePage"));
            _spacingField = new IntegerField(PARAM_SPACING,
                    new LocalizedMessage("table_spacing", "com.belbelio.cm.htmlgui.browse.BrowsePage"));

            // Alignment choices: the first argument is the value returned as RESULT_ALIGN, the
            // message is its label.
            List items = new ArrayList(4);
            items.add(new StringSelectionItem("left",
                    new LocalizedMessage("table_align_left", "com.belbelio.cm.htmlgui.browse.BrowsePage")));
            items.add(new StringSelectionItem("right",
                    new LocalizedMessage("table_align_right", "com.belbelio.cm.htmlgui.browse.BrowsePage")));
            items.add(new StringSelectionItem("center",
                    new LocalizedMessage("table_align_center", "com.belbelio.cm.htmlgui.browse.BrowsePage")));
            _alignField = new EnumField(PARAM_ALIGN,
                    new LocalizedMessage("table_align", "com.belbelio.cm.htmlgui.browse.BrowsePage"),
                    items);

            _columnsField.setWantsTableCellRendering(true);
            _rowsField.setWantsTableCellRendering(true);
            _widthField.setWantsTableCellRendering(true);
            _borderField.setWantsTableCellRendering(true);
            _paddingField.setWantsTableCellRendering(true);
            _spacingField.setWantsTableCellRendering(true);

            // Columns and rows start empty and are required with a minimum of 1. A table with 0
            // rows or columns would fail validation.
            _columnsField.setFieldValue(null);
            _rowsField.setFieldValue(null);
            _columnsField.setRequired(true);
            _rowsField.setRequired(true);
            _columnsField.setMinimum(new Integer(1));
            _rowsField.setMinimum(new Integer(1));
            // Border, padding and spacing may be 0 but not negative, and they are not required, so
            // they may stay empty.
            _borderField.setMinimum(new Integer(0));
            _paddingField.setMinimum(new Integer(0));
            _spacingField.setMinimum(new Integer(0));

            _columnsField.setLength(LENGTH);
            _rowsField.setLength(LENGTH);
            _borderField.setLength(LENGTH);
            _paddingField.setLength(LENGTH);
            _spacingField.setLength(LENGTH);

            // Every field is added here, but the next block may remove columns and rows again on
            // init.
            _form.add(_columnsField);
            _form.add(_rowsField);
            _form.add(_widthField);
            _form.add(_borderField);
            _form.add(_paddingField);
            _form.add(_spacingField);
            _form.add(_alignField);
        }

        final HttpServletRequest request = context.getRequest();
        // Without init the fields keep the values of the previous request, such as the user's
        // edits after a failed validation.
        if (request.getParameter("init") != null) {
            _action = request.getParameter(PARAM_ACTION);
            // Removing by name before a conditional re-add means the form holds columns and rows
            // only in create mode. Repeated init requests therefore never add them twice.
            _form.remove(_columnsField.getName());
            _form.remove(_rowsField.getName());
            if (ACTION_CREATE.equals(_action)) {
                _form.add(_columnsField);
                _form.add(_rowsField);
            }

            // Width is a TextField, so a value such as "100%" is taken as given, and a missing
            // parameter makes it null.
            String param = request.getParameter(PARAM_WIDTH);
            _widthField.setFieldValue(param);

            // Clearing first means a missing parameter leaves the field empty instead of keeping a
            // value from an earlier dialog. For example, "3" gives 3, while "3px" throws
            // NumberFormatException and leaves it empty.
            _borderField.setFieldValue(null);
            param = request.getParameter(PARAM_BORDER);
            if (param != null) {
                // A non-numeric parameter is ignored and leaves the field empty.
                try {
                    _borderField.setFieldValue(new Integer(param));
                } catch (NumberFormatException e) {
                    // keep the field empty
                }
            }

            // Same parse-or-empty handling as border.
            _spacingField.setFieldValue(null);
            param = request.getParameter(PARAM_SPACING);
            if (param != null) {
                try {
                    _spacingField.setFieldValue(new Integer(param));
                } catch (NumberFormatException e) {
                    // keep the field empty
                }
            }

            // Same parse-or-empty handling as border.
            _paddingField.setFieldValue(null);
            param = request.getParameter(PARAM_PADDING);
            if (param != null) {
                try {
                    _paddingField.setFieldValue(new Integer(param));
                } catch (NumberFormatException e) {
                    // keep the field empty
                }
            }

            // The raw alignment parameter is passed to the enum field, and it may be null if
            // absent.
            param = request.getParameter(PARAM_ALIGN);
            _alignField.setFieldValue(param);
        }
    }

    /**
     * On a failed validation nothing is stored and _finished stays false, so the dialog stays
     * open.
     */
    protected void handleOkButton(RequestContext context) {
        Map result = new HashMap();
        if (_form.validateInput()) {
            // Columns and rows are returned only when creating. An edit result carries just the
            // five layout entries.
            if (ACTION_CREATE.equals(_action)) {
                result.put(RESULT_COLUMNS, _columnsField.getFieldValue());
                result.put(RESULT_ROWS, _rowsField.getFieldValue());
            }
            result.put(RESULT_WIDTH, _widthField.getFieldValue());
            result.put(RESULT_BORDER, _borderField.getFieldValue());
            result.put(RESULT_PADDING, _paddingField.getFieldValue());
            result.put(RESULT_SPACING, _spacingField.getFieldValue());
            result.put(RESULT_ALIGN, _alignField.getFieldValue());

            // The map values are whatever the fields hold. Border, padding and spacing may be null
            // when left empty.
            setResult(new Result(result));
            _finished = true;
        }
    }

    /**
     * The message key is derived from the action, for example "dialog_title_table_create" or
     * "dialog_title_table_edit".
     */
    protected LocalizedString getTitle() {
        final LocalizedString title = new LocalizedMessage(
                "dialog_title_table_" + _action,
                "com.belbelio.cm.htmlgui.browse.BrowsePage");
        return title;
    }

    /**
     * Writes one table row per field. In create mode rows come before columns, then alignment, a
     * blank two-column spacer row, width, border, padding and spacing.
     */
    protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
        out.write("<table><tr>");
        if (ACTION_CREATE.equals(_action)) {
            _rowsField.render(context, out);
            out.write("</tr><tr>");
            _columnsField.render(context, out);
            out.write("</tr><tr>");
        }
        _alignField.render(context, out);
        out.write("</tr><tr>");
        out.write("<td colspan=\"2\"><br /></td>");
        out.write("</tr><tr>");
        _widthField.render(context, out);
        out.write("</tr><tr>");
        _borderField.render(context, out);
        out.write("</tr><tr>");
        _paddingField.render(context, out);
        out.write("</tr><tr>");
        _spacingField.render(context, out);
        out.write("</tr></table>");
    }
}
