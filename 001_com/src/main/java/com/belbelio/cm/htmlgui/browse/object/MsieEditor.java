/*
 * Provides a rich-text HTML editor for one stored text value, shown inside an iframe and driven by
 * browser script built on document.selection, execCommand, window.createPopup and showModalDialog.
 * loadData downloads the stored text and turns it into _valueString with MSIEConverter.encodeBody.
 * render writes that string into a hidden input on the outer page and writes the frame document:
 * menus, two toolbars, an editable div and the script that runs them. In the frame, doInit copies
 * the hidden value into the div and saveValue copies the edited markup back, after which the form
 * submission carries it to the htmlContent field that saveData uploads. initEditor must run before
 * loadData and render, and exit drops the page reference that render needs.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.MSIEConverter;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.GuiPages;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.cm.htmlgui.browse.component.IframeBox;
import com.belbelio.cm.htmlgui.browse.component.IframeLayout;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.preview.PreviewConfig;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Keeps one edit session's state in instance fields (page, loaded value, encoded string, form
 * field). initEditor, loadData, render and saveData all read and write those same fields, so an
 * instance handles a single edited value at a time and its methods depend on being called in that
 * order.
 */
public class MsieEditor extends DialogEditor {

    /**
     * Editor id returned by getId.
     */
    static final String ID = "msie";

    /**
     * The title is looked up under the key "msie_title" in the resource bundle named by the second
     * argument, not in this editor's own bundle.
     */
    private static final LocalizedString TITLE = new LocalizedMessage(
            "msie_title", "com.belbelio.cm.htmlgui.browse.BrowsePage");

    /**
     * Keys for the toolbar buttons. renderButton resolves each one with getLocalText and writes
     * the same text into both the alt and the title attribute of the image.
     */
    private static final String LCL_BUTTON_SAVE_AND_EXIT = "button_save_and_exit";
    private static final String LCL_BUTTON_ABORT_AND_EXIT = "button_abort_and_exit";
    private static final String LCL_BUTTON_FONT_BOLD = "button_font_bold";
    private static final String LCL_BUTTON_FONT_ITALIC = "button_font_italic";
    private static final String LCL_BUTTON_FONT_COLOR = "button_font_color";
    private static final String LCL_BUTTON_FONT_HIGHLIGHT = "button_font_highlight";
    private static final String LCL_BUTTON_UNDERLINE = "button_underline";
    private static final String LCL_BUTTON_SUPERSCRIPT = "button_superscript";
    private static final String LCL_BUTTON_SUBSCRIPT = "button_subscript";
    private static final String LCL_BUTTON_CUT = "button_cut";
    private static final String LCL_BUTTON_COPY = "button_copy";
    private static final String LCL_BUTTON_PASTE = "button_paste";
    private static final String LCL_BUTTON_DELETE = "button_delete";
    private static final String LCL_BUTTON_UNDO = "button_undo";
    private static final String LCL_BUTTON_REDO = "button_redo";
    private static final String LCL_BUTTON_INSERT_ORDERED_LIST = "button_insert_ordered_list";
    private static final String LCL_BUTTON_INSERT_UNORDERED_LIST = "button_insert_unordered_list";
    private static final String LCL_BUTTON_INSERT_ANCHOR = "button_insert_anchor";
    private static final String LCL_BUTTON_INSERT_IMAGE = "button_insert_image";
    private static final String LCL_BUTTON_OUTDENT = "button_outdent";
    private static final String LCL_BUTTON_INDENT = "button_indent";
    private static final String LCL_BUTTON_JUSTIFY_LEFT = "button_justify_left";
    private static final String LCL_BUTTON_JUSTIFY_CENTER = "button_justify_center";
    private static final String LCL_BUTTON_JUSTIFY_RIGHT = "button_justify_right";
    /**
     * Keys for the menu bar. LCL_MENU_CTRL_KEY and LCL_MENU_DEL_KEY are not menu labels but the
     * localized key names used to build the shortcut hints, for example the ctrl label followed by
     * "+X" for cut.
     */
    private static final String LCL_MENU_CTRL_KEY = "menu_ctrl_key";
    private static final String LCL_MENU_DEL_KEY = "menu_del_key";
    private static final String LCL_MENU_FILE = "menu_file";
    private static final String LCL_MENU_EXIT = "menu_save_and_exit";
    private static final String LCL_MENU_CHOOSE = "menu_save_and_choose";
    private static final String LCL_MENU_CANCEL = "menu_cancel_and_exit";
    private static final String LCL_MENU_EDIT = "menu_edit";
    private static final String LCL_MENU_CUT = "menu_cut";
    private static final String LCL_MENU_COPY = "menu_copy";
    private static final String LCL_MENU_PASTE = "menu_paste";
    private static final String LCL_MENU_DELETE = "menu_delete";
    private static final String LCL_MENU_UNDO = "menu_undo";
    private static final String LCL_MENU_REDO = "menu_redo";
    private static final String LCL_MENU_INSERT = "menu_insert";
    private static final String LCL_MENU_IMAGE = "menu_image";
    private static final String LCL_MENU_LINK = "menu_link";
    private static final String LCL_MENU_UNLINK = "menu_unlink";
    private static final String LCL_MENU_HORIZONTAL_RULE = "menu_horizontal_rule";
    private static final String LCL_MENU_FORMAT = "menu_format";
    private static final String LCL_MENU_BOLD = "menu_bold";
    private static final String LCL_MENU_ITALIC = "menu_italic";
    private static final String LCL_MENU_UNDERLINE = "menu_underline";
    private static final String LCL_MENU_STRIKE_THROUGH = "menu_strike_through";
    private static final String LCL_MENU_SUPERSCRIPT = "menu_superscript";
    private static final String LCL_MENU_SUBSCRIPT = "menu_subscript";
    private static final String LCL_MENU_OUTDENT = "menu_outdent";
    private static final String LCL_MENU_INDENT = "menu_indent";
    private static final String LCL_MENU_LEFT_ALIGN = "menu_left_align";
    private static final String LCL_MENU_CENTER = "menu_center";
    private static final String LCL_MENU_RIGHT_ALIGN = "menu_right_align";
    private static final String LCL_MENU_NUMBERED_LIST = "menu_numbered_list";
    private static final String LCL_MENU_UNORDERED_LIST = "menu_unordered_list";
    private static final String LCL_MENU_UNFORMAT = "menu_unformat";
    private static final String LCL_MENU_FONT_COLOR = "menu_font_color";
    private static final String LCL_MENU_FONT_HIGHLIGHT = "menu_font_highlight";
    private static final String LCL_MENU_TABLE = "menu_table";
    private static final String LCL_MENU_CREATE_TABLE = "menu_create_table";
    private static final String LCL_MENU_INSERT_ROW_TOP = "menu_insert_row_top";
    private static final String LCL_MENU_INSERT_ROW_BOTTOM = "menu_insert_row_bottom";
    private static final String LCL_MENU_INSERT_COLUMN_LEFT = "menu_insert_column_left";
    private static final String LCL_MENU_INSERT_COLUMN_RIGHT = "menu_insert_column_right";
    private static final String LCL_MENU_DELETE_ROW = "menu_delete_row";
    private static final String LCL_MENU_DELETE_COLUMN = "menu_delete_column";
    /**
     * Key for the confirmation text that cancelAndExit shows in a confirm() box before discarding
     * edits; the text is written inside a double-quoted script string.
     */
    private static final String LCL_DISCARD_CHANGES = "discard_changes";
    /**
     * Keys for the alert() messages written into the frame script: "not in a table" when the
     * cursor has no enclosing table, "invalid table def" when there is a table but no row or cell,
     * and "invalid selection" when a link or image is requested on a selection that is neither
     * text nor empty.
     */
    private static final String LCL_MSIE_EDITOR_ERROR_MESSAGE_NOT_IN_A_TABLE =
        "msie_editor_error_message_not_in_a_table";
    private static final String LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_SELECTION =
        "msie_editor_error_message_invalid_selection";
    private static final String LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_TABLE_DEF =
        "msie_editor_error_message_invalid_table_def";
    
    /**
     * Query parameter name written into the frame script when the row or column dialog is opened,
     * giving a suffix such as "?tableAction=insertRow"; it is public, so the table dialog page can
     * read the same name.
     */
    public static final String KEY_TABLE_ACTION = "tableAction";
    
    /**
     * The two values sent with KEY_TABLE_ACTION: insertRowIntoTable sends the row value and
     * insertColumnIntoTable sends the cell value.
     */
    public static final String TABLE_ACTION_INSERT_ROW = "insertRow";
    public static final String TABLE_ACTION_INSERT_CELL = "insertCell";
    
    /**
     * Form field named "htmlContent" added in initEditor. renderValueElement uses its qualified
     * name for the hidden input, so the edited markup posted by the browser lands in this field
     * and saveData reads it back from here.
     */
    private TextField _htmlContent;
    /**
     * Encoded body produced by loadData and written, HTML-encoded, into the hidden input's value
     * attribute; it stays null until loadData succeeds.
     */
    private String _valueString;
    /**
     * The stored value taken from the request data in loadData; saveData uploads into this same
     * object, so saveData relies on loadData having set it.
     */
    private StreamableText _value;
    /**
     * Set by initEditor and cleared by exit. render reads the OK, cancel and choose-editor buttons
     * from it, so render must run while it is set.
     */
    private ButtonPage _page;
    /**
     * Preview prefix computed in initEditor and passed to encodeBody; the frame script recomputes
     * the same prefix through getPreviewPageUrl, and the two must agree for links to convert back
     * on save.
     */
    private String _previewUrl;
    /**
     * The iframe that hosts the editor document. render writes the frame content through its
     * writer and then renders the iframe element itself into the outer page.
     */
    private IframeBox _frameBox;

    /**
     * Used both as the iframe's name and inside the outer page script self.frames[...], so
     * npsMsieEditorSave can reach saveValue; changing one use without the other breaks saving.
     */
    private static final String FRAME_NAME = "msie_frame";

    /**
     * Builds the iframe once per editor with the "msie-editor" style class and an onload script of
     * doInit(), which is the entry point of the script that render writes into the frame; without
     * it the editor table stays hidden.
     */
    public MsieEditor() {
        IframeLayout layout = new IframeLayout(false);
        layout.setGlobalStyleClass("msie-editor");
        _frameBox = new IframeBox(FRAME_NAME, layout);
        _frameBox.setOnloadScript("doInit();");
    }

