package com.belbelio.cm.htmlgui.browse.editorsupport;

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
 * This page provides a dialog for creating a new table or editing an existing
 * one.
 */
public class TableDialogPage extends DialogPage {

    /** The id parameter of the data object. */
    public static final String PARAM_DATA_ID = "data_id";

    /** Whether to create a new table or edit an existing one. */
    public static final String PARAM_ACTION = "table_action";

    /** Indicates that we create a new table. */
    public static final String ACTION_CREATE = "create";

    /** Indicates that we edit an existing table. */
    public static final String ACTION_EDIT = "edit";

    /** The number of columns in the new table. */
    public static final String PARAM_COLUMNS = "table_cols";

    /** The number of rows in the new table. */
    public static final String PARAM_ROWS = "table_rows";

    /** The table width. */
    public static final String PARAM_WIDTH = "table_width";

    /** The width of the table's border. */
    public static final String PARAM_BORDER = "table_border";

    /** The alignment of the table. */
    public static final String PARAM_ALIGN = "table_align";

    /** The table's padding. */
    public static final String PARAM_PADDING = "table_padding";

    /** The table's spacing. */
    public static final String PARAM_SPACING = "table_spacing";

    /** The number of columns in the new table. */
    public static final String RESULT_COLUMNS = "table_cols";

    /** The number of rows in the new table. */
    public static final String RESULT_ROWS = "table_rows";

    /** The table width. */
    public static final String RESULT_WIDTH = "table_width";

    /** The width of the table's border. */
    public static final String RESULT_BORDER = "table_border";

    /** The table's spacing. */
    public static final String RESULT_SPACING = "table_spacing";

    /** The table's padding. */
    public static final String RESULT_PADDING = "table_padding";

    /** The alignment of the table. */
    public static final String RESULT_ALIGN = "table_align";


    private final IntegerField _columnsField;
    private final IntegerField _rowsField;
    private final TextField _widthField;
    private final IntegerField _borderField;
    private final IntegerField _paddingField;
    private final IntegerField _spacingField;
    private final EnumField _alignField;

    private String _action;

    /**
     * Constructor with name.
     *
     * @param name
     *            the name of the subpage.
     */
    public TableDialogPage(String name) {
        super(name);

        // Shared display length for all size inputs: the width text field receives it as a
        // constructor argument, the integer fields through setLength below.
        final int LENGTH = 4;

        _columnsField = new IntegerField(PARAM_COLUMNS, new LocalizedMessage("table_columns",
                "com.belbelio.cm.htmlgui.browse.localizer"));
        _rowsField = new IntegerField(PARAM_ROWS, new LocalizedMessage(
                "table_rows", "com.belbelio.cm.htmlgui.browse.localizer"));
        _widthField = new TextField(PARAM_WIDTH, new LocalizedMessage(
                "table_width", "com.belbelio.cm.htmlgui.browse.localizer"),
                null, LENGTH, -1);
        _borderField = new IntegerField(PARAM_BORDER, new LocalizedMessage(
                "table_border_width", "com.belbelio.cm.htmlgui.browse.localizer"));
        _paddingField = new IntegerField(PARAM_PADDING, new LocalizedMessage(
                "table_padding", "com.belbelio.cm.htmlgui.browse.localizer"));
        _spacingField = new IntegerField(PARAM_SPACING, new LocalizedMessage(
                "table_spacing", "com.belbelio.cm.htmlgui.browse.localizer"));
        List items = new ArrayList(4);
        items.add(new StringSelectionItem("left", new LocalizedMessage(
                "table_align_left", "com.belbelio.cm.htmlgui.browse.localizer"), null));
        items.add(new StringSelectionItem("right", new LocalizedMessage(
                "table_align_right", "com.belbelio.cm.htmlgui.browse.localizer"), null));
        items.add(new StringSelectionItem("center", new LocalizedMessage(
                "table_align_center", "com.belbelio.cm.htmlgui.browse.localizer"), null));
        _alignField = new EnumField(PARAM_ALIGN, new LocalizedMessage(
                "table_align", "com.belbelio.cm.htmlgui.browse.localizer"), items);

        // These fields render their own cells inside the table rows written by renderFields.
        _columnsField.setWantsTableCellRendering(true);
        _rowsField.setWantsTableCellRendering(true);
        _widthField.setWantsTableCellRendering(true);
        _borderField.setWantsTableCellRendering(true);
        _paddingField.setWantsTableCellRendering(true);
        _spacingField.setWantsTableCellRendering(true);
        // Rows and columns start without a preset value, and being required below, they have to be
        // filled in by the user.
        _columnsField.setFieldValue(null);
        _rowsField.setFieldValue(null);

        _columnsField.setRequired(true);
        _rowsField.setRequired(true);
        // A table needs at least one row and one column, while border, padding and spacing may be
        // 0.
        _columnsField.setMinimum(new Integer(1));
        _rowsField.setMinimum(new Integer(1));
        _borderField.setMinimum(new Integer(0));
        _paddingField.setMinimum(new Integer(0));
        _spacingField.setMinimum(new Integer(0));

        _columnsField.setLength(LENGTH);
        _rowsField.setLength(LENGTH);
        _borderField.setLength(LENGTH);
        _paddingField.setLength(LENGTH);
        _spacingField.setLength(LENGTH);
    }

