/*
 * A dialog page for choosing a link's destination, target frame and title. On the first render,
 * prepareForRendering builds one link field and adds it to the inherited form. When the request
 * carries "init", it fills that field from the href, target and title parameters. handleOkButton
 * checks the field, wraps its value in a Result and sets _finished, while renderFields draws only
 * that field.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.LinkData;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LinkDialogPage extends DialogPage {
    private static final LocalizedString TITLE = new LocalizedMessage(
        "dialog_title_link", "com.belbelio.cm.htmlgui.browse.BrowsePage"
    );

    public static final String PARAM_HREF = "href";
    public static final String PARAM_TARGET = "target";
    public static final String PARAM_TITLE = "title";

    /**
     * Created on the first prepareForRendering call and null until then, so handleOkButton and
     * renderFields depend on that call having run first.
     */
    private LinkField _linkField;

    public LinkDialogPage(String name) {
        super(name);
    }

    public void prepareForRendering(RequestContext context)
            throws IOException, PageException {
        super.prepareForRendering(context);
        // Building the field only once per page instance stops later renders from adding a second
        // copy to _form and from discarding what the user entered.
        if (_linkField == null) {
            _linkField = new LinkField(
                "url", BrowseUtil.getObjectManager(context), null, new LocalizedMessage(
                    "link_destination_select", "com.belbelio.cm.htmlgui.browse.BrowsePage"
                ), true
            );
            {
                // The filter limits the objects offered for selection to the four types listed
                // below.
                ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
                List types = Arrays.asList(new CMObjectType[]{
                    CMObjectType.GENERIC, CMObjectType.IMAGE, CMObjectType.PUBLICATION,
                    CMObjectType.DOCUMENT
                });
                filter.setAcceptable(types);
                _linkField.setFilter(filter);
            }
            _linkField.setRequired(false);
            _linkField.setRenderCompact(false);
            _linkField.setWantsTableCellRendering(false);
            _form.add(_linkField);
        }

        HttpServletRequest request = context.getRequest();
        // Any value of "init" triggers the prefill. Without it the field keeps its current value,
        // so a form the user has already edited is not overwritten.
        if (request.getParameter("init") != null) {
            LinkData linkData = new LinkData(true, true, true);
            // getParameter returns null for an absent parameter, so a missing href, target or
            // title reaches the setters as null.
            linkData.setDestination(request.getParameter(PARAM_HREF));
            linkData.setTargetFrame(request.getParameter(PARAM_TARGET));
            linkData.setTitle(request.getParameter(PARAM_TITLE));
            _linkField.setFieldValue(linkData);
        }
    }

    protected void handleOkButton(RequestContext context) {
        // If validation fails, no result is set and _finished is left as it was.
        if (_linkField.validateInput()) {
            LinkData linkData = (LinkData)_linkField.getFieldValue();
            // The Result takes the URI from the field value, not the raw destination string used
            // for the prefill.
            Result result = new Result(
                linkData.getUri(), linkData.getTargetFrame(), linkData.getTitle()
            );
            setResult(result);

            _finished = true;
        }
    }

    protected LocalizedString getTitle() {
        return TITLE;
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
            throws IOException {
        _linkField.render(context, out);
    }
}
