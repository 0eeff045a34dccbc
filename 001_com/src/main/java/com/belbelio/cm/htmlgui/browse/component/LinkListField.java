/*
 * Holds a list of link data that is edited on a separate subpage rather than inline. Rendering
 * shows only an edit button; pressing it enters the "EditLinkList" subpage with the node and this
 * field as input. On return, the subpage's output links replace the field's list and are validated
 * again. update marks the value as unvalidated, so getFieldValue throws until validateInput has
 * run. An optional listener is told whenever the subpage returns.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.object.LinkListPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMDetailedContent;
import com.belbelio.libs.oif.cm.CMLinkData;
import com.belbelio.libs.oif.cm.CMModifableLinkData;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.InvalidRequestException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LinkListField extends AbstractField implements SubpageField, PageReturnListener, SubmitButtonListener {
    private boolean _inputRequired;
    private List _links;
    /**
     * False from update until the next validateInput; getFieldValue refuses to return a value
     * while this is false.
     */
    private boolean _validated;
    private LocalizedString _lastError;
    private ObjectNode _node;
    private SubmitButton _editButton;
    private Listener _listener;
    private final CMObjectManager _manager;
    private boolean _allowExternalLinks;
    private boolean _isExtensible;

    protected LinkListField(String name, CMObjectManager manager, LocalizedString label, ObjectNode node, CMDetailedContent content, boolean allowExternalLinks) {
        super(name, label);
        _inputRequired = false;
        _validated = true;
        _node = node;
        // The field counts as extensible just when content is given; the content object itself is
        // not kept.
        _isExtensible = (content != null);
        _allowExternalLinks = allowExternalLinks;
        _manager = manager;
        _lastError = null;
        _links = new ArrayList();
        _editButton = new SubmitButton("edit");
        _editButton.addSubmitButtonListener(this);
        // The button is registered as a child with this field as its listener, so a press leads to
        // buttonPressed and then to the subpage.
        add(_editButton);
    }

    public LocalizedString getLastError() {
        return _lastError;
    }

    public final boolean allowsExternalLinks() {
        return _allowExternalLinks;
    }

    public final boolean isExtensible() {
        return _isExtensible;
    }

    public final CMObjectManager getObjectManager() {
        return _manager;
    }

    public boolean validateInput() {
        _validated = true;
        _lastError = null;
        boolean validChildren = super.validateInput();
        // The required check runs only when the children are valid; otherwise the empty-field
        // error is never set.
        if (validChildren && _inputRequired) {
            for (Iterator i = _links.iterator(); i.hasNext();) {
                // One link that is not marked deleted is enough. An empty list, or a list whose
                // links are all deleted, counts as empty and gets the error.
                if (!((CMLinkData) i.next()).isDeleted()) return true;
            }
            _lastError = new LocalizedMessage("error_field_is_empty", "com.belbelio.cm.htmlgui.browse.localizer");
        }
        // Reached only when the early return did not fire; a required field with only deleted
        // links yields false here.
        return validChildren && _lastError == null;
    }

    public boolean hasFieldValue() {
        return true;
    }

    public void setFieldValue(Object value) throws IllegalArgumentException {
        // Null becomes an empty list only for optional fields. For a required field null is not a
        // List, so it falls through to the exception.
        if (value == null && !_inputRequired) value = Collections.EMPTY_LIST;
        if (value instanceof List) {
            // The old list is replaced, not changed, so a list returned earlier by getFieldValue
            // keeps its old content.
            _links = new ArrayList(((List) value).size());
            for (Iterator i = ((List) value).iterator(); i.hasNext();) {
                // An element that is not a CMLinkData throws ClassCastException partway through,
                // after _links has already been replaced.
                _links.add(CMModifableLinkData.copy((CMLinkData) i.next()));
            }
        } else {
            throw new IllegalArgumentException("link list value required");
        }
    }

    public Object getFieldValue() {
        if (!_validated) {
            throw new IllegalStateException("The input in field '" + getName() + "' has not been validated yet.");
        }
        // Returns the internal list itself, so changes the caller makes to it affect this field.
        return _links;
    }

    public void setRequired(boolean required) {
        _inputRequired = required;
    }

    public void setLastError(LocalizedString lastError) {
        _lastError = lastError;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        LocalizedString error = getLastError();
        Html.renderFieldStart(context.getPreferredLocales(), out, this);
        Html.renderButton(context, out, _editButton, BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", "linklist_edit_label"));
        // The error flag lets the field end mark itself as erroneous.
        Html.renderFieldEnd(out, wantsTableCellRendering(), error != null);
    }

    public void update(RequestContext context) throws InvalidRequestException, IOException {
        // Reset before the children update so that a value read afterwards must be validated
        // again.
        _validated = false;
        _lastError = null;
        super.update(context);
    }

    // implementing SubpageField interface

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public void enterSubpage(RequestContext context, Page origin, boolean force, Collection errors) throws IOException, PageException  {
        LinkListPage.InputData data = new LinkListPage.InputData(_node, this, errors);
        // This field is passed as the return listener, so returning runs when the subpage
        // finishes.
        Subpage.enter(context, getPageName(), data, this, origin, null);
    }

    public final boolean wantsFallThrough() {
        return true;
    }

    public final String getPageName() {
        return "EditLinkList";
    }

    // implementing SubmitButtonListener interface

    public final void buttonPressed(SubmitButtonEvent event) throws IOException, PageException  {
        // Entered from the current page with force off and no errors.
        enterSubpage(event.getContext(), event.getContext().getPage(), false, null);
    }

    // implementing PageReturnListener

    public final void returning(PageReturnEvent event) throws IOException, PageException {
        Object result = event.getResult();
        // Any other result, including null, leaves the current links untouched.
        if (result instanceof LinkListPage.OutputData) {
            setFieldValue(((LinkListPage.OutputData) result).getLinks());
            validateInput();
        }
        // The last argument is true whenever the subpage returned any result, even one that is not
        // link output.
        if (_listener != null) _listener.returningFromFieldSubpage(event.getContext(), this, event.getResult() != null);
    }
}
