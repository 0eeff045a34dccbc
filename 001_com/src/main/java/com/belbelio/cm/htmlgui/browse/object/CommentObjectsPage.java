/*
 * Collects one comment and applies it to each selected object. For plain objects it is saved as a
 * comment, and for task nodes it is the text of a workflow action. isCommentOnly decides the mode
 * from the first affected node, and that mode sets the title, the buttons and what
 * executeSingleAction does. filterAffectedNodes rejects any node that is not an ObjectHandler.
 * reallyEntered builds the text area, or leaves at once when no nodes are affected.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.component.TextArea;
import com.belbelio.cm.htmlgui.browse.menuaction.page.ActionDialogPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.workflow.FinishTasksPage;
import com.belbelio.cm.htmlgui.browse.workflow.TaskNode;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Allows the user to enter a commentary for perform an action on a set of
 * objects.
 */
public class CommentObjectsPage extends ActionDialogPage {

  private static final LocalizedString TITLE_COMMENT =
      new LocalizedMessage(
          "comment_objects_title",
          "com.belbelio.cm.htmlgui.browse.localizer");

  /**
   * Workflow mode reuses the task-finishing page's title.
   */
  private static final LocalizedString TITLE_FINISH = FinishTasksPage.TITLE;

  private TextArea _commentArea;

  public CommentObjectsPage(String name) {
    super(name);
    addAutoFocusScript();
  }

  @Override
  protected final List filterAffectedNodes(final List nodes) {
    // Every node is checked before any work starts, so one wrong node rejects the whole list; a
    // valid list is returned unchanged.
    for (Iterator i = nodes.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if (!(o instanceof ObjectHandler)) {
        throw new IllegalArgumentException(
            "Can only process ObjectHandlers. Called with node of type '" +
            o.getClass().getName() + "'.");
      }
    }
    return nodes;
  }

  protected void reallyEntered(
      RequestContext context, GuiSubpage.BasicInputData inputData, List affectedNodes)
      throws IOException, PageException {

    // With nothing to act on, the page leaves at once without building its form.
    if (affectedNodes.isEmpty()) {
      leave(context, false);
      return;
    }

    // Field named "c", empty at the start, 5 rows by 50 columns.
    _commentArea = new TextArea(
        "c",
        new LocalizedMessage(
            "comment_objects_label",
            "com.belbelio.cm.htmlgui.browse.localizer"),
        "", 5, 50, false);
    _commentArea.setWantsBreakAfterLabel(true);
    _commentArea.setStyle("width: 99%; height: 90%");
    getForm().addOrReplace(_commentArea);

    // Comment-only mode unless the first affected node is a TaskNode.
    if (isCommentOnly()) {
      setTitle(TITLE_COMMENT);
    }
    else {
      setTitle(TITLE_FINISH);
    }

    setSubtitle(computeSubtitle(context, affectedNodes));
  }

  protected void handleBackButton(RequestContext context)
      throws IOException, PageException {
    // Back is offered only in workflow mode; it returns to the FinishTasks page with the same
    // input data.
    forward(context, "FinishTasks", getInputData());
  }

  /**
   * Initializes the form of this page.
   */
  protected void initForm() throws OifException, PageException {
    // Buttons are chosen before super.initForm runs; only workflow mode adds Back.
    if (isCommentOnly()) {
      setButtons(OK_BUTTON | CANCEL_BUTTON);
    }
    else {
      setButtons(BACK_BUTTON | OK_BUTTON | CANCEL_BUTTON);
    }

    super.initForm();
  }

  protected String getBottomAreaClass() {
    // No CSS class for the bottom area, which holds only vertical spacing.
    return null;
  }

  protected void renderBottomArea(RequestContext context, HtmlWriter out)
      throws IOException {
    Html.renderVerticalSpacing(out);
  }

  protected void renderFields(
      RequestContext context, HtmlWriter out) throws IOException {
    // Relies on reallyEntered having created the text area.
    _commentArea.render(context, out);
  }

  protected void executeSingleAction(RequestContext context, Node node)
      throws OifException{
    CMObjectManager objManager =
        SessionData.getInstance().getUserInfo().getObjectManager();
    // The cast relies on filterAffectedNodes having admitted only ObjectHandler nodes.
    CMObjectHandle objectHandle = ((ObjectHandler) node).getObjectHandle();
    String comment = (String) _commentArea.getFieldValue();

    if (isCommentOnly()) {
      objManager.addComment(objectHandle, comment);
    }
    else {
      // In workflow mode the node is treated as a TaskNode, and its action name picks the call; a
      // name other than the four listed does nothing.
      String wfAction = ((TaskNode) node).getWorkflowAction();

      if ("forward".equals(wfAction)) {
        objectHandle.forward(comment);
      }
      else if ("release".equals(wfAction)) {
        objectHandle.release(comment);
      }
      else if ("commit".equals(wfAction)) {
        objectHandle.commit(comment);
      }
      else if ("sign".equals(wfAction)) {
        objectHandle.sign(comment);
      }
    }
  }

  protected String mainErrorText(RequestContext context) {
    LocalizedMessage text = new LocalizedMessage(
        "comment_objects_page_error",
        "com.belbelio.cm.htmlgui.browse.localizer");
    return text.get(context.getPreferredLocales());
  }

  private LocalizedString computeSubtitle(
      RequestContext context, List affectedNodes) {
    // One node selects the singular subtitle key, and two or more select the plural. For example,
    // 3 nodes give "comment_objects_subtitle_multiple".
    return new LocalizedMessage(
        affectedNodes.size() > 1 ?
            "comment_objects_subtitle_multiple" :
            "comment_objects_subtitle_single",
        "com.belbelio.cm.htmlgui.browse.localizer");
  }

  private boolean isCommentOnly() {
    // Only the first node is inspected; an empty list counts as comment-only.
    return getAffectedNodes().isEmpty()
    || !(getAffectedNodes().get(0) instanceof TaskNode);
  }

}