    @Override
    protected boolean getNeedsRenderingAtBodyLevel() {
        return false;
    }
    
    public String getId() {
        return ID;
    }

    @Override
    public LocalizedString getTitle() {
        return TITLE;
    }

    /**
     * Registers the htmlContent field on the page's form, so the hidden input rendered later maps
     * to it on submit, and captures the page and preview prefix that loadData and render use
     * afterwards.
     */
    @Override
    protected void initEditor(ButtonPage page, CMEditFieldSpec spec) {
        _page = page;
        Form form = page.getForm();
        form.setSequenceRestriction(Control.PAGE);
        _htmlContent = new TextField("htmlContent", null, null);
        form.add(_htmlContent);
        _previewUrl = getPreviewPageUrl();
    }

    /**
     * Only the page reference is released; the loaded value and encoded string remain in the
     * fields. A render call after exit would dereference the null page.
     */
    @Override
    public void exit(HttpSession session) {
        _page = null;
    }
    
    /**
     * Reads the stored text, converts it for editing and keeps the result in _valueString. Returns
     * false, after logging, when the converter throws ParseException, and true otherwise;
     * IOException and OifException from the download propagate to the caller.
     */
    public boolean loadData(StreamingServlet.Data data)
            throws IOException, OifException {
        // The request value must be a StreamableText; any other type fails here with a
        // ClassCastException before anything is read.
        _value = (StreamableText) data.getValue();
        Reader in = _value.downloadValue();
        String basePath = data.getPath();
        // The base path keeps everything up to and including the last slash. For
        // "/docs/news/item.html" the slash is at index 10, giving "/docs/news/"; a path without
        // any slash gives the empty string, so relative references resolve against nothing.
        final int i = basePath.lastIndexOf('/');
        if (i < 0) {
            basePath = "";
        }
        else {
            basePath = basePath.substring(0, i + 1);
        }
        // encodeBody reads the whole reader and receives both the preview prefix and the base
        // path, so relative links in the stored body can be resolved against the document's
        // folder.
        try {
            _valueString = MSIEConverter.encodeBody(in, _previewUrl,
                    basePath);
        }
        catch (ParseException e) {
            _log.error("converting of input failed", e);
            return false;
        }
        finally {
            // Closing in finally releases the download stream whether conversion succeeds, returns
            // false on ParseException or throws.
            in.close();
        }
        return true;
    }
    
    
    /**
     * The returned name must match the function that render writes into the outer page,
     * npsMsieEditorSave, which copies the frame's edited markup into the hidden input before
     * submission.
     */
    public String getSaveFunction() {
        return "npsMsieEditorSave";
    }


    /**
     * Opens one drop-down menu: a div carrying the hover and click handlers whose first child is
     * the "body" table holding the items. pop() copies exactly that first child into the popup, so
     * items must stay inside the table opened here. Every call needs a matching renderMenuEnd.
     */
    private void renderMenuBegin(HtmlWriter out, String id, String title)
            throws IOException {
        out.write("<td><div class=\"menu\"");
        out.write(" onmouseout=\"out()\" onmouseover=\"over()\"");
        out.write(" onclick=\"pop()\"");
        out.write(" id=\"");
        out.write(id);
        out.write("\">\n    ");
        out.write(title);
        out.write("<table class=\"body\"><tr><td>");
    }

    /**
     * Closes, in reverse order, the td, tr, table, div and outer td opened by renderMenuBegin;
     * calling one without the other leaves the menu bar markup unbalanced.
     */
    private void renderMenuEnd(HtmlWriter out) throws IOException {
        out.write("</td></tr></table></div></td>\n  ");
    }

    /**
     * Writes one toolbar image. The src comes from getToolbarButtonURI and the localized text
     * fills alt and title. onClick goes inside a double-quoted attribute, so callers pass scripts
     * that use single quotes, such as "callFormatting('Bold');".
     */
    private void renderButton(RequestContext context, HtmlWriter out,
            String localizerKey, String onClick, String image)
            throws IOException {
        out.write("<img src=\"");
        out.write(getToolbarButtonURI(context, image));
        out.write("\" alt=\"");
        out.write(getLocalText(context, localizerKey));
        out.write("\" title=\"");
        out.write(getLocalText(context, localizerKey));
        out.write("\" onmouseover=\"over()\" onmouseout=\"out()\"");
        out.write(" onclick=\"");
        out.write(onClick);
        out.write("\" />");
    }
    
    /**
     * Writes one menu entry as a span whose id is what click() passes to callMenuFunction, so
     * every id written here needs a matching case there or the choice does nothing. A non-null
     * shortcut is appended in parentheses, giving "label (shortcut)".
     */
    private void renderMenuItem(HtmlWriter out, String id, String label,
            String shortcut) throws IOException {
        out.write("\n    <span class=\"menu\" id=\"");
        out.write(id);
        out.write("\">\n      ");
        out.write(label);
        if (shortcut != null) {
            out.write(" (");
            out.write(shortcut);
            out.write(")");
        }
        out.write("\n    </span>");
    }

    /**
     * Writes the status block shown while the editor is not running. The inner message starts
     * hidden; doInit first reveals it and then hides the whole block only if the capability check
     * passes. With scripting off, doInit never runs, so the noscript copy of the same message is
     * what the user sees.
     */
    private void renderStatus(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write(" <div");
        Html.renderParam(out, "class", "nps");
        Html.renderParam(out, "id", "msieEditorNotAvailable");
        Html.renderParam(out, "style", "padding:0.4em");
        out.write(">");
        out.write(" <div");
        Html.renderParam(out, "class", "error-message-page");
        Html.renderParam(out, "id", "msieEditorNotAvailableMessage");
        Html.renderParam(out, "style", "display:none");
        out.write(">");
        out.write(getLocalText(context, "msie_not_available"));
        out.write(" </div>");

        out.write(" <noscript>");
        out.write(" <div");
        Html.renderParam(out, "class", "error-message-page");
        out.write(">");
        out.write(getLocalText(context, "msie_not_available"));
        out.write("</div>");
        out.write(" </noscript>");

        out.write(" </div>\n");
    }

    /**
     * The frame box is prepared after the superclass, and before render calls openHtmlWriter on
     * it.
     */
    @Override
    public void prepareForRendering(RequestContext context)
            throws PageException {
        super.prepareForRendering(context);
        _frameBox.prepareForRendering(context);
    }