    /**
     * Add components to the form if requested by the action.
     *
     * @param context
     *            the request context.
     *
     * @throws IOException
     *             in case of an I/O error.
     *
     * @throws PageException
     *             in case of a page exception.
     */
    protected void prepareForRendering(RequestContext context)
            throws IOException, PageException {
        super.prepareForRendering(context);

        // These fields are present for both actions; only the size fields depend on the action.
        _form.addOrReplace(_widthField);
        _form.addOrReplace(_borderField);
        _form.addOrReplace(_paddingField);
        _form.addOrReplace(_spacingField);
        _form.addOrReplace(_alignField);

        HttpServletRequest request = context.getRequest();
        // The "init" parameter marks the first access; only then are the action and the defaults
        // taken from the request, and _action keeps that value for all later requests of this
        // page.
        if (request.getParameter("init") != null) {
            // first access of the page
            _action = request.getParameter(PARAM_ACTION);
            // Removed first so that a page instance opened earlier for creating does not keep
            // showing the size fields when reopened for editing.
            _form.remove(_columnsField.getName());
            _form.remove(_rowsField.getName());
            if (ACTION_CREATE.equals(_action)) {
                _form.addOrReplace(_columnsField);
                _form.addOrReplace(_rowsField);
            }
            // determine default values
            String param = request.getParameter(PARAM_WIDTH);
            _widthField.setFieldValue(param);

            // Reset before reading so a value from an earlier opening does not survive when the
            // parameter is absent.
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

            _spacingField.setFieldValue(null);
            param = request.getParameter(PARAM_SPACING);
            if (param != null) {
                try {
                    _spacingField.setFieldValue(new Integer(param));
                } catch (NumberFormatException e) {
                    // keep the field empty
                }
            }

            _paddingField.setFieldValue(null);
            param = request.getParameter(PARAM_PADDING);
            if (param != null) {
                try {
                    _paddingField.setFieldValue(new Integer(param));
                } catch (NumberFormatException e) {
                    // keep the field empty
                }
            }

            param = request.getParameter(PARAM_ALIGN);
            _alignField.setFieldValue(param);
        } else if (ACTION_CREATE.equals(_action)) {
            // later requests of a new table keep the size components
            _form.addOrReplace(_columnsField);
            _form.addOrReplace(_rowsField);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Result handleOkButton(RequestContext context) {
        // A result is built only when every field in the form passes validation.
        if (_form.validateInput()) {
            // Result keys are the same strings as the request parameters, e.g. "table_cols" for
            // the columns.
            Map result = new HashMap();
            // Rows and columns are only put into the result when creating, so for an edit the map
            // has no such keys.
            if (ACTION_CREATE.equals(_action)) {
                result.put(RESULT_COLUMNS, _columnsField.getFieldValue());
                result.put(RESULT_ROWS, _rowsField.getFieldValue());
            }
            result.put(RESULT_WIDTH, _widthField.getFieldValue());
            result.put(RESULT_BORDER, _borderField.getFieldValue());
            result.put(RESULT_PADDING, _paddingField.getFieldValue());
            result.put(RESULT_SPACING, _spacingField.getFieldValue());
            result.put(RESULT_ALIGN, _alignField.getFieldValue());
            return new Result(result);
        }
        // don't leave the page
        return null;
    }

    /**
     * {@inheritDoc}
     */
    protected LocalizedString getTitle() {
        // The key follows the action, e.g. "dialog_title_table_create" or
        // "dialog_title_table_edit"; with no action it becomes "dialog_title_table_null".
        LocalizedString title = new LocalizedMessage("dialog_title_table_" + _action,
                "com.belbelio.cm.htmlgui.browse.localizer");
        return title;
    }

    /**
     * {@inheritDoc}
     */
    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        // This method writes only the row boundaries; rows come before columns on create, and a
        // spacer row spanning two cells separates the alignment from the size settings.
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
