/*
 * Narrows ComboField to a find-style field. The button shows a search image and opens the subpage
 * only when the input processes to data, and subclasses supply processInput with a skepticism
 * flag.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.SubmitButtonEvent;

import java.io.IOException;
import java.util.List;

public abstract class CompletionField extends ComboField {
    private List _locales;
    private ViewManager _viewManager;

    public CompletionField(String name, LocalizedString label,
                           String page, ViewManager viewManager, List locales) {
        super(name, label, page, -1, -1);
        _locales = locales;
        _viewManager = viewManager;
    }

    protected String getSelectButtonImageName() { return "btn_find.png"; }

    protected ViewManager getViewManager() { return _viewManager; }

    protected List getLocales() { return _locales; }

    public String getSelectButtonLabel() { return "\u2713"; }

    /**
     * Default processing is the skeptical variant, which createSubpageData also reaches.
     */
    protected Object processInput() throws IllegalInputException {
        return processInput(true);
    }

    protected abstract Object processInput(boolean beSkeptical)
            throws IllegalInputException;

    /**
     * Unlike the base class, entrance is not forced, so the subpage opens only when processInput
     * yields non-null data.
     */
    public void buttonPressed(SubmitButtonEvent event)
            throws IOException, PageException {
        enterSubpage(event.getContext(), null, false, null);
    }
}
