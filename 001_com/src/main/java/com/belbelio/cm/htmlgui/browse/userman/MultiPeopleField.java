package com.belbelio.cm.htmlgui.browse.userman;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.component.MultiEnumField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMGroupManager;
import com.belbelio.libs.oif.cm.CMPeopleHandle;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Completion field collecting a set of people. Each resolved search hit is added to the selection
 * and the search text is cleared. The selection is listed below, and a button removes the selected
 * entries.
 */
public class MultiPeopleField extends PeopleField {
    /**
     * The label for the button to remove selected people from the list.
     */
    private static final LocalizedString REMOVE_PEOPLE =
            new LocalizedMessage("remove_people", "com.belbelio.cm.htmlgui.browse.localizer");

    /**
     * In doubt, please use
     * {@link #setExtendedFieldValue(Collection)}.
     * The set of people set as current field value. The element type of the set is
     * <code>CMPeopleHandle</code>.
     */
    Set _extendedFieldValue = new HashSet();
    /**
     * The list of people set as current field value.
     */
    private MultiEnumField _currentPeopleField;
    /**
     * Button to remove the selected people.
     */
    private SubmitButton _removePeopleButton;

    /**
     * Create a field for the selection of a group or user (or both).
     *
     * @param name name of the <code>Field</code>
     * @param label label of the <code>Field</code>
     * @param viewManager a ViewManager
     * @param locales list of preferred locales
     * @param groupSearch true, iff groups can be selected.
     * @param userSearch true, iff users can be selected.
     * @param height height of the field showing the currently selected people
     */
    public MultiPeopleField(String name, LocalizedString label, CMGroupManager groupManager,
            ViewManager viewManager, List locales, boolean groupSearch, boolean userSearch,
            int height, int width) {
        super(name, label, groupManager, viewManager, locales, groupSearch, userSearch);
        _currentPeopleField = new MultiEnumField("currentpeople", null,
                Collections.EMPTY_LIST);
        _currentPeopleField.setWantsTableCellRendering(false); // no label besides the field itself
        _currentPeopleField.setSize(height);
        _currentPeopleField.setWidth(width);
        add(_currentPeopleField);
        _removePeopleButton = new SubmitButton("removepeople");
        _removePeopleButton.addSubmitButtonListener(this);
        add(_removePeopleButton);
    }

    /**
     * Returns the <code>CMPeopleHandle</code>s set as field value.
     *
     * @return an unmodifiable {@link java.util.Set} of <code>CMPeopleHandle</code>
     */
    public Set getExtendedFieldValue() {
        return Collections.unmodifiableSet(_extendedFieldValue);
    }

    /**
     * Set the value of this field to the specified <code>CMPeopleHandle</code>s.
     *
     * @param handles {@link java.util.Collection} of <code>CMPeopleHandle</code> which should be
     *        set as field value.
     */
    public void setExtendedFieldValue(Collection handles)
            throws DoesNotExistException, OifException {
        // Copies the handles, so duplicates collapse and later changes to the caller's collection
        // have no effect.
        _extendedFieldValue = new HashSet(handles);
        updateCurrentPeopleField();
    }

    /**
     * {@inheritDoc}
     * <p>
     * If current people are set, the empty string is accepted.
     */
    protected Object processInput() throws IllegalInputException {
        // Once people are selected, an empty search text is accepted and yields null, because the
        // selection itself is the value.
        if ((getRawValue().trim().length() == 0)
                && !(_extendedFieldValue.isEmpty())) {
            return null;
        }
        return super.processInput();
    }

    /**
     * {@inheritDoc}
     * <p>
     * If a handle is found it is directly added to the selected handles.
     */
    protected Object processInput(boolean throwIfIncomplete)
            throws IllegalInputException {
        // A single resolved handle goes into the selection and null is returned, so it never
        // becomes the field's own value.
        Object input = super.processInput(throwIfIncomplete);
        if (input instanceof CMPeopleHandle) {
            try {
                addPeople((CMPeopleHandle) input);
                return null;
            } catch (OifException e) {
                throw new IllegalInputException(new LocalizedText(e.getMessage()));
            }
        }
        return input;
    }

    /**
     * Returns true, iff the <code>CMPeopleHandle</code> is not yet selected and the
     * inherited check accepts it.
     */
    protected boolean isMatching(String searchString, CMPeopleHandle handle) {
        // Already selected people are left out of non-exact results, so they are not offered
        // twice.
        return !_extendedFieldValue.contains(handle)
            && super.isMatching(searchString, handle);
    }

    /**
     * {@inheritDoc}
     * <p>
     * In addition to an input field for searching the list of selected people is rendered.
     */
    protected void renderInputArea(RequestContext context, HtmlWriter writer) throws IOException  {
        super.renderInputArea(context, writer);
        Html.renderVerticalSpacing(writer);
        _currentPeopleField.render(context, writer, true);
        Html.renderButton(
                context,
                writer,
                _removePeopleButton,
                REMOVE_PEOPLE.get(context.getPreferredLocales()),
                null,
                Collections.singletonMap("style", "vertical-align: top;"));
    }

    public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
        // Validated first so the list's value reflects this request's selection.
        _currentPeopleField.validateInput();
        
        if (_removePeopleButton.getName().equals(event.getButtonName())) {
            // The values are identifiers, as set in updateCurrentPeopleField. Removing an
            // identifier that is not in the set does nothing.
            List values = (List) _currentPeopleField.getFieldValue();
            CMGroupManager man = getGroupManager();
            try {
                for (Iterator i = values.iterator(); i.hasNext();) {
                    String identifier = (String) i.next();
                    CMPeopleHandle handle = man.getPeopleHandle(identifier);
                    _extendedFieldValue.remove(handle);
                }
                updateCurrentPeopleField();
            } catch (OifException e) {
                throw BrowseUtil.createPageException(event.getContext(), e);
            }
        } else {
            super.buttonPressed(event);
        }
    }

    public void returning(PageReturnEvent returnEvent) throws IOException, PageException {
        super.returning(returnEvent);
        
        // The superclass has handled the result first. A null result adds nothing.
        CMPeopleHandle handle = (CMPeopleHandle) returnEvent.getResult();
        if (handle != null) {
            try {
                addPeople(handle);
            } catch (OifException e) {
                throw BrowseUtil.createPageException(returnEvent.getContext(), e);
            }
        }
    }

    /**
     * Adds the specified people to the current people selection.
     */
    private void addPeople(CMPeopleHandle handle) throws OifException {
        _extendedFieldValue.add(handle);
        updateCurrentPeopleField();
        // With the text cleared and the selection non-empty, the next empty submit passes
        // processInput.
        setRawValue("");
    }

    /**
     * Updates the selection box showing the selection of people.
     */
    private void updateCurrentPeopleField() throws OifException, DoesNotExistException {
        List items = new ArrayList();
        boolean useLongTitle = getViewManager().useLongLabels();
        List locales = getLocales();
        for (Iterator i = _extendedFieldValue.iterator(); i.hasNext();) {
            CMPeopleHandle element = (CMPeopleHandle) i.next();
            // The long title is fetched for every entry, even when short labels are shown.
            String longTitle = element.fetchPeople().getLongTitle().get(locales);
            items.add(new StringSelectionItem(element.getIdentifier(),
                    (useLongTitle ? longTitle : element.getShortTitle())));
        }
        // Sorting gives a stable display order independent of HashSet iteration.
        Collections.sort(items);
        _currentPeopleField.setItems(items);
    }
}
