package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for modal dialogs.
 *
 */

public abstract class DialogPage extends Page implements com.belbelio.libs.page.DialogPage {

    public static final String PARAM_INIT = "init";

    /** base name for localization */
    protected static final String LOCALIZER_BASE_NAME = "com.belbelio.cm.htmlgui.browse.BrowsePage";

    /** FORM to enclose all components */
    protected Form _form;

    /** OK button */
    protected SubmitButton _okButton;

    /** Cancel button */
    protected SubmitButton _cancelButton;

    /** has dialog been completed by user? */
    protected boolean _finished;

    /** result object */
    private Result _result;

    /** page layout */
    private DialogLayout _layout = new DialogLayout(false);


    public DialogPage(String name) {
        super(name);
        _finished = false;
    }


    /**
     * Initializes the forms and buttons.
     */
    @Override
    public void init() {
        _form = new Form("userInput");
        _form.setSequenceRestriction(Control.PAGE);
        add(_form);

        _okButton = new SubmitButton("okButton");
        _okButton.addSubmitButtonListener(new SubmitButtonListener() {
            @Override
            public void buttonPressed(SubmitButtonEvent ev) {
                handleOkButton(ev.getContext());
            }
        });
        _form.add(_okButton);

        _cancelButton = new SubmitButton("cancelButton");
        _cancelButton.addSubmitButtonListener(new SubmitButtonListener() {
            @Override
            public void buttonPressed(SubmitButtonEvent ev) {
                // Cancel finishes the dialog without setting a result, so the next render writes
                // the exit page.
                _result = null;
                _finished = true;
            }
        });
        _form.add(_cancelButton);
    }


    /**
     * Renders the page to the client depending on whether the dialog has been
     * invoked at startup, is in progress or is about to finish.
     */
    @Override
    public void render(RequestContext context, HtmlWriter out) throws IOException,
            PageException {
        // Cleared before rendering, so a later render shows the input page again.
        if (_finished) {
            _finished = false;
            renderExitPage(context, out);
        }
        else {
            renderInputPage(context, out);
        }
    }


    /**
     * Handles the ok button from the form.
     *
     * @param context thread local system information
     */
    protected abstract void handleOkButton(RequestContext context);


    /**
     * Renders the page fields.
     *
     * @param context thread local system information
     * @param out HTML writer
     *
     * @throws IOException
     * @throws PageException
     */
    protected abstract void renderFields(RequestContext context, HtmlWriter out)
            throws IOException, PageException;



    /* rendering methods */

    protected abstract LocalizedString getTitle();


    /**
     * Renders the OK and Cancel buttons.
     *
     * @param context thread local system information
     * @param out HTML writer
     *
     * @throws IOException
     */
    private void renderButtons(RequestContext context, HtmlWriter out) throws IOException {
        Html.renderButton(context, out, _okButton, getLocalText(context, "button_ok"));
        Html.renderButton(context, out, _cancelButton, getLocalText(context, "button_cancel"));
    }

    protected void setResult(Result result) {
        _result = result;
    }

    private void renderInputPage(RequestContext context, HtmlWriter out) throws IOException,
            PageException {
        // _form is passed to both renderBegin and renderEnd, wrapping the whole input page.
        Layout.renderBegin(context, out, _layout, getTitle(), 0, null, null, null, _form);
        renderMainBegin(out);
        Html.renderVerticalSpacing(out);

        renderFields(context, out);

        renderMainEnd(out);
        _layout.renderFooterRowBegin(out);
        _layout.renderOnlineHelp(context, out);
        renderButtons(context, out);
        _layout.renderFooterRowEnd(out);
        Layout.renderEnd(context, out, _layout, 0, null, _form);
    }

    private void renderMainEnd(HtmlWriter out) throws IOException {
        out.write("</td></tr>\n");
    }

    private void renderMainBegin(HtmlWriter out) throws IOException {
        out.write("<tr");
        Html.renderParam(out, "class", "main");
        out.write("><td");
        Html.renderParam(out, "class", "main dialog");
        out.write(">\n");
    }