    /**
     * Writes to two targets: out is the outer page (hidden value input, save function and iframe
     * element) and o is the document shown inside the frame (status block, editor table and
     * script). The hidden input comes first so it already exists when the frame's script reads it
     * through parent.document.
     */
    public void render(RequestContext context, HtmlWriter out)
            throws IOException {
        renderValueElement(context, out);
        HtmlWriter o = _frameBox.openHtmlWriter(context);
        // The choose-editor button may be absent. When it is, both the "save and choose" menu item
        // and its case in callMenuFunction are left out.
        SubmitButton changeButton = _page.getButton(EditorPage.CHOOSE_EDITOR_BUTTON);
        renderStatus(context, o);
        // The editor table starts hidden; doInit makes it visible through the global msieEditor
        // only after the capability check passes, so unsupported browsers see only the status
        // block.
        o.write("<table class=\"msie-table\" id=\"msieEditor\" style=\"display:none\">\n");
        o.write("<tr><td><table><tr>");

        // File menu. The exit and choose items map in callMenuFunction to saveAndExit with the OK
        // or choose-editor button name; cancel maps to cancelAndExit.
        renderMenuBegin(o, "msieEditorMenuFile",
                getLocalText(context, LCL_MENU_FILE));
        renderMenuItem(o, "msieEditorMenuFileExit",
            getLocalText(context, LCL_MENU_EXIT), null);
        if (changeButton != null) {
            renderMenuItem(o, "msieEditorMenuFileChoose",
                    getLocalText(context, LCL_MENU_CHOOSE),
                    null);
        }
        renderMenuItem(o, "msieEditorMenuFileCancel",
            getLocalText(context, LCL_MENU_CANCEL), null);
        renderMenuEnd(o);

        renderMenuBegin(o, "msieEditorMenuEdit",
                getLocalText(context, LCL_MENU_EDIT));
        renderMenuItem(o, "msieEditorMenuEditCut",
                getLocalText(context, LCL_MENU_CUT),
                getLocalText(context, LCL_MENU_CTRL_KEY) + "+X");
        renderMenuItem(o, "msieEditorMenuEditCopy",
                getLocalText(context, LCL_MENU_COPY),
                getLocalText(context, LCL_MENU_CTRL_KEY) + "+C");
        renderMenuItem(o, "msieEditorMenuEditPaste",
                getLocalText(context, LCL_MENU_PASTE),
                getLocalText(context, LCL_MENU_CTRL_KEY) + "+V");
        renderMenuItem(o, "msieEditorMenuEditDelete",
                getLocalText(context, LCL_MENU_DELETE),
                getLocalText(context, LCL_MENU_DEL_KEY));
        renderMenuItem(o, "msieEditorMenuEditUndo",
                getLocalText(context, LCL_MENU_UNDO),
                getLocalText(context, LCL_MENU_CTRL_KEY) + "+Z");
        renderMenuItem(o, "msieEditorMenuEditRedo",
                getLocalText(context, LCL_MENU_REDO),
                getLocalText(context, LCL_MENU_CTRL_KEY) + "+Y");
        renderMenuEnd(o);

        renderMenuBegin(o, "msieEditorMenuInsert",
                getLocalText(context, LCL_MENU_INSERT));

        // The Insert menu is written inline instead of through renderMenuItem. Image and Link
        // labels get a trailing "..." because they open dialogs; the span ids must still match the
        // cases in callMenuFunction.
        o.write("\n    <span class=\"menu\" id=\"msieEditorMenuInsertImage\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_IMAGE));
        o.write("...\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuInsertLink\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_LINK));
        o.write("...\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuInsertUnlink\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_UNLINK));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuInsertHorizontalRule\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_HORIZONTAL_RULE));
        o.write("\n    </span>\n");

        renderMenuEnd(o);
    
        renderMenuBegin(o, "msieEditorMenuFormat",
                getLocalText(context, LCL_MENU_FORMAT));

        // Format menu, also written inline. Bold, italic and underline carry the ctrl key label
        // with a lower-case letter as their hint; the other entries have none.
        o.write("\n    <span class=\"menu\" id=\"msieEditorMenuFormatBold\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_BOLD));
        o.write("\n      (");
        o.write(getLocalText(context, LCL_MENU_CTRL_KEY));
        o.write("+b)\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatItalic\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_ITALIC));
        o.write("\n      (");
        o.write(getLocalText(context, LCL_MENU_CTRL_KEY));
        o.write("+i)\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatUnderline\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_UNDERLINE));
        o.write("\n      (");
        o.write(getLocalText(context, LCL_MENU_CTRL_KEY));
        o.write("+u)\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatStrikeThrough\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_STRIKE_THROUGH));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatSuperScript\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_SUPERSCRIPT));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatSubScript\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_SUBSCRIPT));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatOutdent\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_OUTDENT));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatIndent\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_INDENT));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatLeftAlign\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_LEFT_ALIGN));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatCenter\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_CENTER));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatRightAlign\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_RIGHT_ALIGN));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatNumberedList\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_NUMBERED_LIST));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatUnorderedList\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_UNORDERED_LIST));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatUnformat\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_UNFORMAT));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatFontColor\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_FONT_COLOR));
        o.write("\n    </span>\n    <span class=\"menu\" id=\"msieEditorMenuFormatHighlight\"         >\n      ");
        o.write(getLocalText(context, LCL_MENU_FONT_HIGHLIGHT));
        o.write("\n    </span>\n");

        renderMenuEnd(o);

        // Table menu. Each id sends callMenuFunction to createTable, to the insert functions with
        // a fixed position ('top', 'bottom', 'left', 'right') or to the delete functions.
        renderMenuBegin(o, "msieEditorMenuTable",
                getLocalText(context, LCL_MENU_TABLE));
        renderMenuItem(o, "msieEditorMenuTableCreate",
            getLocalText(context, LCL_MENU_CREATE_TABLE), null);
        renderMenuItem(o, "msieEditorMenuTableInsertRowTop", 
            getLocalText(context, LCL_MENU_INSERT_ROW_TOP), null);
        renderMenuItem(o, "msieEditorMenuTableInsertRowBottom", 
            getLocalText(context, LCL_MENU_INSERT_ROW_BOTTOM), null);
        renderMenuItem(o, "msieEditorMenuTableInsertColumnLeft", 
            getLocalText(context, LCL_MENU_INSERT_COLUMN_LEFT), null);
        renderMenuItem(o, "msieEditorMenuTableInsertColumnRight", 
            getLocalText(context, LCL_MENU_INSERT_COLUMN_RIGHT), null);
        renderMenuItem(o, "msieEditorMenuTableDeleteRow", 
            getLocalText(context, LCL_MENU_DELETE_ROW), null);
        renderMenuItem(o, "msieEditorMenuTableDeleteColumn", 
            getLocalText(context, LCL_MENU_DELETE_COLUMN), null);
        renderMenuEnd(o);

        o.write("</tr></table></td></tr>\n");
        o.write("<tr><td>");

        o.write("\n  <nobr ></nobr>\n\n  <div class=\"msie-toolbar\" id=\"msieEditorToolbar1\">\n    ");
        // Toolbar save submits as the OK button, the same as the File menu exit.
        renderButton(context, o, LCL_BUTTON_SAVE_AND_EXIT,
                "saveAndExit('"
                        + _page.getButton(ButtonPage.OK_BUTTON)
                                .getFullyQualifiedName(context) + "')",
                "UI_save.gif");
        renderButton(context, o, LCL_BUTTON_ABORT_AND_EXIT,
                "cancelAndExit()", "UI_cancel.gif");
        o.write("\n    <span class=\"separator\" ></span>\n");
        // Font sizes 1 to 7. changeFontSize passes the chosen option's value to
        // execCommand("FontSize"), and reflectStatus tries to select the option whose text matches
        // the current size.
        o.write("    <select id=\"msieFontSize\" onchange=\"changeFontSize();\" >\n");
        o.write("      <option value=\"1\" > 1\n");
        o.write("      <option value=\"2\" > 2\n");
        o.write("      <option value=\"3\" > 3\n");
        o.write("      <option value=\"4\" > 4\n");
        o.write("      <option value=\"5\" > 5\n");
        o.write("      <option value=\"6\" > 6\n");
        o.write("      <option value=\"7\" > 7\n");
        o.write("    </select>\n");
        o.write("    <span class=\"separator\" ></span>\n");
        // Starts hidden and empty; getSystemFonts fills it and shows it only when
        // isRightNavigatorVersion finds the helper's fonts member.
        o.write("    <select id=\"msieEditorFontNameList\"");
        o.write(" style=\"display:none\"></select>");
        renderButton(context, o, LCL_BUTTON_FONT_COLOR, 
                "callColorDlg('ForeColor');", "UI_fontcolor.gif");
        renderButton(context, o, LCL_BUTTON_FONT_HIGHLIGHT, 
                "callColorDlg('BackColor');", "UI_backcolor.gif");
        o.write("\n    <span class=\"separator\" ></span>\n    ");
        renderButton(context, o, LCL_BUTTON_FONT_BOLD,
                "callFormatting('Bold');", "UI_bold.gif");
        renderButton(context, o, LCL_BUTTON_FONT_ITALIC,
                "callFormatting('Italic');", "UI_italic.gif");
        renderButton(context, o, LCL_BUTTON_UNDERLINE,
                "callFormatting('Underline');", "UI_underline.gif");
        renderButton(context, o, LCL_BUTTON_SUPERSCRIPT,
                "callFormatting('SuperScript');", "UI_superscript.gif");
        renderButton(context, o, LCL_BUTTON_SUBSCRIPT,
            "callFormatting('SubScript');", "UI_subscript.gif");
        o.write("\n  </div>\n\n");
        o.write("</td></tr>\n");

        o.write("<tr><td>");
        o.write("  <nobr ></nobr>\n\n  <div class=\"msie-toolbar\" id=\"msieEditorToolbar2\"\n      >\n    ");
        renderButton(context, o, LCL_BUTTON_CUT,
                "callFormatting('Cut');", "UI_tool-cut.gif");
        renderButton(context, o, LCL_BUTTON_COPY,
                 "callFormatting('Copy');", "UI_form-copy.gif");
        renderButton(context, o, LCL_BUTTON_PASTE,
                "callFormatting('Paste');", "UI_paste.gif");
        renderButton(context, o, LCL_BUTTON_DELETE,
                "callFormatting('Delete');", "UI_delete.gif");
        renderButton(context, o, LCL_BUTTON_UNDO,
                 "callFormatting('Undo');", "UI_undo.gif");
        renderButton(context, o, LCL_BUTTON_REDO,
                 "callFormatting('Redo');", "UI_redo.gif");
        o.write("\n    <span class=\"separator\" ></span>\n    ");
        // Block format list, hidden until getBlockFormats fills it under the same helper check as
        // the font list.
        o.write("    <select id=\"msieEditorFormatList\"");
        o.write(" style=\"display:none\"></select>");
        renderButton(context, o, LCL_BUTTON_INSERT_ORDERED_LIST, 
            "callFormatting('InsertOrderedList');", "UI_numberlist.gif");
        renderButton(context, o, LCL_BUTTON_INSERT_UNORDERED_LIST, 
            "callFormatting('InsertUnorderedList');", "UI_bulletlist.gif");
        renderButton(context, o, LCL_BUTTON_INSERT_ANCHOR,
                "callFormatting('Anchor');", "UI_anchor.gif");
        renderButton(context, o, LCL_BUTTON_INSERT_IMAGE,
                "callFormatting('Image');", "UI_image.gif");
        o.write("\n    <span class=\"separator\" ></span>\n    ");
        renderButton(context, o, LCL_BUTTON_OUTDENT, 
            "callFormatting('Outdent');", "UI_outdent.gif");
        renderButton(context, o, LCL_BUTTON_INDENT, 
            "callFormatting('Indent');", "UI_indent.gif");
        renderButton(context, o, LCL_BUTTON_JUSTIFY_LEFT, 
            "callFormatting('JustifyLeft');", "UI_leftalign.gif");
        renderButton(context, o, LCL_BUTTON_JUSTIFY_CENTER, 
            "callFormatting('JustifyCenter');", "UI_centeralign.gif");
        renderButton(context, o, LCL_BUTTON_JUSTIFY_RIGHT, 
            "callFormatting('JustifyRight');", "UI_rightalign.gif");
        o.write("\n  </div>\n");
        o.write("</td></tr>\n");

        // The cell stretches to full height so the editable div takes the remaining space.
        // Clicking in the div runs reflectStatus, keeping the size, font and format lists in step
        // with the cursor.
        o.write("<tr><td style='height:100%'>");
        o.write("  <div id=\"msieEditorEditableField\"");
        o.write(" onclick=\"reflectStatus();\"");
        o.write(" onkeyup=\"var o = onclick; onclick = null; click(); onclick = o;\"");
        o.write(">");
        // contentEditable is set in markSelectableRegions()
        o.write("</div>\n</td>\n</tr>\n");
        o.write("</table>\n");
        // Zero-size helper object fetched through getHelper. The script uses its fonts,
        // blockFormats and ChooseColorDlg members, and the presence of fonts decides whether the
        // font and format lists and the color dialog are used.
        o.write("<object id=\"msieEditorDialogHelper\"\n");
        o.write("    classid=\"clsid:3050f819-98b5-11cf-bb82-00aa00bdce0b\"\n");
        o.write("    style='width:0px;height:0px'></object>\n");
        // The script is deferred and its functions are global, so inline handlers, the iframe
        // onload doInit() and the outer page's self.frames[...] calls can all reach them by name.
        o.write("<script type=\"text/javascript\" defer>\n<!--\n");
        // Shared popup created once in doInit and reused by pop() and click() for every menu.
        o.write("  var popup = null;\n");
        // over() appends " hi" once and out() keeps only the text before the first space. "menu"
        // becomes "menu hi" and returns to "menu"; a toolbar image with no class goes from "" to "
        // hi" and back to "", because the space at index 0 leaves an empty prefix.
        o.write("  function over()\n");
        o.write("  {\n");
        o.write("      var t = (event == null) ? this : event.srcElement;\n");
        o.write("      if (t.className.indexOf('hi') < 0) {\n");
        o.write("          t.className+=' hi';\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("  function out()\n");
        o.write("  {\n");
        o.write("      var t = (event == null) ? this : event.srcElement;\n");
        o.write("      var i = t.className.indexOf(' ');\n");
        o.write("      t.className=t.className.substring(0, i == -1 ? 0 : i);\n");
        o.write("  }\n");
        // Reads this.id before hiding the popup, then focuses the editable field so the command
        // that callMenuFunction runs applies to the editor's selection and not to the menu.
        o.write("  function click()\n");
        o.write("  {\n");
        o.write("      var id = this.id;\n");
        o.write("      popup.hide();\n");
        o.write("      getEditableField().focus();\n");
        o.write("      callMenuFunction(id);\n");
        o.write("  }\n");
        // Builds the popup document anew on every open. It copies the frame head with script
        // elements stripped by the regex, then the menu's first child (the item table), then
        // attaches this frame's over, out and click functions to every span, since the popup has
        // no script of its own. The popup opens just below the menu title and is 2 pixels wider
        // and taller than the table.
        o.write("  function pop()\n");
        o.write("  {\n");
        o.write("      var t = (event == null) ? this : event.srcElement;\n");
        o.write("      var head = document.getElementsByTagName(\"head\")[0].outerHTML;\n");
        o.write("      head = head.replace(/<script.*script>/gi, '');\n");
        o.write("      popup.document.clear();\n");
        o.write("      popup.document.write(head);\n");
        o.write("      popup.document.write('<body class=\"menu\" style=\"overflow:hidden\">');\n");
        o.write("      popup.document.write(t.all[0].outerHTML);\n");
        o.write("      var items = popup.document.getElementsByTagName(\"span\");\n");
        o.write("      for(i=0; i<items.length; i++) {\n");
        o.write("          items[i].onmouseover = over;\n");
        o.write("          items[i].onmouseout = out;\n");
        o.write("          items[i].onclick = click;\n");
        o.write("      }\n");
        o.write("      popup.show(0, t.offsetHeight, t.all[0].offsetWidth+2, t.all[0].offsetHeight+2, t);\n");
        o.write("  }\n");
        o.write("  function getHelper()\n");
        o.write("  {\n");
        o.write("      return document.getElementById('msieEditorDialogHelper');\n");
        o.write("  }\n");
        o.write("  function getEditableField()\n");
        o.write("  {\n");
        o.write("      return document.getElementById('msieEditorEditableField');\n");
        o.write("  }\n");
        // Returns true only when enumerating the editable field's members finds isContentEditable;
        // doInit stops at a false result and leaves the not-available message showing.
        o.write("  function checkBrowserCapabilities()\n");
        o.write("  {\n");
        o.write("      var i;\n");
        o.write("      var helper = getHelper();\n");
        o.write("      for (i in helper) {\n");
        o.write("          var check = (i == 'fonts' && helper[i]);\n");
        o.write("      }\n");
        o.write("      for (i in getEditableField()) {\n");
        o.write("          if (i == 'isContentEditable') {\n");
        o.write("              return true;\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("      return false;\n");
        o.write("  }\n");
        o.write("  var initColor = null;\n  var previewPageURL = \"");
        o.write(getPreviewPageUrl());
        o.write("\";\n  \n");
        o.write("  function previewToRaw(url)\n");
        o.write("  {\n");
        o.write("      var previewPrefixStart = url.indexOf(previewPageURL);\n");
        o.write("      if (previewPrefixStart>=0) {\n");
        o.write("        url=url.substr(previewPrefixStart + previewPageURL.length);\n");
        o.write("      }\n");
        o.write("      return url;\n");
        o.write("  }\n");
        o.write("\n");
        o.write("  function rawToPreview(url)\n");
        o.write("  {\n");
        o.write("      if (url.indexOf(\":\") == -1) {\n");
        o.write("        url = previewPageURL + url;\n");
        o.write("      }\n");
        o.write("      return url;\n");
        o.write("  }\n");
        o.write("\n");
        // Marks every element in the frame unselectable, so clicking menus and toolbar images does
        // not move the selection out of the editor, then makes only the editable field selectable
        // and content-editable. saveValue removes these unselectable marks again before copying
        // the content.
        o.write("  function markSelectableRegions() {\n");
        o.write("      for (i = 0; i < window.document.all.length; i++) {\n");
        o.write("          window.document.all(i).unselectable = \"on\";\n");
        o.write("      }\n");
        o.write("      var editableField = getEditableField();\n");
        o.write("      editableField.unselectable = \"off\";\n");
        o.write("      editableField.contentEditable = true;\n");
        o.write("  }\n");
        o.write("\n");
        // Returns true when the helper object enumerates a fonts member; it gates getSystemFonts,
        // getBlockFormats and the native color dialog in callColorDlg, which otherwise falls back
        // to prompt().
        o.write("  function isRightNavigatorVersion() {\n");
        o.write("      var regExp = /[^;]*; MSIE ([^\\.]+)\\./;\n\n");
        o.write("      regExp.exec(navigator.appVersion);\n");
        o.write("      if (RegExp.$1 != null) {\n");
        o.write("          for (var i in getHelper()) {\n");
        o.write("              if (i == 'fonts') {\n");
        o.write("                  return true;\n");
        o.write("              }\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("      return false;\n");
        o.write("  }\n");
        o.write("\n");
        // Stays false until doInit finishes, so saveValue does nothing after a failed start
        // instead of overwriting the hidden value with the empty editable field.
        o.write("  var msieEditorIsRunning = false;\n");
        // Startup order matters. The not-available message is shown first, so it stays visible if
        // the capability check returns early. Then the status block is hidden, selection is locked
        // to the field, initContent loads the hidden value, prepareContent makes tables visible,
        // and the font and format lists are filled when the helper allows. The popup is created
        // and the File menu opened and hidden once, before the editor table appears and gets
        // focus.
        o.write("  function doInit() {\n");
        o.write("      document.getElementById('msieEditorNotAvailableMessage').style.display = '';\n");
        o.write("      if (!checkBrowserCapabilities()) {\n");
        o.write("          return;\n");
        o.write("      }\n");
        o.write("      document.getElementById('msieEditorNotAvailable').style.display = 'none';\n");
        o.write("      markSelectableRegions();\n");
        o.write("      initContent();\n");
        o.write("      prepareContent();\n");
        o.write("      if (isRightNavigatorVersion() == true) {\n");
        o.write("          getSystemFonts();\n");
        o.write("          getBlockFormats();\n");
        o.write("      }\n");
        o.write("      popup = window.createPopup();\n");
        o.write("      document.getElementById('msieEditorMenuFile').click();\n");
        o.write("      popup.hide();\n");
        o.write("      msieEditor.style.display = '';\n");
        o.write("      getEditableField().focus();\n");
        o.write("      reflectStatus();\n");
        o.write("      msieEditorIsRunning = true;\n");
        o.write("  }\n");
        // Saves through a detached copy: after unselectable marks are cleared from the field's
        // descendants, the field is cloned shallowly and its inner HTML copied in. repairContent
        // then restores original table borders and raw URLs on the copy only, so the live editor
        // keeps its visible borders and working preview links; the copy's markup goes into the
        // hidden input and the copy is removed.
        o.write("  function saveValue() {\n");
        o.write("      if (!msieEditorIsRunning) {\n");
        o.write("          return;\n");
        o.write("      };\n");
        o.write("      var msieEditorEditableFieldCopy;\n");
        o.write("      for (i = 0; i < getEditableField().all.length; i++) {\n");
        o.write("          getEditableField().all(i).removeAttribute(\"unselectable\");\n");
        o.write("      }\n");
        o.write("      msieEditorEditableFieldCopy = getEditableField().cloneNode(false);\n");
        o.write("      msieEditorEditableFieldCopy.innerHTML = getEditableField().innerHTML;\n");
        o.write("      repairContent(msieEditorEditableFieldCopy);\n");
        o.write("      getValueField().value =\n");
        o.write("              msieEditorEditableFieldCopy.innerHTML;\n");
        o.write("      msieEditorEditableFieldCopy.removeNode(true);\n");
        o.write("  }\n");
        // Saves the markup, then appends a hidden input named after the given button to the outer
        // form and submits it, so the server sees that button as pressed; the menu and toolbar
        // pass the OK button name and the choose item passes the choose-editor button name.
        o.write("  function saveAndExit(buttonName) {\n");
        o.write("      saveValue();\n");
        o.write("      var buttonElement = parent.document.createElement(\"input\");\n");
        o.write("\n");
        o.write("      buttonElement.type = \"hidden\";\n");
        o.write("      buttonElement.name = buttonName;\n");
        o.write("      buttonElement.value = \"\";\n");
        o.write("      getValueField().form.appendChild(buttonElement);\n");
        o.write("\n");
        o.write("      getValueField().form.submit();\n");
        o.write("  }\n");
        // Asks for confirmation and returns if it is refused. It submits with the cancel button
        // name and does not call saveValue, so the hidden input still holds the value loaded by
        // loadData.
        o.write("  function cancelAndExit() {\n");
        o.write("      if (!confirm(\"");
        o.write(getLocalText(context, LCL_DISCARD_CHANGES));
        o.write("\")) {\n");
        o.write("          return;\n");
        o.write("      }\n");
        o.write("      var buttonElement = parent.document.createElement(\"input\");\n");
        o.write("\n");
        o.write("      buttonElement.type = \"hidden\";\n");
        o.write("      buttonElement.name = \"");
        o.write(_page.getButton(ButtonPage.CANCEL_BUTTON).getFullyQualifiedName(context));
        o.write("\";\n");
        o.write("      buttonElement.value = \"\";\n");
        o.write("      getValueField().form.appendChild(buttonElement);\n");
        o.write("      getValueField().form.submit();\n");
        o.write("  }\n\n");
        // When the selection is a control such as an image, it is replaced by a text range
        // covering that element, so the commands issued next by callFormatting act on a text
        // selection.
        o.write("  function reselectIfControl()\n");
        o.write("  {\n");
        o.write("    if (document.selection.type==\"Control\")\n");
        o.write("    {\n");
        o.write("        var range = document.body.createTextRange();\n");
        o.write("        range.moveToElementText(document.selection.createRange().item(0));\n");
        o.write("        range.select();\n");
        o.write("    }\n");
        o.write("  }\n");
        o.write("\n");
        o.write("  function reflectOption(selectId, value) {\n");
        o.write("      var select = document.getElementById(selectId);\n");
        o.write("      var options = select.options;\n");
        o.write("      select.selectedIndex = -1;\n");
        o.write("      for (var i = options.length; i-- > 0; ) {\n");
        o.write("          if (options(i).text == value) {\n");
        o.write("              options.selectedIndex = i;\n");
        o.write("              break;\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Queries the current font size, font name and block format and passes each to
        // reflectOption for its select, keeping the three lists in step with the cursor.
        o.write("  function reflectStatus() {\n");
        o.write("      var value;\n");
        o.write("      value = document.queryCommandValue(\"FontSize\");\n");
        o.write("      reflectOption('msieFontSize', value);\n");
        o.write("      value = document.queryCommandValue(\"FontName\");\n");
        o.write("      reflectOption('msieEditorFontNameList', value);\n");
        o.write("      value = document.queryCommandValue(\"FormatBlock\");\n");
        o.write("      reflectOption('msieEditorFormatList', value);\n");
        o.write("  }\n");
        o.write("\n");
        // "Anchor" and "Image" open the link and image dialogs; any other name goes straight to
        // execCommand, so menu and toolbar callers must pass valid command names. Status is
        // reflected afterwards because the command may have changed the formatting at the cursor.
        o.write("  function callFormatting(formatString) {\n");
        o.write("      reselectIfControl();\n");
        o.write("      switch (formatString) {\n");
        o.write("          case \"Anchor\":\n");
        o.write("              createAnchor();\n");
        o.write("              break;\n");
        o.write("          case \"Image\":\n");
        o.write("              createImageLink();\n");
        o.write("              break;\n");
        o.write("          default:\n");
        o.write("              document.execCommand(formatString);\n");
        o.write("              break;\n");
        o.write("      }\n");
        o.write("      reflectStatus();\n");
        o.write("  }\n");
        o.write("\n");
        // The hidden input lives in the outer page rendered by renderValueElement, not in the
        // frame, hence the lookup through parent.document.
        o.write("  function getValueField() {\n");
        o.write("      return parent.document.getElementById('msieEditorValueField');\n");
        o.write("  }\n");
        o.write("  function initContent() {\n");
        o.write("      getEditableField().innerHTML = getValueField().value;\n");
        o.write("  }\n");
        // Keeps each table's original border in the msieEditorTableBorder expando and forces
        // border "1" when it is "0", empty or missing, so borderless tables show while editing.
        // For border="0" the expando holds "0", the editor shows 1, and repairContent restores 0
        // on save.
        o.write("  function prepareContent() {\n");
        o.write("      var tables = getEditableField().getElementsByTagName('table');\n");
        o.write("      for (i = 0; i < tables.length; i++) {\n");
        o.write("          var table = tables(i);\n");
        o.write("          table.msieEditorTableBorder = table.border;\n");
        o.write("          if (table.border == '0' || table.border == null || table.border == '') {\n");
        o.write("              table.border = '1';\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Undoes prepareContent and the preview URL rewriting on the given element. Each table
        // gets its expando border back; if the assigned border does not read back equal to the
        // stored value, the attribute is removed. The expando is always removed. Non-empty link
        // hrefs and every image src pass through previewToRaw, so stored markup holds raw paths.
        o.write("  function repairContent(contentElement) {\n");
        o.write("      var tables = contentElement.getElementsByTagName('table');\n");
        o.write("      for (i = 0; i < tables.length; i++) {\n");
        o.write("          var table = tables(i);\n");
        o.write("          if (table.msieEditorTableBorder != undefined) {\n");
        o.write("              table.border = table.msieEditorTableBorder;\n");
        o.write("              if (table.border != table.msieEditorTableBorder) {\n");
        o.write("                  table.removeAttribute('border');\n");
        o.write("              }\n");
        o.write("          }\n");
        o.write("          table.removeAttribute('msieEditorTableBorder');\n");
        o.write("      }\n");
        o.write("      var anchors = contentElement.getElementsByTagName('a');\n");
        o.write("      var element;\n");
        o.write("      for (i = 0; i < anchors.length; i++) {\n");
        o.write("          element = anchors(i);\n");
        o.write("          if (element.href != null && element.href != \"\") {\n");
        o.write("              element.href = previewToRaw(element.href);\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("      var images = contentElement.getElementsByTagName('img');\n");
        o.write("      for (i = 0; i < images.length; i++) {\n");
        o.write("          element = images(i);\n");
        o.write("          element.src = previewToRaw(element.src);\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        o.write("  function createAnchor() {\n");
        o.write("      var goodType = (document.selection.type==\"Text\" || document.selection.type==\"None\");\n");
        o.write("      if (!goodType) {\n");
        o.write("          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_SELECTION));
        o.write("\");\n");
        o.write("          return;\n");
        o.write("      }\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var parentElement = selectedTextRange.parentElement();\n");
        o.write("      parentElement = getAncestorElement(parentElement, 'a', null);\n");
        o.write("      var currentLinkData = new Object;\n");
        o.write("      var doCreateNewAnchor = true;\n");
        o.write("      var result;\n");
        o.write("\n");
        o.write("      if (parentElement != null) {\n");
        o.write("          currentLinkData.href =\n");
        o.write("                  previewToRaw(parentElement.href).replace(\n");
        o.write("                  /#.*$/, \"\");\n");
        o.write("          currentLinkData.target = parentElement.target;\n");
        o.write("          currentLinkData.title = parentElement.title;\n");
        o.write("          currentLinkData.hash = parentElement.hash.replace(/#/, \"\");\n");
        o.write("          if (currentLinkData.href.match(/:/) != null) {\n");
        o.write("              currentLinkData.protocol = parentElement.protocol;\n");
        o.write("          } else {\n");
        o.write("              currentLinkData.protocol = \"\";\n");
        o.write("          }\n");
        o.write("          doCreateNewAnchor = false;\n");
        o.write("      } else {\n");
        o.write("          currentLinkData.href = '';\n");
        o.write("          currentLinkData.target = '';\n");
        o.write("          currentLinkData.title = '';\n");
        o.write("          currentLinkData.hash = '';\n");
        o.write("          currentLinkData.protocol = 'http';\n");
        o.write("      }\n");
        // For a new link the href and hash are both empty, so the parameter becomes the encoded
        // lone "#", "%23". The title parameter is sent even when empty because only null skips it.
        o.write("      var params = \"&");
        o.write("href");
        o.write("=\" + encodeURIComponent(currentLinkData.href + '#' + currentLinkData.hash);\n");
        o.write("      if (currentLinkData.target != null && currentLinkData.target != '') {\n");
        o.write("          params += \"&");
        o.write("target");
        o.write("=\" + encodeURIComponent(currentLinkData.target);\n");
        o.write("      }\n");
        o.write("      if (currentLinkData.title != null) {\n");
        o.write("          params += \"&");
        o.write("title");
        o.write("=\" + encodeURIComponent(currentLinkData.title);\n");
        o.write("      }\n");
        o.write("      result = showModalDialog(\n");
        o.write("              \"");
        o.write(getLinkDialogUrl(context).toString());
        o.write("\" + params, currentLinkData,\n");
        o.write("              \"dialogHeight:75ex;dialogWidth:110ex;status:no;help:no;\" +\n");
        o.write("              \"resizable:yes\");\n");
        o.write("      if (result != null) {\n");
        o.write("          if (doCreateNewAnchor == true) {\n");
        o.write("              parentElement = document.createElement(\"a\");\n");
        o.write("          }\n");
        o.write("          var href = result.");
        o.write("href");
        o.write(";\n");
        o.write("          var target = result.");
        o.write("target");
        o.write(";\n");
        o.write("          var title = result.");
        o.write("title");
        o.write(";\n");
        o.write("          var hash = result.");
        o.write("anchor");
        o.write(";\n");
        o.write("          if (href.match(/:/) == null) {\n");
        o.write("              parentElement.href = rawToPreview(href);\n");
        o.write("          } else {\n");
        o.write("              parentElement.href = href;\n");
        o.write("          }\n");
        o.write("          parentElement.target = target;\n");
        o.write("          if (target == null) {\n");
        o.write("              parentElement.removeAttribute('target');\n");
        o.write("          }\n");
        o.write("          parentElement.title = title;\n");
        o.write("          if (title == null) {\n");
        o.write("              parentElement.removeAttribute('title');\n");
        o.write("          }\n");
        o.write("          if (parentElement.hash != '') {\n");
        o.write("              parentElement.hash = '';\n");
        o.write("          }\n");
        o.write("          if (hash != null) {\n");
        o.write("              parentElement.hash = hash;\n");
        o.write("          }\n");
        // A new anchor wraps the selected HTML, or the href text when nothing was selected. If
        // setting innerHTML throws, the plain selected text is used, and the anchor's markup is
        // pasted over the selection.
        o.write("          if (doCreateNewAnchor == true) {\n");
        o.write("              var selectedText = null;\n");
        o.write("\n");
        o.write("              if (document.selection.type.toLowerCase() == \"text\") {\n");
        o.write("                  selectedText = selectedTextRange.htmlText;\n");
        o.write("              }\n");
        o.write("              if (selectedText == null || selectedText == \"\") {\n");
        o.write("                  selectedText = href;\n");
        o.write("              }\n");
        o.write("              try {\n");
        o.write("                parentElement.innerHTML = selectedText;\n");
        o.write("              } catch (e) {\n");
        o.write("                parentElement.innerText = selectedTextRange.text;\n");
        o.write("              }\n");
        o.write("              selectedTextRange.pasteHTML(parentElement.outerHTML);\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Edits the image under the cursor or inserts a new one. It sends base (empty), urp=false,
        // src and title to the image dialog; the result's src is turned into a preview URL when it
        // has no colon, title goes into alt (removed when null), and the title attribute is
        // cleared. A new image is pasted over the selection.
        o.write("  function createImageLink() {\n");
        o.write("      var goodType = (document.selection.type==\"Text\" || document.selection.type==\"None\");\n");
        o.write("      if (!goodType) {\n");
        o.write("          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_SELECTION));
        o.write("\");\n");
        o.write("          return;\n");
        o.write("      }\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var parentElement = selectedTextRange.parentElement();\n");
        o.write("      var currentLinkData = new Object;\n");
        o.write("      var doCreateNewImageLink = true;\n");
        o.write("      var result;\n");
        o.write("\n");
        o.write("      if (parentElement.tagName.toLowerCase() == \"img\") {\n");
        o.write("          currentLinkData.href = previewToRaw(parentElement.src);\n");
        o.write("          currentLinkData.title = parentElement.alt;\n");
        o.write("          if (currentLinkData.href.match(/:/) != null) {\n");
        o.write("              currentLinkData.protocol = parentElement.protocol;\n");
        o.write("          } else {\n");
        o.write("              currentLinkData.protocol = \"\";\n");
        o.write("          }\n");
        o.write("          doCreateNewImageLink = false;\n");
        o.write("      } else {\n");
        o.write("          currentLinkData.href = \"\";\n");
        o.write("          currentLinkData.title = \"\";\n");
        o.write("          currentLinkData.protocol = \"http\";\n");
        o.write("      }\n");
        o.write("      var params = '&");
        o.write("base");
        o.write("=';\n");
        o.write("      params += '&");
        o.write("urp");
        o.write("=false';\n");
        o.write("      params += '&");
        o.write("src");
        o.write("=' + encodeURIComponent(currentLinkData.href);\n");
        o.write("      if (currentLinkData.title != null) {");
        o.write("          params += '&");
        o.write("title");
        o.write("=' + encodeURIComponent(currentLinkData.title);\n");
        o.write("      }\n");
        o.write("      result = showModalDialog(\n");
        o.write("              \"");
        o.write(getImageDialogUrl(context).toString());
        o.write("\" + params, currentLinkData,\n");
        o.write("              \"dialogHeight:75ex;dialogWidth:90ex;status:no;help:no;\" +\n");
        o.write("              \"resizable:yes\");\n");
        o.write("      if (result != null) {\n");
        o.write("          if (doCreateNewImageLink == true) {\n");
        o.write("              parentElement = document.createElement(\"img\");\n");
        o.write("          }\n");
        o.write("          var href = result.");
        o.write("src");
        o.write(";\n");
        o.write("          var title = result.");
        o.write("title");
        o.write(";\n");
        o.write("          if (href.match(/:/) == null) {\n");
        o.write("              parentElement.src = rawToPreview(href);\n");
        o.write("          } else {\n");
        o.write("              parentElement.src = href;\n");
        o.write("          }\n");
        o.write("          parentElement.title = \"\";\n");
        o.write("          parentElement.alt = title;\n");
        o.write("          if (title == null) {\n");
        o.write("              parentElement.removeAttribute('alt');\n");
        o.write("          }\n");
        o.write("          if (doCreateNewImageLink == true) {\n");
        o.write("              selectedTextRange.pasteHTML(parentElement.outerHTML);\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Applies the selected option's value (1 to 7) as the font size of the current selection.
        o.write("  function changeFontSize() {\n");
        o.write("      var options = msieFontSize.options;\n");
        o.write("      var indexOfSelectedItem = msieFontSize.selectedIndex;\n");
        o.write("      var selectedItem = options(indexOfSelectedItem);\n");
        o.write("\n");
        o.write("      document.execCommand(\"FontSize\", false, selectedItem.value);\n");
        o.write("  }\n");
        o.write("\n");
        // The helper's font collection is read from index 1 upward (fonts(i+1)) into a zero-based
        // array, which is sorted before one option per font is appended. The change handler is
        // attached and the list shown only after filling.
        o.write("  function getSystemFonts() {\n");
        o.write("      var fonts = getHelper().fonts;\n");
        o.write("      var fontArray = new Array();\n");
        o.write("      var dropDown = document.getElementById('msieEditorFontNameList');\n");
        o.write("      var options = dropDown.options;\n");
        o.write("\n");
        o.write("      for (i = 0; i < fonts.count; i++) {\n");
        o.write("          fontArray[i] = fonts(i+1);\n");
        o.write("      }\n");
        o.write("      fontArray.sort();\n");
        o.write("      for (i = 0; i < fontArray.length; i++) {\n");
        o.write("          var option = document.createElement(\"option\");\n");
        o.write("\n");
        o.write("          options.add(option);\n");
        o.write("          option.text = fontArray[i];\n");
        o.write("          option.Value = i;\n");
        o.write("      }\n");
        o.write("      dropDown.onchange = changeFont;\n");
        o.write("      dropDown.style.display = '';\n");
        o.write("  }\n");
        o.write("\n");
        // Uses the option's text, the font name itself, for execCommand("FontName").
        o.write("  function changeFont() {\n");
        o.write("      var fontNameList = document.getElementById('msieEditorFontNameList');\n");
        o.write("      var options = fontNameList.options;\n");
        o.write("      var indexOfSelectedItem = fontNameList.selectedIndex;\n");
        o.write("      var selectedItem = options.item(indexOfSelectedItem);\n");
        o.write("\n");
        o.write("      document.execCommand(\"FontName\", false, selectedItem.text);\n");
        o.write("  }\n");
        o.write("\n");
        // Like getSystemFonts, but the formats keep the helper's order and entries equal to the
        // string "undefined" are skipped. The option value is the index in the copied array, while
        // changeFormat applies the option's text.
        o.write("  function getBlockFormats(){\n");
        o.write("      var blockFormats = getHelper().blockFormats;\n");
        o.write("      var formatArray = new Array();\n");
        o.write("      var dropDown = document.getElementById('msieEditorFormatList');\n");
        o.write("      var options = dropDown.options;\n");
        o.write("\n");
        o.write("      for (i = 0; i < blockFormats.count; i++) {\n");
        o.write("          formatArray[i] = blockFormats(i+1);\n");
        o.write("      }\n");
        o.write("      for (i = 0; i < formatArray.length; i++) {\n");
        o.write("          if (formatArray[i] != \"undefined\") {\n");
        o.write("              var option = document.createElement(\"option\");\n");
        o.write("\n");
        o.write("              options.add(option);\n");
        o.write("              option.text = formatArray[i];\n");
        o.write("              option.value = i;\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("      dropDown.onchange = changeFormat;\n");
        o.write("      dropDown.style.display = '';\n");
        o.write("  }\n");
        o.write("\n");
        o.write("  function changeFormat(){\n");
        o.write("      var formatList = document.getElementById('msieEditorFormatList');\n");
        o.write("      var options = formatList.options;\n");
        o.write("      var indexOfSelectedItem = formatList.selectedIndex;\n");
        o.write("      var selectedItem = options.item(indexOfSelectedItem);\n");
        o.write("\n");
        o.write("      document.execCommand(\"FormatBlock\", false, selectedItem.text);\n");
        o.write("  }\n");
        o.write("\n");
        // With the helper, ChooseColorDlg returns a number (seeded with the last color when one
        // exists) that is turned into six hex digits. For 255, toString(16) gives "ff", so four
        // zeros are prefixed, giving "0000ff". Otherwise a prompt with the localized label asks
        // for the color, prefilled with the last one. The result is applied with execCommand and
        // remembered in initColor.
        o.write("  function callColorDlg(colorType) {\n");
        o.write("      var color;\n");
        o.write("      if (isRightNavigatorVersion()) {\n");
        o.write("          if (initColor == null) {\n");
        o.write("              color = getHelper().ChooseColorDlg();\n");
        o.write("          } else {\n");
        o.write("              color = getHelper().ChooseColorDlg(initColor);\n");
        o.write("          }\n");
        o.write("          color = color.toString(16);\n");
        o.write("          if (color.length < 6) {\n");
        o.write("              var tmpString = \"000000\".substring(0, 6 - color.length);\n");
        o.write("\n");
        o.write("              color = tmpString.concat(color);\n");
        o.write("          }\n");
        o.write("      } else {\n");
        o.write("          var message = \"");
        o.write(getLocalText(context, LCL_MENU_FONT_HIGHLIGHT));
        o.write("\";\n");
        o.write("          if (colorType == \"ForeColor\") {\n");
        o.write("              message = \"");
        o.write(getLocalText(context, LCL_MENU_FONT_COLOR));
        o.write("\";\n");
        o.write("          }\n");
        o.write("          if (initColor == null) {\n");
        o.write("              initColor = \"\";\n");
        o.write("          }\n");
        o.write("          color = prompt(message, initColor);\n");
        o.write("      }\n");
        o.write("      document.execCommand(colorType, false, color);\n");
        o.write("      initColor = color;\n");
        o.write("      getEditableField().focus();\n");
        o.write("  }\n");
        o.write("\n");
        // Walks parentElement upward. It returns null on reaching the editable field, so searches
        // never leave the edited content, returns the element whose tag matches, and returns null
        // when it meets the stop tag first. From a td, looking for "tr" with stop "table" returns
        // the enclosing row; a cell outside any row reaches the table and gives null.
        o.write("  function getAncestorElement(element, elementName, stopElementName) {\n");
        o.write("      if (element.id == getEditableField().id) { return null; }\n");
        o.write("      if (element == null ||\n");
        o.write("              element.tagName.toLowerCase() == elementName) {\n");
        o.write("          return element;\n");
        o.write("      } else {\n");
        o.write("          if (stopElementName != null &&\n");
        o.write("                  element.tagName.toLowerCase() == stopElementName) {\n");
        o.write("              return null;\n");
        o.write("          } else {\n");
        o.write("              return getAncestorElement(element.parentElement,\n");
        o.write("                      elementName, stopElementName);\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");

        // Counts columns as the largest number of cells in any row; rows with 2, 3 and 1 cells
        // give 3. colspan is not read, so only cell elements are counted.
        o.write("  function getNumberOfTableColumns(tableElement) {\n");
        o.write("      var numberOfColumns = 0;\n");
        o.write("\n");
        o.write("      for (i = 0; i < tableElement.rows.length; i++) {\n");
        o.write("          var currentNumberOfColumns = tableElement.rows(i).cells.length;\n");
        o.write("\n");
        o.write("          if (currentNumberOfColumns > numberOfColumns) {\n");
        o.write("              numberOfColumns = currentNumberOfColumns;\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("      return numberOfColumns;\n");
        o.write("  }\n");
        o.write("\n");
        // Inside a table the dialog opens in "edit" mode with the table's current width, border,
        // align, padding and spacing in the URL, and the current values as dialog arguments;
        // otherwise in "create" mode. The border comes from the msieEditorTableBorder expando, so
        // the dialog sees the stored value, not the forced editing border.
        o.write("  function createTable() {\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var parentElement = getAncestorElement(\n");
        o.write("              selectedTextRange.parentElement(), \"table\", null);\n");
        o.write("      var current = null;\n");
        o.write("      var doCreateNewTable = true;\n");
        o.write("\n");
        o.write("      var urlSuffix = \"&");
        o.write("table_action");
        o.write("=\";\n");
        o.write("      if (parentElement != null) {\n");
        o.write("          doCreateNewTable = false;\n");
        o.write("          current = new Object;\n");
        o.write("          current.width = parentElement.width;\n");
        o.write("          current.borderWidth = parentElement.msieEditorTableBorder;\n");
        o.write("          current.align = parentElement.align;\n");
        o.write("          current.cellPadding = parentElement.cellPadding;\n");
        o.write("          current.cellSpacing = parentElement.cellSpacing;\n");
        o.write("          urlSuffix += \"");
        o.write("edit");
        o.write("\";\n");
        o.write("          if (current.width != null && current.width != '') {\n");
        o.write("              urlSuffix += \"&");
        o.write("table_width");
        o.write("=\" + encodeURIComponent(current.width);\n");
        o.write("          }\n");
        o.write("          if (current.borderWidth != null && current.borderWidth != '') {\n");
        o.write("              urlSuffix += \"&");
        o.write("table_border");
        o.write("=\" + current.borderWidth;\n");
        o.write("          }\n");
        o.write("          if (current.align != null  && current.align != '') {\n");
        o.write("              urlSuffix += \"&");
        o.write("table_align");
        o.write("=\" + current.align;\n");
        o.write("          }\n");
        o.write("          if (current.cellPadding != null && current.cellPadding != '') {\n");
        o.write("              urlSuffix += \"&");
        o.write("table_padding");
        o.write("=\" + current.cellPadding;\n");
        o.write("          }\n");
        o.write("          if (current.cellSpacing != null && current.cellSpacing != '') {\n");
        o.write("              urlSuffix += \"&");
        o.write("table_spacing");
        o.write("=\" + current.cellSpacing;\n");
        o.write("          }\n");
        o.write("      } else {\n");
        o.write("          urlSuffix += \"");
        o.write("create");
        o.write("\";\n");
        o.write("      }\n");
        o.write("      var result = showModalDialog(\"");
        o.write(getTableDialogPageURL(context).toString());
        o.write("?\" + urlSuffix,\n");
        o.write("              current,\n");
        o.write("              \"dialogHeight:75ex;dialogWidth:90ex;status:no;help:no;\" +\n");
        o.write("              \"resizable:yes\");\n");
        o.write("      if (result != null) {\n");
        o.write("          if (doCreateNewTable == true) {\n");
        o.write("              parentElement = document.createElement(\"table\");\n");
        o.write("          }\n");
        o.write("          var numberOfCells = result.");
        o.write("table_cols");
        o.write(";\n");
        o.write("          var numberOfRows = result.");
        o.write("table_rows");
        o.write(";\n");
        o.write("          var width = result.");
        o.write("table_width");
        o.write(";\n");
        o.write("          var align = result.");
        o.write("table_align");
        o.write(";\n");
        o.write("          var borderWidth = result.");
        o.write("table_border");
        o.write(";\n");
        o.write("          var cellPadding = result.");
        o.write("table_padding");
        o.write(";\n");
        o.write("          var cellSpacing = result.");
        o.write("table_spacing");
        o.write(";\n");
        // Attributes are cleared before the non-empty results are applied, so a field emptied in
        // the dialog removes that attribute. The border then gets the same treatment as in
        // prepareContent: the real value goes to the expando and "0" or empty is shown as "1".
        o.write("          parentElement.removeAttribute('width');\n");
        o.write("          parentElement.removeAttribute('border');\n");
        o.write("          parentElement.removeAttribute('msieEditorTableBorder');\n");
        o.write("          parentElement.removeAttribute('align');\n");
        o.write("          parentElement.removeAttribute('cellPadding');\n");
        o.write("          parentElement.removeAttribute('cellSpacing');\n");
        o.write("          if (width != null && width != \"\") {\n");
        o.write("              parentElement.width = width;\n");
        o.write("          }\n");
        o.write("          if (borderWidth != null && borderWidth != \"\") {\n");
        o.write("              parentElement.border = borderWidth;\n");
        o.write("          }\n");
        o.write("          parentElement.msieEditorTableBorder = parentElement.border;\n");
        o.write("          if (parentElement.border == \"0\" || parentElement.border == '' || parentElement.border == null) {\n");
        o.write("              parentElement.border = '1';\n");
        o.write("          }\n");
        o.write("          if (align != null && align != '') {\n");
        o.write("              parentElement.align = align;\n");
        o.write("          }\n");
        o.write("          if (cellPadding != null && cellPadding != \"\") {\n");
        o.write("              parentElement.cellPadding = cellPadding;\n");
        o.write("          }\n");
        o.write("          if (cellSpacing != null && cellSpacing != \"\") {\n");
        o.write("              parentElement.cellSpacing = cellSpacing;\n");
        o.write("          }\n");
        // Only a new table is filled with rows times columns empty cells and pasted over the
        // selection; an existing table was changed in place and keeps its cells.
        o.write("          if (doCreateNewTable == true) {\n");
        o.write("              for (i = 0; i < numberOfRows; i++) {\n");
        o.write("                  var tableRowElement = parentElement.insertRow();\n");
        o.write("\n");
        o.write("                  for (j = 0; j < numberOfCells; j++) {\n");
        o.write("                      tableRowElement.insertCell();\n");
        o.write("                  }\n");
        o.write("              }\n");
        o.write("              selectedTextRange.pasteHTML(parentElement.outerHTML);\n");
        o.write("          }\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // A position of 'top' or 'bottom' skips the dialog; without a position the row dialog is
        // shown and a result position of "1" means below. The new row is inserted at the current
        // row's index or one after it, with as many cells as getNumberOfTableColumns reports. With
        // the cursor in rowIndex 2, 'bottom' inserts at 3 and 'top' inserts at 2, pushing the
        // current row down.
        o.write("  function insertRowIntoTable(position) {\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var tableElement = getAncestorElement(\n");
        o.write("              selectedTextRange.parentElement(), \"table\", null);\n");
        o.write("\n");
        o.write("      if (tableElement != null) {\n");
        o.write("          var currentRow = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"tr\", \"table\");\n");
        o.write("\n");
        o.write("          if (currentRow != null) {\n");
        o.write("              var urlSuffix = \"?");
        o.write(KEY_TABLE_ACTION);
        o.write("=");
        o.write(TABLE_ACTION_INSERT_ROW);
        o.write("\";\n");
        o.write("              var result;\n");
        o.write("              result = (position != null) ? null : showModalDialog(\"");
        o.write(getTableDialogPageURL(context).toString());
        o.write("\" + urlSuffix, null,\n");
        o.write("                      \"dialogHeight:75ex;dialogWidth:90ex;status:no;help:no;\" +\n");
        o.write("                      \"resizable:yes\");\n");
        o.write("\n");
        o.write("              if (position != null || result != null) {\n");
        o.write("                  var indexOfNewRow = currentRow.rowIndex;\n");
        o.write("                  var numberOfColumns = getNumberOfTableColumns(tableElement);\n");
        o.write("                  var tableRowElement;\n");
        o.write("\n");
        o.write("                  if (position == 'bottom' || (result != null && result.position == \"1\")) {\n");
        o.write("                      indexOfNewRow++;\n");
        o.write("                  }\n");
        o.write("                  tableRowElement = tableElement.insertRow(indexOfNewRow);\n");
        o.write("                  for (i = 0; i < numberOfColumns; i++) {\n");
        o.write("                      tableRowElement.insertCell();\n");
        o.write("                  }\n");
        o.write("              }\n");
        o.write("          } else {\n");
        o.write("              alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_TABLE_DEF));
        o.write("\");\n");
        o.write("          }\n");
        o.write("      } else {\n");
        o.write("          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_NOT_IN_A_TABLE));
        o.write("\");\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Accepts a td or th as the current cell. 'left' or 'right' skip the dialog; otherwise a
        // result position of "1" means right. One cell is inserted into every row at the current
        // cellIndex, or at that index plus one for the right side.
        o.write("  function insertColumnIntoTable(position) {\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var tableElement = getAncestorElement(\n");
        o.write("              selectedTextRange.parentElement(), \"table\", null);\n");
        o.write("\n");
        o.write("      if (tableElement != null) {\n");
        o.write("          var currentCell = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"td\", \"table\");\n");
        o.write("\n");
        o.write("          if (currentCell == null) {\n");
        o.write("              currentCell = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"th\", \"table\");\n");
        o.write("          }\n");
        o.write("          if (currentCell != null) {\n");
        o.write("              var urlSuffix = \"?");
        o.write(KEY_TABLE_ACTION);
        o.write("=");
        o.write(TABLE_ACTION_INSERT_CELL);
        o.write("\";\n");
        o.write("              var result;\n");
        o.write("              result = (position != null) ? null : showModalDialog(\"");
        o.write(getTableDialogPageURL(context).toString());
        o.write("\" + urlSuffix, null,\n");
        o.write("                      \"dialogHeight:75ex;dialogWidth:90ex;status:no;help:no;\" +\n");
        o.write("                      \"resizable:yes\");\n");
        o.write("\n");
        o.write("              if (position != null || result != null) {\n");
        o.write("                  var indexOfNewCell = currentCell.cellIndex;\n");
        o.write("                  var numberOfRows = tableElement.rows.length;\n");
        o.write("\n");
        o.write("                  if (position == 'right' || (result != null && result.position == \"1\")) {\n");
        o.write("                      indexOfNewCell++;\n");
        o.write("                  }\n");
        o.write("                  for (i = 0; i < numberOfRows; i++) {\n");
        o.write("                      tableCellElement =\n");
        o.write("                              tableElement.rows(i).insertCell(indexOfNewCell);\n");
        o.write("                  }\n");
        o.write("              }\n");
        o.write("          } else {\n");
        o.write("              alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_TABLE_DEF));
        o.write("\");\n");
        o.write("          }\n");
        o.write("      } else {\n");
        o.write("          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_NOT_IN_A_TABLE));
        o.write("\");\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Deletes the row containing the cursor by its rowIndex, with the same two alerts as the
        // insert functions when there is no table or no row.
        o.write("  function deleteRowFromTable() {\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var tableElement = getAncestorElement(\n");
        o.write("              selectedTextRange.parentElement(), \"table\", null);\n");
        o.write("\n");
        o.write("      if (tableElement != null) {\n");
        o.write("          var currentRow = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"tr\", \"table\");\n");
        o.write("\n");
        o.write("          if (currentRow != null) {\n");
        o.write("              tableElement.deleteRow(currentRow.rowIndex);\n");
        o.write("          } else {\n");
        o.write("              alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_TABLE_DEF));
        o.write("\");\n");
        o.write("          }\n");
        o.write("      } else {\n");
        o.write("          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_NOT_IN_A_TABLE));
        o.write("\");\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("\n");
        // Removes, from every row, the cell at the current td or th cell's index, so the whole
        // column disappears when the rows line up without spans.
        o.write("  function deleteColumnFromTable() {\n");
        o.write("      var selectedTextRange = document.selection.createRange();\n");
        o.write("      var tableElement = getAncestorElement(\n");
        o.write("              selectedTextRange.parentElement(), \"table\", null);\n");
        o.write("\n");
        o.write("      if (tableElement != null) {\n");
        o.write("          var currentCell = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"td\", \"table\");\n");
        o.write("\n");
        o.write("          if (currentCell == null) {\n");
        o.write("              currentCell = getAncestorElement(\n");
        o.write("                  selectedTextRange.parentElement(), \"th\", \"table\");\n");
        o.write("          }\n");
        o.write("          if (currentCell != null) {\n");
        o.write("              var numberOfRows = tableElement.rows.length;\n");
        o.write("\n");
        o.write("              for (i = 0; i < numberOfRows; i++) {\n");
        o.write("                  tableElement.rows(i).deleteCell(currentCell.cellIndex);\n");
        o.write("              }\n");
        o.write("          } else {\n");
        o.write("              alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_INVALID_TABLE_DEF));
        o.write("\");\n          }\n      } else {\n          alert(\"");
        o.write(getLocalText(context, LCL_MSIE_EDITOR_ERROR_MESSAGE_NOT_IN_A_TABLE));
        o.write("\");\n      }\n  }\n\n");

        // Maps the span id handed over by click() to an action; ids without a case fall to default
        // and do nothing. The set of cases is built in Java, so the choose case exists only when
        // the page has that button.
        o.write("  function callMenuFunction(menuChoice) {\n");
        o.write("      switch(menuChoice){\n");
        o.write("          case \"msieEditorMenuFileExit\":\n");
        // The OK and cancel buttons of the page are dereferenced without a null check, so the page
        // must provide both. Only the choose-editor button is optional.
        o.write("              saveAndExit('" + _page.getButton(ButtonPage.OK_BUTTON).getFullyQualifiedName(context) + "')\n");
        o.write("              break;\n");

        if (changeButton != null) {
            o.write("          case \"msieEditorMenuFileChoose\":\n");
            o.write("              saveAndExit('" + changeButton.getFullyQualifiedName(context) + "')\n");
            o.write("              break;\n");
        }
        o.write("          case \"msieEditorMenuFileCancel\":\n");
        o.write("              cancelAndExit()\n");
        o.write("              break;\n");

        o.write("          case \"msieEditorMenuEditCut\":\n");
        o.write("              callFormatting('Cut');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuEditCopy\":\n");
        o.write("              callFormatting('Copy');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuEditPaste\":\n");
        o.write("              callFormatting('Paste');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuEditDelete\":\n");
        o.write("              callFormatting('Delete');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuEditUndo\":\n");
        o.write("              callFormatting('Undo');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuEditRedo\":\n");
        o.write("              callFormatting('Redo');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuInsertImage\":\n");
        o.write("              callFormatting('Image');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuInsertLink\":\n");
        o.write("              callFormatting('Anchor');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuInsertUnlink\":\n");
        o.write("              callFormatting('Unlink');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuInsertHorizontalRule\":\n");
        o.write("              callFormatting('InsertHorizontalRule');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatBold\":\n");
        o.write("              callFormatting('Bold');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatItalic\":\n");
        o.write("              callFormatting('Italic');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatUnderline\":\n");
        o.write("              callFormatting('Underline');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatStrikeThrough\":\n");
        o.write("              callFormatting('StrikeThrough');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatSuperScript\":\n");
        o.write("              callFormatting('Superscript');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatSubScript\":\n");
        o.write("              callFormatting('Subscript');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatOutdent\":\n");
        o.write("              callFormatting('Outdent');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatIndent\":\n");
        o.write("              callFormatting('Indent');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatLeftAlign\":\n");
        o.write("              callFormatting('JustifyLeft');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatCenter\":\n");
        o.write("              callFormatting('JustifyCenter');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatRightAlign\":\n");
        o.write("              callFormatting('JustifyRight');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatNumberedList\":\n");
        o.write("              callFormatting('InsertOrderedList');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatUnorderedList\":\n");
        o.write("              callFormatting('InsertUnorderedList');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatUnformat\":\n");
        o.write("              callFormatting('RemoveFormat');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatFontColor\":\n");
        o.write("              callColorDlg('ForeColor');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuFormatHighlight\":\n");
        o.write("              callColorDlg('BackColor');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableCreate\":\n");
        o.write("              createTable();\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertRow\":\n");
        o.write("              insertRowIntoTable();\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertRowTop\":\n");
        o.write("              insertRowIntoTable('top');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertRowBottom\":\n");
        o.write("              insertRowIntoTable('bottom');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertColumn\":\n");
        o.write("              insertColumnIntoTable();\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertColumnLeft\":\n");
        o.write("              insertColumnIntoTable('left');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableInsertColumnRight\":\n");
        o.write("              insertColumnIntoTable('right');\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableDeleteRow\":\n");
        o.write("              deleteRowFromTable();\n");
        o.write("              break;\n");
        o.write("          case \"msieEditorMenuTableDeleteColumn\":\n");
        o.write("              deleteColumnFromTable();\n");
        o.write("              break;\n");
        o.write("          default:\n");
        o.write("              break;\n");
        o.write("      }\n");
        o.write("  }\n");
        o.write("//-->\n");
        o.write("</script>\n");
       
        // Written into the outer page, not the frame. The function named by getSaveFunction pulls
        // the edited markup into the hidden input by calling saveValue inside the frame found by
        // FRAME_NAME, and returns true.
        out.write("<script type=\"text/javascript\" language=\"javascript\">\n");

        out.writeln("function npsMsieEditorSave(button)");
        out.writeln("{");
        out.writeln("  self.frames['" + FRAME_NAME + "'].saveValue();");
        out.writeln("  return true;");
        out.writeln("}");

        out.write("</script>");
        // The iframe element goes out last, after the hidden input and save function it relies on.
        _frameBox.render(context, out);
    }

    /**
     * The hidden input carries the htmlContent field name, so the form posts the edited markup
     * into that field, and the id msieEditorValueField, through which the frame script finds it.
     * writeEncoded keeps the markup intact inside the attribute, and the browser decodes it when
     * initContent reads .value.
     */
    private void renderValueElement(RequestContext context, HtmlWriter out)
            throws IOException {
        out.write("<input type=\"hidden\" name=\"");
        out.write(_htmlContent.getFullyQualifiedName(context));
        out.write("\" id=\"msieEditorValueField\"");
        out.write(" value=\"");
        out.writeEncoded(_valueString);
        out.write("\">\n");
    }

    /**
     * Validates the posted field, wraps its string in a reader and uploads it into the value
     * obtained by loadData, then returns false.
     */
    @Override
    protected boolean saveData()
            throws IOException, OifException {
        _htmlContent.validateInput();
        String content = (String) _htmlContent.getFieldValue();
        Reader in = new StringReader(content);
        _value.uploadValue(in);
        return false;
    }


    
    /**
     * Icons are served below the web application context: context path "/ctx" and "UI_bold.gif"
     * give "/ctx/msieEditor/UI_bold.gif".
     */
    private String getToolbarButtonURI(RequestContext context, String icon) {
        return new StringBuffer()
        		.append(context.getRequest().getContextPath())
        		.append("/msieEditor/")
        		.append(icon)
        		.toString();
    }

    
    /**
     * Every dialog URL uses the same "DialogFrame" page; only inner_page differs. The init
     * parameter is always present with an empty value.
     */
    private Map getDialogParameterMap(String innerPageName) {
        Map params = new HashMap();
        params.put("inner_page", innerPageName);
        params.put("init", "");
        return params;
    }

    /**
     * Link dialog URL used by createAnchor; the script appends its own "&href=..." style
     * parameters after it.
     */
    protected final URI getLinkDialogUrl(RequestContext context) {
        return GuiPages.getEncodedPageUrl(context, "DialogFrame",
                getDialogParameterMap("LinkDialog"));
    }
    
    /**
     * Image dialog URL used by createImageLink, which appends base, urp, src and title after it.
     */
    protected final URI getImageDialogUrl(RequestContext context) {
        return GuiPages.getEncodedPageUrl(context, "DialogFrame",
                getDialogParameterMap("ImageDialog"));
    }
    
    /**
     * Table dialog URL shared by createTable and the row and column insert functions; each appends
     * its own query suffix in the script.
     */
    private URI getTableDialogPageURL(RequestContext context) {
        return GuiPages.getEncodedPageUrl(context, "DialogFrame",
                getDialogParameterMap("TableDialog"));
    }
    
    /**
     * Must be the same URL for encodeBody and for the script's previewPageURL, or stored links
     * will not round-trip. It is the preview prefix of the root path without a page, which shows
     * edited content, e.g. "/ctx/NPS/preview/b/".
     */
    private String getPreviewPageUrl() {
        // Computed afresh on each call, once in initEditor for encodeBody and once in render for
        // the script, so both copies come from the same context path and root preview path.
        return SystemInfo.getInstance().getContextPath()
            + PreviewConfig.createFromPathInfo("/").getPathInfo();
    }

}
