package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.component.LinkField;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeFilter;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.cm.CMObjectType;
import com.belbelio.libs.oif.cm.LinkData;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageErrorException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.util.PathUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * Page used as image selection dialog. The selected image and its title are
 * handed over as the dialog result.
 */
public class ImageDialogPage extends DialogPage {

    private static final LocalizedString TITLE = new LocalizedMessage(
        "dialog_title_image", "com.belbelio.cm.htmlgui.browse.BrowsePage");

    /**
     * Request parameter key for the image location, resolved against
     * {@link #PARAM_BASE}.
     * This is used to calculate the initial reference value from the selected
     * image.
     */
    public static final String PARAM_SRC = "src";

    /**
     * See {@link #PARAM_SRC}.
     */
    public static final String PARAM_BASE = "base";

    /**
     * Request parameter key for the image title (corresponds to the HTML alt
     * attribute).
     * Like {@link #PARAM_SRC}, it is only evaluated when the dialog is
     * initialized.
     */
    public static final String PARAM_TITLE = "title";

    /**
     * Request parameter key used for specifying if generated links should be
     * relative or absolute URIs. Boolean value.
     * The default is to use relative URIs.
     */
    public static final String PARAM_USE_RELATIVE_PATHS = "urp";

    private LinkField _imageField;
    private URI _baseUri;
    private boolean _makeUrisRelative = true;

    public ImageDialogPage(String name) {
        super(name);
    }

    public void prepareForRendering(RequestContext context) throws IOException,
        PageException
    {
        super.prepareForRendering(context);

        // The page object outlives a single request and this method runs on every one, so the
        // field is built and added to the form only the first time; repeating it would add a
        // second field.
        if (_imageField == null) {        // Run only once
            _imageField = new LinkField("image", BrowseUtil.getObjectManager(context),
                null, new LocalizedMessage("image_select",
                "com.belbelio.cm.htmlgui.browse.BrowsePage"), true);
            // Publications are selectable as well as images, but only images are accepted as the
            // field value.
            ObjectNodeFilter filter = new ObjectNodeFilter(false, false);
            filter.setSelectable(Arrays.asList(
                new CMObjectType[] {CMObjectType.IMAGE, CMObjectType.PUBLICATION}));
            filter.setAcceptable(Collections.singletonList(CMObjectType.IMAGE));
            _imageField.setFilter(filter);
            _imageField.setRequired(true);
            _imageField.setIsImageLinkSelection(true);
            _imageField.setRenderCompact(false);
            _imageField.setWantsTableCellRendering(false);
            _form.add(_imageField);
        }

        HttpServletRequest request = context.getRequest();

        // The flag is kept across requests: a request without "urp" leaves the last value, which
        // starts as true. Boolean.valueOf yields true only for "true" in any case, so any other
        // value gives false.
        String useRelPath = request.getParameter(PARAM_USE_RELATIVE_PATHS);
        if (useRelPath != null) {
            _makeUrisRelative = Boolean.valueOf(useRelPath);
        }

        // Only "init" requests take src, base and title. The required check is switched off while
        // the value is set and turned back on at the end, also when the base fails to parse.
        if (request.getParameter("init") != null) {
            _imageField.setRequired(false);
            String basePath = request.getParameter(PARAM_BASE);
            // A missing or empty base falls back to "/", so a relative src resolves against the
            // root.
            if ((basePath == null) || basePath.equals("")) {
                // baseUri only used for resolving relative paths, use fake one
                basePath = "/";
            }
            try {
                _baseUri = new URI(basePath);
            }
            catch (URISyntaxException e) {
                LocalizedString invalid_uri = new LocalizedMessage(
                    "invalid_link_uri", "com.belbelio.cm.htmlgui.browse.BrowsePage");
                _imageField.setRequired(true);
                throw new PageErrorException(context, invalid_uri, e, false);
            }
            String src = request.getParameter(PARAM_SRC);
            LinkData linkData = new LinkData(true, false, false);
            linkData.setTitle(request.getParameter(PARAM_TITLE));
            // Example: base "/a/b/page.html" and src "img/x.png" give "/a/b/img/x.png". A missing
            // src leaves the URI unset, and a malformed src throws IllegalArgumentException, which
            // the URISyntaxException handler does not catch.
            if (src != null) {
                linkData.setUri(new PseudoUri(_baseUri.resolve(src).toString()));
            }
            _imageField.setFieldValue(linkData);
            _imageField.setRequired(true);
        }
    }

    protected void handleOkButton(RequestContext context) {
        if (_imageField.validateInput()) {
            LinkData linkData = (LinkData)_imageField.getFieldValue();
            PseudoUri uri = linkData.getUri();
            String src = uri.getValue();

            // External URIs are returned unchanged. The internal path is made absolute against the
            // base and then relative to it, which needs _baseUri from an earlier init request.
            if (_makeUrisRelative && uri.isInternal()) {     // create relative URI from OTM click
                src = uri.getInternalPath();
                src = PathUtils.getRelativePath(_baseUri.toString(),
                    PathUtils.getAbsolutePath(_baseUri.toString(), src));
            }

            setResult(new Result(src, linkData.getTitle()));
            // Set only on valid input, so with an invalid value the dialog stays open.
            _finished = true;
        }
    }

    protected LocalizedString getTitle() {
        return TITLE;
    }

    protected void renderFields(RequestContext context, HtmlWriter out)
        throws IOException
    {
        _imageField.render(context, out);
    }
}