    /**
     * Renders a page which this is not really a page but a means of returning a
     * result object to the opener of the dialog.
     *
     * @param context thread local system information
     * @param out HTML writer
     *
     * @throws IOException
     */
    private final void renderExitPage(RequestContext context, HtmlWriter out) throws IOException {
        // The exit page only runs a script. With a result, the values are set on
        // window.returnValue. If an opener exists, they are also copied onto
        // window.opener.returnValue along with hasResult = true. With no result, the window only
        // closes. Null map values are left out.
        StringBuffer exitScript = new StringBuffer();

        if (_result != null) {
            exitScript.append("var returnValue = new Object();\n");

            for (Iterator i = _result.getMap().keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                Object val = _result.getMap().get(key);

                if (val != null) {
                    exitScript.append("returnValue.");
                    exitScript.append(key);
                    exitScript.append(" = ");
                    // Values become character codes, so quotes, backslashes and line breaks cannot
                    // end the literal early.
                    exitScript.append(toJavaScriptString(val.toString()));
                    exitScript.append("; ");
                }
            }

            exitScript.append("window.returnValue = returnValue;\n");
            exitScript.append("if (window.opener) {\n");
            exitScript.append("  for (var i in returnValue) {\n");
            exitScript.append("    window.opener.returnValue[i] = returnValue[i];\n");
            exitScript.append("  }\n");
            exitScript.append(" window.opener.returnValue['hasResult'] = true;\n");
            exitScript.append("}\n");
        }

        exitScript.append("window.close();");
        Layout.renderBegin(context, out, _layout, null, 0, null, exitScript.toString(), null, null);
        renderMainBegin(out);
        Html.renderVerticalSpacing(out);

        out.write("<h1>");
        out.write(getLocalText(context, "dialog_please_close"));
        out.write("</h1>");

        renderMainEnd(out);
        Layout.renderEnd(context, out, _layout, 0, null);
    }


    /**
     * Converts a string into JavaScript code that may generate it.
     */
    private String toJavaScriptString(String value) {
        // Each UTF-16 unit becomes one code. "Hi" gives String.fromCharCode(72,105), and a
        // surrogate pair gives two codes that JavaScript joins back together. An empty string
        // gives String.fromCharCode(), which evaluates to "".
        StringBuffer buffer = new StringBuffer("String.fromCharCode(");

        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append((int) value.charAt(i));
        }
        buffer.append(")");
        return buffer.toString();
    }

    /* helper methods */
    protected String getLocalText(RequestContext context, String clef) {
        return BrowseUtil.getLocalText(context, LOCALIZER_BASE_NAME, clef);
    }


    /*
     * result object
     */
    public static class Result {
        /* keys for result map */
        public static final String RESULT_HREF = "href";

        public static final String RESULT_TARGET = "target";

        public static final String RESULT_ANCHOR = "anchor";

        public static final String RESULT_SRC = "src";

        public static final String RESULT_TITLE = "title";

        private Map _resultMap;

        /**
         * The href is stored without its fragment, and the fragment goes under "anchor". Null
         * arguments leave their key out of the map entirely.
         */
        public Result(PseudoUri link, String target, String title) {
            _resultMap = new HashMap();

            if (title != null) {
                _resultMap.put(RESULT_TITLE, title);
            }
            if (link != null) {
                _resultMap.put(RESULT_HREF, link.getValueWithoutFragment());
            }
            if (target != null) {
                _resultMap.put(RESULT_TARGET, target);
            }
            if (link != null && link.getFragment() != null) {
                _resultMap.put(RESULT_ANCHOR, link.getFragment());
            }
        }

        /**
         * The given map is used as is, so later changes to it show up in the result.
         */
        public Result(Map map) {
            _resultMap = map;
        }

        public Result(String src, String title) {
            _resultMap = new HashMap();

            if (title != null) {
                _resultMap.put(RESULT_TITLE, title);
            }
            if (src != null) {
                _resultMap.put(RESULT_SRC, src);
            }
        }

        public Map getMap() {
            return _resultMap;
        }
    }
}
