/*
 * Asks a yes/no question in a subpage with OK and Cancel buttons and reports the answer to an
 * AnswerListener. enter packs title, subtitle, question and affected nodes into InputData. entered
 * copies those into the page, and renderFields writes the question. OK leaves with Boolean.TRUE.
 * The wrapper reports any non-null result as true and a null result as false.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class QuestionPage extends GuiSubpage {
    private LocalizedString _question;
    
    public QuestionPage(String name) {
        super(name, true, false, OK_BUTTON | CANCEL_BUTTON, null);
    }
    
    public String getOnlineHelpKey() {
        return null;
    }
    
    public static void enter(
        RequestContext ctx, 
        LocalizedString title, LocalizedString subtitle, 
        LocalizedString question, List affectedNodes, 
        Page returnPage, final AnswerListener listener)
        throws IOException, PageException
    {
        // Null affected nodes become an empty list, so later code never sees null.
        Subpage.enter(
            ctx, "Question",
            new InputData(
                title, subtitle, question, 
                affectedNodes != null ? affectedNodes : Collections.EMPTY_LIST,
                null),
            new ListenerWrapper(listener),
            returnPage,
            null);
    }
    
    protected List filterAffectedNodes(List nodes) {
        return nodes;
    }
    
    /**
     * Final so the TRUE result, which ListenerWrapper reads as a yes, cannot be changed by
     * subclasses.
     */
    protected final void updateAndLeave(RequestContext context) 
        throws IOException, PageException 
    {
        leave(context, Boolean.TRUE, true);
    }
    
    protected void renderFields(RequestContext context, HtmlWriter out)
        throws IOException
    {
        out.write(_question, context.getPreferredLocales());
    }

    /**
     * _question stays null until this runs, so rendering depends on entered having been called
     * first.
     */
    protected void entered(RequestContext context, BasicInputData d)
        throws IOException, PageException 
    {
        super.entered(context, d);
        InputData data = (InputData) d;
        setTitle(data._title);
        setSubtitle(data._subtitle);
        _question = data._question;
    }
    
    public interface AnswerListener {
        void questionAnswered(PageReturnEvent event, boolean answer)
            throws IOException, PageException;
    }

    /**
     * Adapts the page-return callback to the boolean AnswerListener, so callers never inspect the
     * result object.
     */
    private static class ListenerWrapper implements PageReturnListener {
        private AnswerListener _listener;

        public ListenerWrapper(AnswerListener l) {
            _listener = l;
        }

        public void returning(PageReturnEvent event) throws IOException, PageException {
            _listener.questionAnswered(event, event.getResult() != null);
        }
    }
    
    private static class InputData extends GuiSubpage.BasicInputData {
        InputData(LocalizedString title, LocalizedString subtitle,
            LocalizedString question, List affectedNodes, ViewManager manager) 
        {
            // The manager passed from enter is always null here.
            super(manager, affectedNodes, false, null);
            _title = title;
            _subtitle = subtitle;
            _question = question;
        }
        
        LocalizedString _title;
        LocalizedString _subtitle;
        LocalizedString _question;
    }
}
