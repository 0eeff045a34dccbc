/*
 * Writes an editor's markup exactly once per page, at the end of the body or in the field area,
 * depending on the flag fixed at construction. It also adds a style class derived from the
 * editor's id.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

public class EditorLayout extends DialogLayout {

    /**
     * When true, renderAtBodyEnd writes the editor and renderAsField writes nothing; when false it
     * is the other way round.
     */
    private boolean _needsRenderingAtBodyLevel;
    private Editor _editor;

    public EditorLayout(Editor editor, boolean needsRenderingAtBodyLevel) {
        super(false);
        _needsRenderingAtBodyLevel = needsRenderingAtBodyLevel;
        _editor = editor;
    }

    protected void renderAtBodyEnd(RequestContext context, HtmlWriter out) throws
            IOException {
        if (_needsRenderingAtBodyLevel) {
            _editor.render(context, out);
        }
    }

    public String getGlobalStyleClass() {
        return super.getGlobalStyleClass() + " editor-" + _editor.getId();
    }

    public void renderAsField(RequestContext context, HtmlWriter out) throws
            IOException {
        if (!_needsRenderingAtBodyLevel) {
            _editor.render(context, out);
        }
    }
}
