/*
 * Groups several EditorFields for the same object and picks one of them when a subpage is entered.
 * The pick is the subfield whose spec type identifier matches the session's preferred blob editor
 * for the object's class; without a match, the first subfield is used. With no subfields the field
 * is not editable: it renders a "no_editor" message, does not fall through, and getPageName
 * returns null. A listener set on the container is passed to each subfield when it is added and
 * again whenever it is set later.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A GeneralEditorField acting as a container for several EditorFields for the
 * same object.
 */
public class MultiEditorField extends GeneralEditorField {
    private List _subfields; // contains EditorFields only.
    private Page _origin;
    /**
     * One-shot flag: it is passed to startEditor on the next entry and reset to false once
     * startEditor returns.
     */
    private boolean _chooseEditorFirst;

    public MultiEditorField(String name, LocalizedString label) {
        super(name, label, null, null, null, null);
        _chooseEditorFirst = false;
        _subfields = new ArrayList();
    }

    /**
     * Adds an editor field as a choice; its label and marking are cleared.
     */
    public void addSingleEditorField(EditorField subfield) {
        subfield.setLabel(null);
        subfield.setMarked(false);
        add(subfield);
        _subfields.add(subfield);
        // Copies the current listener; a later setListener call updates every subfield anyway.
        subfield.setListener(getListener());
    }

    public void renderField(RequestContext context, HtmlWriter out) throws IOException {
        if (!isEditable()) {
            out.write(
                    new LocalizedMessage("no_editor", "com.belbelio.cm.htmlgui.browse.localizer"),
                    context.getPreferredLocales());
        } else {
            super.renderField(context, out);
        }
    }

    /**
     * Only the plain "no_editor" message counts as multi-line; an editable field does not.
     */
    boolean isMultiLine() {
        return !isEditable();
    }

    private boolean isEditable() {
        return !_subfields.isEmpty();
    }

    public void enterSubpage(RequestContext context, Page origin, boolean force, Collection errors) throws IOException, PageException {
        // Entering needs at least one subfield, because calculateCurrentEditorField returns null
        // when there is none.
        assert wantsFallThrough();
        _origin = origin;
        try {
            EditorField ef = calculateCurrentEditorField();
            ef.setListener(getListener());
            ef.startEditor(context, _origin, _chooseEditorFirst, errors);
            // Runs only if startEditor returns normally; if it throws, the flag stays set for the
            // next attempt.
            setChooseEditorFirst(false);
        } catch (OifException ex) {
            throw BrowseUtil.createPageException(context, ex);
        }
    }

    private EditorField calculateCurrentEditorField() throws OifException {        
        if (!isEditable()) return null;
        // The object node comes from the first subfield, since every subfield edits the same
        // object.
        ObjectNode node = ((EditorField) _subfields.get(0)).getNode();
        String editor = SessionData.getInstance().getPreferences().getPreferredBlobEditor(
            node.getObjectHandle().fetchMiniObject().getObjClassHandle());
        EditorField ef = null;
        // For example, if the preference equals the second subfield's type identifier, the second
        // is returned. A null preference or no match falls back to the first subfield.
        if (editor != null) {
            for (Iterator i = _subfields.iterator(); i.hasNext();) {
                ef = (EditorField) i.next();
                if (editor.equals(ef.getSpec().getTypeIdentifier())) return ef;
            }
        }
        return (EditorField)_subfields.get(0);
    }

    public String getPageName() throws OifException {
        EditorField ef = calculateCurrentEditorField();
        // Null when there are no subfields.
        return ((ef == null)?null:ef.getPageName());
    }

    public boolean wantsFallThrough() {
        return isEditable();
    }

    public void setListener(SubpageField.Listener ln) {
        super.setListener(ln);
        for (Iterator i = _subfields.iterator(); i.hasNext();) {
            SubpageField ef = (SubpageField) i.next();
            ef.setListener(ln);
        }
    }

    public CMEditFieldSpec getSpec() {
        EditorField ef = null;
        try {
            ef = calculateCurrentEditorField();
        } catch (OifException ex) {
            // The preferred editor could not be looked up; use the first subfield.
            ef = (EditorField) _subfields.get(0);
        }
        return ((ef == null)?null:ef.getSpec());
    }

    public void setChooseEditorFirst(boolean chooseEditorFirst) {
        _chooseEditorFirst = chooseEditorFirst;
    }

}
