/*
 * Opens the editor subpage for one attribute of a modifiable content, either from its submit
 * button or when the subpage is entered directly. Both paths go through startEditor. startEditor
 * packs the node, the attribute's current value read from the content, the edit spec, the
 * choose-editor flag and any errors into EditorPage.InputData. It then enters the page named by
 * getPageName, passing this field and the origin page.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.object.EditorPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collection;

/**
 * Field that opens the editor subpage for an attribute of a content.
 */
public class EditorField
        extends GeneralEditorField
        implements SubmitButtonListener {

    protected EditorField(
            String name,
            String attributeName,
            LocalizedString label,
            ObjectNode node,
            CMModifiableContent content,
            CMEditFieldSpec spec) {
        super(name, label, node, content, attributeName, spec);
        // These checks run only after the parent constructor, because the super call must come
        // first, so the parent receives the arguments unchecked.
        if (content == null) {
            throw new IllegalArgumentException("Content must not be null.");
        }
        if (attributeName == null) {
            throw new IllegalArgumentException("Attribute name must not be null.");
        }
    }

    public void enterSubpage(
            RequestContext context,
            Page origin,
            boolean force,
            Collection errors)
            throws IOException, PageException {
        // the force flag is not used here
        startEditor(context, origin, false, errors);
    }

    public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
        // The page on which the button was pressed becomes the origin, and no errors are passed
        // along.
        startEditor(event.getContext(), event.getContext().getPage(), false, null);
    }

    /**
     * Both entry points in this class pass false for chooseEditorFirst; only outside callers of
     * this public method can ask for it.
     */
    public void startEditor(
            RequestContext context,
            Page origin,
            boolean chooseEditorFirst,
            Collection errors) throws IOException, PageException {
        EditorPage.InputData data =
                new EditorPage.InputData(
                        getNode(),
                        getContent().getAttributeValue(getAttributeName()),
                        getSpec(),
                        chooseEditorFirst,
                        errors);
        Subpage.enter(
                context,
                getPageName(),
                data,
                this,
                origin,
                null);
    }

    /**
     * Subclasses can override this to open a different page with the same input data.
     */
    public String getPageName() {
        return "Editor";
    }
}
