package com.belbelio.cm.htmlgui.browse.component.select;

import com.belbelio.cm.htmlgui.browse.BrowseLayout;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;

import java.io.IOException;

/**
 * Implementiert ein Seitenlayout für SelectPages. Fügt ein Buttonfeld am unteren Ende ein.
 */
public class SelectLayout extends BrowseLayout {

    private Form _form;
    private SubmitButton _okButton;
    private SubmitButton _cancelButton;

    /**
     * Konstruiert eine neues SelectLayout, das im gegebenen Navigator sitzt.
     */
    public SelectLayout(Navigator navigator) {
        // The second argument stays null for select dialogs; this layout only adds a button row at
        // the bottom of the body.
        super(navigator, null);
    }

    protected void renderBodyEnd(
        RequestContext context, HtmlWriter out, int colspan,
        Drawable drawable) throws IOException {
        // No button row is drawn until setButtonArea has supplied a form, so call it before every
        // render.
        if (_form != null) {
            renderButtonArea(context, out);
        }
        // The button row is written before the parent closes the body, so it ends up as the last
        // row inside the page table.
        super.renderBodyEnd(context, out, colspan, drawable);
    }

    /**
     * Setzt ein Formular und zwei Buttons für die Buttonleiste.
     * Diese Methode sollte vor dem Rendern aufgerufen werden, damit die Buttonleiste mit
     * korrektem Inhalt generiert werden kann.
     */
    public void setButtonArea(Form form, SubmitButton okButton, SubmitButton cancelButton) {
        _form = form;
        _okButton = okButton;
        _cancelButton = cancelButton;
    }

    private void renderButtonArea(RequestContext context, HtmlWriter out) throws IOException {
        renderButtonAreaBegin(out);
        // renderForm opens the form; the closing tag is written by hand below, so both buttons
        // fall inside it and submit with it.
        Html.renderForm(context, out, _form);
        Html.renderButton(context, out, _okButton, BrowseUtil.getLocalText(context, "button_ok"));
        Html.renderButton(context, out, _cancelButton,
        	BrowseUtil.getLocalText(context, "button_cancel"));
        out.write("</form>");
        renderButtonAreaEnd(out);
    }

    private void renderButtonAreaBegin(HtmlWriter out) throws IOException {
        out.write("<tr><td");
        Html.renderParam(out, "class", "dialogbtm");
        // The cell spans all navigator columns so the button row fills the whole width of the
        // table.
        Html.renderParam(out, "colspan", _navigator.getNumberOfColumns());
        out.write(">\n");
    }
	
    private void renderButtonAreaEnd(HtmlWriter out) throws IOException {
        out.write("</td></tr>\n");
    }
}
