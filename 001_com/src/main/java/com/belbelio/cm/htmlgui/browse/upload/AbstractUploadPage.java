package com.belbelio.cm.htmlgui.browse.upload;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.UnrecognizedCharsetException;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.nodefilter.AbstractTypedFilter;
import com.belbelio.cm.htmlgui.browse.object.AutoEditPage;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.cm.htmlgui.browse.object.ObjectNodeSubpage;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMAttributeValue;
import com.belbelio.libs.oif.cm.CMModifiableContent;
import com.belbelio.libs.oif.cm.CMObjClass;
import com.belbelio.libs.oif.cm.CMObjClassHandle;
import com.belbelio.libs.oif.cm.CMObjectHandle;
import com.belbelio.libs.oif.cm.CMObjectManager;
import com.belbelio.libs.oif.cm.CMUserHandle;
import com.belbelio.libs.oif.cm.NoReadPermissionException;
import com.belbelio.libs.oif.cm.ObjectDoesNotExistException;
import com.belbelio.libs.oif.cm.StreamableBinary;
import com.belbelio.libs.oif.cm.StreamableText;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract page for the common upload logic.
 * <p/>
 * Handles taking the selected object and entering the
 * {@link com.belbelio.cm.htmlgui.browse.upload.UploadQuestionPage} when the
 * user has to be asked for an objtype or a charset.
 * The tree in the frontend is updated in the {@link #updateAndLeave} method.
 */
public abstract class AbstractUploadPage extends ObjectNodeSubpage
    implements PageReturnListener {

  private static Log _log = LogFactory.getLog(AbstractUploadPage.class);


  /**
   * Does the object need taking or becoming editor ?
   */
  private boolean _askForTake;
  private AbstractTypedFilter _filter;

  /**
   * We often have to decide whether an object or a
   * content under the active object should be imported.
   * If we do import to an object we have to create
   * the object with an objtype that depends on the content type.
   */
  protected boolean _createObject;

  /**
   * Filled by Result of {@link UploadQuestionPage}
   */
  private CMObjClassHandle _objClassHandle;
  CMObjectHandle _changedObject;
  boolean _returnedFromSubpage;
  boolean _preserveSelection;

  private String _charset;

  protected AbstractUploadPage(String pageId, boolean useForm,
      boolean isUpload, int importantButtons) {
    super(pageId, useForm, isUpload, importantButtons);
  }

  /**
   * Result from {@link UploadQuestionPage}
   */
  public final void returning(final PageReturnEvent event) throws IOException,
      PageException {
    // A null result means the question page was cancelled: the page is left without storing, and
    // leave() removes the temporary upload file.
    UploadQuestionPage.Result result = (UploadQuestionPage.Result)
        event.getResult();
    RequestContext context = event.getContext();
    if (result == null) {
      leave(context, null, false);
      return;
    }
    try {
      _objClassHandle = result.getObjClassHandle();
      _charset = result.getCharset();
      // Makes the next prepareForRendering skip the form and go straight to tryToUpdateAndLeave
      // with the objclass and charset just chosen.
      _returnedFromSubpage = true;
      // The object is taken only here, after the user was shown its current editor on the question
      // page and confirmed.
      if (_askForTake) {  // on objects
        getSelection(false).getObjectHandle().take(null);
      }
    } catch (OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }
  }

  protected AbstractTypedFilter getFilter() {
    return _filter;
  }

  protected void entered(RequestContext context,
      BasicInputData dataObject) throws IOException, PageException {
    super.entered(context, dataObject);
    // The input data must be an AbstractUploadPage.Data, or this cast fails.
    _preserveSelection = ((Data) dataObject).shouldPreserveSelection();
    // Per-upload state is reset on every entry, so values from an earlier upload on the same page
    // instance are not reused.
    _objClassHandle = null;
    _askForTake = false;
    _createObject = false;
    _changedObject = null;
    _charset = null;
    _returnedFromSubpage = false;
    BrowseManager manager = (BrowseManager) dataObject.getManager();
    // Only a typed filter can narrow the objclasses offered; any other filter, or none, leaves the
    // candidate list unfiltered.
    if (manager.getNodeFilter() instanceof AbstractTypedFilter) {
      _filter = (AbstractTypedFilter) manager.getNodeFilter();
    } else {
      _filter = null;
    }
  }

  /**
   * This page always influences the mirror handling.
   */
  protected boolean influencesMirrors(BasicInputData dataObject) {
    return true;
  }

  /**
   * Skip the preparation if we come back from the question subpage
   * and update and leave directly.
   */
  protected void prepareForRendering(RequestContext context) throws IOException,
      PageException {
    if (_returnedFromSubpage) {
      // The flag is cleared before leaving, so a later render goes through the normal preparation
      // again.
      _returnedFromSubpage = false;
      tryToUpdateAndLeave(context);
      return;
    }
    super.prepareForRendering(context);
  }

  /**
   * Prepare the upload by various steps, that
   * all can lead into asking user for some decisions
   * by jumping to the {@link UploadQuestionPage}:
   * <ol>
   *   <li>Determine the content type and the charset</li>
   *   <li>take/becomeEditor the object if necessary</li>
   *   <li>Ensure that we have handled (or now handle) the objtype selection process
   *   by asking for it with the help of {@link UploadQuestionPage}</li>
   * </ol>
   */
  protected void accept(RequestContext context) throws IOException,
      PageException {
    try {
      String contentType = getUploadContentType();
      _createObject = shouldCreateObject();
      boolean needsCharset; // do we need a charset for conversion ?
      try {
        // A charset chosen on the question page is kept rather than detected again.
        if (_charset == null) {
          _charset = getCharset();
        }
        // Three outcomes: getCharset returns null, so no conversion and no question; it returns a
        // name, so it is needed and known; it throws, so it is needed but unknown and the user is
        // asked.
        needsCharset = _charset != null;
      } catch (UnrecognizedCharsetException e) {
        // ignore here, we'll handle later
        needsCharset = true;
      }
      Collection<CMObjClassHandle> objClasses;
      // Reset before becomeEditor, so an OifException there leaves it false; creating a new
      // object takes nothing.
      _askForTake = false;
      if (!_createObject) {
        CMObjectHandle handle = getSelection(false).getObjectHandle();
        try {
          // If becomeEditor returns false, the object has to be taken, and that is confirmed on
          // the question page first.
          _askForTake =
              !AutoEditPage.becomeEditor(
                  handle, (BrowseManager) getInputData().getManager());
        } catch (OifException e) {
          // Errors are collected, not thrown; enterSubpage does nothing while errors exist, so the
          // form is shown again with the messages.
          addError(e);
        }
        // When importing into the selection, its own objclass must accept the content type.
        if (!handle.fetchMiniObject().getObjClassHandle().fetchObjClass().
            isAcceptableContentType(contentType)) {
          addError(new LocalizedMessage(
              "no_valid_objclass_for_content_type",
              "com.belbelio.cm.htmlgui.browse.localizer",
              new Object[] {contentType}));
        }
        // && binds tighter than ||: ask if a take is needed, or if a charset is needed but
        // unknown. A null class list means no objclass question.
        if (_askForTake || needsCharset && _charset == null) {
          // do we need to ask the user ?
          enterSubpage(context, null, _charset, true,
              _askForTake ? handle.fetchMiniObject().getEditedContentHandle().
                  fetchContent().getEditorHandle() : null);
        }
        // The content-import path ends here; store() uses the selection itself.
        return;
      }
      // _createObject
      if (_objClassHandle != null) {
        return;   // we've asked the user and he has responded
      }
      ObjectNode newObjectParent = getNewObjectParent();
      objClasses =
          determineObjClassHandles(newObjectParent.getObjectHandle(), contentType);
      // No creatable class for this content type under the parent: report an error and do not ask.
      if (objClasses.isEmpty()) {
        addError(new LocalizedMessage("no_valid_subobjclass_for_content_type",
            "com.belbelio.cm.htmlgui.browse.localizer", new Object[] {contentType,
            newObjectParent.getLabel(true, getInputData().getManager().
                getViewConfig())}));
        return;
      }
      // A single candidate is used without asking.
      if (objClasses.size() == 1) {
        _objClassHandle = objClasses.iterator().next();
      }
      // Done when the objclass is known and the charset is either not needed or already known.
      if (_objClassHandle != null && (!needsCharset || _charset != null)) {
        return;
      }
      _log.debug("context: " + context +
                 "; charset: " + _charset + "; needsCharset" + needsCharset);
      // Reached with several candidates, or with one candidate and an unknown charset; the list is
      // passed in both cases.
      enterSubpage(context, objClasses, _charset,
          needsCharset && _charset == null, /* askForCharset */
          null);
    } catch (OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }
  }

  /**
   * Create object (if object is to be created), upload
   * the content into place and switch to edit mode
   */
  protected final void store(RequestContext context)
      throws IOException, PageException {
    ViewManager manager = getInputData().getManager();
    try {
      CMObjectManager objectManager = SessionData.getInstance().getUserInfo()
          .getObjectManager();
      if (_createObject) {
        // The new object is created under getNewObjectParent and titled before the body is
        // imported.
        _changedObject = objectManager.createObject(
            getNewObjectParent().getObjectHandle(),
            getNewObjectName(manager.getViewConfig()), _objClassHandle);
        setTargetObjectTitle(_changedObject);
      } else {
        _changedObject = getSelection(false).getObjectHandle();
      }
      // A null charset is only usable for binary bodies; see importContent.
      InputStream inputStream = getInputStream(context);
      try {
        importContent(context, _changedObject, inputStream,
            getUploadContentType(), objectManager, _charset);
      } finally {
        inputStream.close();
      }
      BrowseUtil.switchToEditMode(manager.getViewConfig(),
          _changedObject.fetchMiniObject(true));
    } catch (OifException e) {
      throw BrowseUtil.createPageException(context, e);
    }
  }

  /**
   * Update the tree if we have created a new object so that the
   * new object appears in the tree and select it
   */
  protected void updateAndLeave(RequestContext context)
      throws IOException, PageException {
    // Null when store() did not run, so only the inherited leave handling happens.
    if (_changedObject != null) {
      if (_createObject) {
        // The parent is refreshed so the new child appears in the tree.
        getNewObjectParent().updateTreeForChildrenChange();
      }
      if (!_preserveSelection) {
        try {
          BrowseUtil.setSelection((BrowseManager) getInputData().getManager(),
              _changedObject);
        } catch (OifException e) {
          throw BrowseUtil.createPageException(context, e);
        }
      }
    }
    super.updateAndLeave(context);
  }

  /**
   * Leaving the page should always remove the temporary upload file
   * from the filesystem.
   */
  protected void leave(final RequestContext context, final Object result,
      final boolean cancelMustReloadParentFrame) throws IOException, PageException {
    // Deleted before super.leave, so every path through leave cleans up, including a cancelled
    // question page.
    deleteTemporaryFile();
    super.leave(context, result, cancelMustReloadParentFrame);
  }

  //
  // protected methods
  //

  /**
   * @param containerNeeded
   *     does our target needs to be a container ?
   * @return the parent node if a container is needed and the node is not
   *     a folder, else the node itself.
   */
  protected final ObjectNode getSelection(boolean containerNeeded) {
    // The affected node must be an ObjectNode. Example: with containerNeeded true and a non-folder
    // document selected, its parent is returned.
    ObjectNode selection = (ObjectNode) getAffectedNode();
    return containerNeeded && !selection.isFolder() ?
        (ObjectNode) selection.getParent() : selection;
  }

  /**
   * Get the title for a new object.
   *
   * @return per default the technical name of the object
   */
  protected String getNewObjectTitle(CMObjectHandle targetObject)
      throws ObjectDoesNotExistException, NoReadPermissionException,
      OifException {
    return targetObject.fetchMiniObject().getName();
  }

  /**
   * Finishing touches to the data to import. Is only called
   * in {@link #importContent}.
   *
   * @param context
   *     the {@link RequestContext} we currently run in
   * @param objectManager
   *     the object manager with which we import
   * @param modifiableContent
   *     the modifiable content of the object that we get
   *     from the uploaded object
   * @throws PageException
   *     if finalizing fails
   */
  protected void finalizeContent(final RequestContext context,
      final CMObjectManager objectManager,
      final CMModifiableContent modifiableContent) throws PageException {
  }

  //
  // abstract methods for overriding which provide the configuration
  // for this page.
  //

  /**
   * Title of the question page.
   *
   * @return a question page title
   */
  protected abstract LocalizedString getQuestionPageTitle();

  /**
   * Subtitle of the question page.
   *
   * @return a question page subtitle
   */
  protected abstract LocalizedString getQuestionPageSubtitle(
      boolean askForObjClass, boolean askForCharset);

  /**
   * @return the parent for a new object
   */
  protected ObjectNode getNewObjectParent() {
    // New objects go into the selection if it is a folder, else into its parent.
    return getSelection(true);
  }

  /**
   * @return the name of the new object to create
   */
  protected abstract String getNewObjectName(ViewConfig config);

  /**
   * @return the input stream for the data to import
   */
  protected abstract InputStream getInputStream(RequestContext context)
      throws IOException;

  /**
   * Deletes the temporary file of the uploaded data.
   */
  protected abstract void deleteTemporaryFile();

  /**
   * @return the charset for the data to import
   * @throws UnrecognizedCharsetException
   *     if no charset is recognized
   */
  protected abstract String getCharset() throws UnrecognizedCharsetException;

  /**
   * @return does the import create a new object ?
   */
  protected abstract boolean shouldCreateObject();

  /**
   * @return content type for the data to import
   */
  protected abstract String getUploadContentType();

  //
  // private methods
  //

  /**
   * Check all objtypes on whether they want to allow the content to
   * upload (we assume we are creating an object).
   */
  private Set determineObjClassHandles(CMObjectHandle parentHandle,
      String contentType) throws OifException {
    // Entries are removed through the iterator below, so this set must support removal.
    Set<CMObjClassHandle> objClasses =
        parentHandle.fetchObject(false).getValidCreateObjectClassHandles(
            contentType);
    if (_filter != null) { // shrink list according to the filter
      Iterator<CMObjClassHandle> i = objClasses.iterator();
      while (i.hasNext()) {
        CMObjClass objClass = i.next().fetchObjClass();
        // The filter decides by the objclass type, not by the handle.
        if (!_filter.isSelectable(objClass.getType())) {
          i.remove();
        }
      }
    }
    return objClasses;
  }

  /**
   * Set the title of the edited content of the newly created object.
   */
  private void setTargetObjectTitle(CMObjectHandle handle) throws OifException,
      IOException {
    // The title is stored in its own modifiable content; importContent later creates a fresh one
    // for the body.
    CMModifiableContent modifiableContent = handle.fetchMiniObject()
        .getEditedContentHandle().createModifiableContent();
    modifiableContent.setTitle(getNewObjectTitle(handle));
    modifiableContent.store();
  }

  /**
   * Import the stream of data with the content type into the
   * modifiable content of the OIF-object with the object handle.
   *
   * @param inputStream the stream to import
   * @param contentType the content type of the object to import
   * @param objectManager the OIF object manager
   * @param charset the charset for text data
   */
  private void importContent(RequestContext context,
      CMObjectHandle objectHandle, InputStream inputStream, String contentType,
      CMObjectManager objectManager, String charset) throws OifException,
      IOException, PageException {
    CMModifiableContent modifiableContent = objectHandle
        .fetchMiniObject().getEditedContentHandle().createModifiableContent();
    // The type is only set when it differs from the current one.
    if (!contentType.equals(modifiableContent.getType())) {
      modifiableContent.setType(contentType);
    }
    // The body lives in the "blob" attribute. Binary bodies take the raw stream; text bodies are
    // decoded with the charset, which must not be null for InputStreamReader.
    CMAttributeValue body = modifiableContent.getAttributeValue("blob");
    if (body instanceof StreamableBinary) {
      ((StreamableBinary) body).uploadValue(inputStream);
    } else if (body instanceof StreamableText) {
      ((StreamableText) body).uploadValue(new InputStreamReader(inputStream,
          charset));
    } else {
      // Any other body class stops the import before store(), so no body is stored.
      throw new IllegalArgumentException("Invalid body attribute class: " +
          body.getClass().getName());
    }
    // Subclass changes go into the same store() as the imported body.
    finalizeContent(context, objectManager, modifiableContent);
    modifiableContent.store();
  }

  /**
   * Enter {@link com.belbelio.cm.htmlgui.browse.upload.UploadQuestionPage}
   * and ask the user for some additional info about the content that
   * we are going to import (if the user cancels, the page is left).
   *
   * @param objClasses list of possible objClasses (only if
   *     _createObject is set)
   * @param charset the charset that is set by default
   * @param askForCharset if we should ask for the charset
   */
  private void enterSubpage(RequestContext context,
      Collection<CMObjClassHandle> objClasses, String charset,
      boolean askForCharset, CMUserHandle editor) throws IOException,
      PageException {
    // With pending errors the question page is not entered, and the form shows the errors instead.
    if (!hasErrors()) {
      Subpage.enter(context, "ImportFileQuestion",
          new UploadQuestionPage.InputData(getInputData().getManager(),
              getQuestionPageTitle(),
              getQuestionPageSubtitle(objClasses != null && !objClasses.isEmpty(),
                  askForCharset), objClasses, charset, askForCharset,
              editor), this);
    }
  }

  /**
   * Input data for upload pages: it adds whether the tree selection stays unchanged after the
   * upload.
   */
  public static class Data extends GuiSubpage.BasicInputData {

    private boolean _preserveSelection;

    public Data(final ViewManager manager, final Node affectedNode,
        boolean cancelMustReloadParentFrame, boolean preserveSelection) {
      super(manager, affectedNode, cancelMustReloadParentFrame, null);
      _preserveSelection = preserveSelection;
    }

    protected boolean shouldPreserveSelection() {
      return _preserveSelection;
    }

  }
}
