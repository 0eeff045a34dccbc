/*
 * Base for pages that edit an object's content; such a page first makes the current user the
 * object's editor. entered fetches the object class and calls becomeEditor. On success it creates
 * the modifiable content and hands over to the subclass's reallyEntered; otherwise it asks whether
 * to take the object from its current editor. A yes takes the object over and continues the same
 * way. A no marks the page aborted, so prepareForRendering leaves instead of calling
 * reallyPrepareForRendering. leave clears the content and class again.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.QuestionPage;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMContent;
import com.belbelio.libs.oif.cm.CMContentHandle;
import com.belbelio.libs.oif.cm.CMMiniObject;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObject;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.List;

/**
 * Super class for pages editing the affected node.
 *
 * If the node is edited by another user, you are asked to take it.
 */
public abstract class AutoEditPage extends EditPage {

    /**
     * Fetched on each entry and cleared on leave.
     */
    private CMObjClass _objClass;
    /**
     * Null until the user edits the object, and null again after leave, so subclasses can rely on
     * it only from reallyEntered on.
     */
    private CMModifiableContent _content;
    /**
     * Set when the user declines the take question; it is checked on the next prepareForRendering
     * and reset on each entry.
     */
    private boolean _aborted = false;

    public AutoEditPage(String name, boolean isMultipart) {
        super(name, isMultipart);
    }

    /**
     * The content that should be edited, or <code>null</code> if none is
     * available.
     */
    public CMModifiableContent getContent() {
        return _content;
    }

    public CMObjClass getObjClass() {
        return _objClass;
    }

    public static void askBeforeTake(
            RequestContext context,
            CMContentHandle handle,
            List nodes,
            Page returnPage,
            QuestionPage.AnswerListener answerListener)
            throws IOException, PageException, OifException {

        CMContent cc = handle.fetchContent();

        // The question names the current editor's display title, so the content must have an
        // editor handle.
        LocalizedString title = new LocalizedMessage(
                "take_question_title",
                "com.belbelio.cm.htmlgui.browse.localizer");
        LocalizedString text = new LocalizedMessage(
                "take_question",
                "com.belbelio.cm.htmlgui.browse.localizer",
                true,
                new Object[] { cc.getEditorHandle().fetchUser()
                        .getDisplayTitle() });
        QuestionPage.enter(context, title, null, text, nodes, returnPage,
                answerListener);
    }

    private final void askBeforeTake(RequestContext context)
    throws IOException, PageException, OifException {
        askBeforeTake(context,
                getObject().getEditedContentHandle(),
                getAffectedNodes(),
                this,
                new QuestionPage.AnswerListener() {
            public void questionAnswered(PageReturnEvent event, boolean answer)
                    throws PageException, IOException {
                if (answer) {
                    try {
                        // Takes the object, then refreshes it so that the new edited content is
                        // read; reallyEntered runs with the answer's context, not the original
                        // entry's.
                        getObject().getHandle().take(null);
                        BrowseUtil.switchToEditMode(getInputData()
                                .getManager().getViewConfig(), getObject());
                        _content = refreshObject().getEditedContentHandle()
                                .createModifiableContent();
                        reallyEntered(event.getContext());
                    } catch (OifException e) {
                        throw BrowseUtil.createPageException(event.getContext(), e);
                    }
                } else {
                    _aborted = true;
                }
            }
        });
    }

    /**
     * Let the user become the editor of the given object.
     *
     * @return
     *     <t>true</t>, iff the user edits the object at the return of this
     *     method
     */
    public static boolean becomeEditor(
            final CMObjectHandle handle,
            final BrowseManager browseManager)
        throws OifException {

        // Chooses a step by state. An object neither edited nor committed is edited, and a
        // committed one is rejected then taken. An edited one without an editor is taken. One that
        // already has an editor succeeds only if isEditor(null) reports true, and nothing is
        // changed.
        CMMiniObject mini;
        try {
            mini = handle.fetchMiniObject();
            if (!mini.isEditedOrCommitted()) {
                handle.edit(null, null);
            } else if (mini.isCommitted()) {
                handle.reject(null);
                handle.take(null);
            } else if (mini.getEditedContentHandle().fetchContent()
                    .getEditorHandle() == null) {
                handle.take(null);
            } else {
                if (!handle.fetchObject(false).isEditor(null)) {
                    return false;
                }
            }
        } catch (NoReadPermissionException e) {
            // Missing read permission or a deleted object counts as failure rather than an error.
            return false;
        } catch (DoesNotExistException e) {
            // node has been deleted
            return false;
        }
        // Edit mode is switched using the mini object read before editing started.
        BrowseUtil.switchToEditMode(browseManager.getViewConfig(), mini);
        return true;
    }

    protected final void entered(final RequestContext context,
            final GuiSubpage.BasicInputData inputData)
            throws IOException, PageException {
        super.entered(context, inputData);
        CMObject object = getObject();
        // Reset first so that an abort from an earlier visit does not close this one.
        _aborted = false;
        try {
            _objClass = object.getObjClassHandle().fetchObjClass();

            boolean isEditor = becomeEditor(object.getHandle(),
                    (BrowseManager) getInputData().getManager());
            if (!isEditor) {
                askBeforeTake(context);
            } else {
                // Refetch so the edited content handle reflects the edit or take just made.
                object = refreshObject();
                _content = object.getEditedContentHandle().createModifiableContent();
                reallyEntered(context);
            }

        } catch (OifException e) {
            throw BrowseUtil.createPageException(context, e);
        }
    }

    /**
     * Subclasses do their initialization here, once the content is available.
     */
    protected abstract void reallyEntered(RequestContext context)
            throws IOException, PageException;

    protected String getBottomAreaClass() {
        return null;
    }

    protected final void prepareForRendering(
            final RequestContext context)
        throws IOException, PageException {

        super.prepareForRendering(context);
        // After a declined take, the page leaves at once instead of rendering.
        if (_aborted) {
            leave(context, null, true);
        } else {
            reallyPrepareForRendering(context);
        }
    }

    /**
     * Subclasses prepare for rendering here.
     */
    protected abstract void reallyPrepareForRendering(RequestContext context)
            throws IOException, PageException;

    protected void leave(RequestContext context, Object result,
            boolean reloadParentFrame) throws IOException, PageException {
        // Dropped before leaving so that a later entry must obtain fresh content.
        _content = null;
        _objClass = null;
        super.leave(context, result, reloadParentFrame);
    }

}
