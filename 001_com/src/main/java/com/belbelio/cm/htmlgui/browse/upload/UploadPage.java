/*
 * Builds the upload form: a required file field, an import button and a vertical radio choice
 * between creating a new object and importing into the selected object. Each time the page is
 * entered, the choice list and its default are rebuilt from the current selection, filter and view
 * config. The inherited upload flow then calls the hooks here to get the new object's name, the
 * content type, the charset, the stream and the import mode from the file field and the radio
 * choice. Pressing import runs the update-and-leave path of the base page.
 */
package com.belbelio.cm.htmlgui.browse.upload;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.AbstractSelectionField;
import com.belbelio.cm.htmlgui.browse.component.EnumField;
import com.belbelio.cm.htmlgui.browse.component.FileField;
import com.belbelio.cm.htmlgui.browse.component.StringSelectionItem;
import com.belbelio.cm.htmlgui.browse.component.UnrecognizedCharsetException;
import com.belbelio.cm.htmlgui.browse.object.ObjectNode;
import com.belbelio.libs.fileutil.UploadedFile;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Upload form with additional objclass determination.
 */
public class UploadPage extends AbstractUploadPage {

  private static final LocalizedString TITLE = new LocalizedMessage(
      "title_import", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString QUESTION_PAGE_TITLE =
      new LocalizedMessage("title_importAsk", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString QUESTION_PAGE_SUBTITLE_OBJCLASS =
      new LocalizedMessage("subtitle_importAskObjClass", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString QUESTION_PAGE_SUBTITLE_CHARSET =
      new LocalizedMessage("subtitle_importAskCharset", "com.belbelio.cm.htmlgui.browse.localizer");
  private static final LocalizedString QUESTION_PAGE_SUBTITLE_OBJCLASSANDCHARSET =
      new LocalizedMessage("subtitle_importAskObjClassAndCharset",
          "com.belbelio.cm.htmlgui.browse.localizer");

  /**
   * Internal value of the object import mode. The import will either
   * create a new object or import the content of the uploaded
   * file into the selected object.
   */
  private final static String CREATE_OBJECT_TYPE = "object";

  /**
   * Radio value for importing into the selected object; shouldCreateObject only tests for
   * CREATE_OBJECT_TYPE, so this or any other value means content import.
   */
  private final static String IMPORT_CONTENT_TYPE = "content";
  private final SubmitButton _importButton;
  private final FileField _uploadField;
  private final EnumField _uploadTypeField;

  public UploadPage(String pageId) {
    super(pageId, true, true, CANCEL_BUTTON);
    setTitle(TITLE);
    _importButton = new SubmitButton("import");
    // The button only triggers the base update-and-leave path; initForm adds it to the form and
    // renderSubmitButtons draws it.
    _importButton.addSubmitButtonListener(new SubmitButtonListener() {
      public void buttonPressed(final SubmitButtonEvent event) throws IOException,
          PageException {
        tryToUpdateAndLeave(event.getContext());
      }
    });
    _uploadField = new FileField("filename",
        new LocalizedMessage("file_field", "com.belbelio.cm.htmlgui.browse.localizer"), "");
    _uploadField.setRequired(true);
    // Created with no items; entered fills them each time the page is entered, so stale options
    // from an earlier selection never remain.
    _uploadTypeField =
        new EnumField("importType", null,
            Collections.EMPTY_LIST);
    _uploadTypeField.setType(AbstractSelectionField.BUTTONS_VERTICAL);
    _uploadTypeField.setRequired(true);
    _uploadTypeField.setWantsTableCellRendering(false);
  }

  protected void entered(RequestContext context, GuiSubpage.BasicInputData dataObject)
      throws IOException, PageException {
    super.entered(context, dataObject);
    // Capacity two: the create option is always added, the content option at most once.
    List<StringSelectionItem> options = new ArrayList<StringSelectionItem>(2);
    ViewConfig viewConfig = ViewConfig.getViewConfig(this);
    // Labelled with getSelection(true), which is the selection's parent when the selection is not
    // a folder, the same node getNewObjectParent returns by default.
    StringSelectionItem createObjectButton = new StringSelectionItem(
        CREATE_OBJECT_TYPE, new LocalizedMessage("import_object",
        "com.belbelio.cm.htmlgui.browse.localizer", new LocalizedString[] {
            getSelection(true).getLabel(false, viewConfig)}), null);
    options.add(createObjectButton);
    // Creating an object is the default unless the content option overrides it below.
    String checkedOption = createObjectButton.getValue();
    ObjectNode selection = getSelection(false);
    // Importing into the selection is offered only when there is no typed filter or the filter
    // accepts the selection's type; otherwise only the create option remains and stays checked.
    if (getFilter() == null ||
        getFilter().isAcceptable(selection.getType())) {
      StringSelectionItem importContentButton = new StringSelectionItem(
          IMPORT_CONTENT_TYPE, new LocalizedMessage(
          (selection.isMirror() ? "import_original_content" : "import_content"),
          "com.belbelio.cm.htmlgui.browse.localizer", new LocalizedString[] {
              selection.getLabel(false, viewConfig)}), null);
      options.add(importContentButton);
      // For a selection that is not active, importing as content becomes the preselected choice.
      if (!selection.isActive(viewConfig)) {
        // import as content if object is not active
        checkedOption = importContentButton.getValue();
      }
    }
    _uploadTypeField.setItems(options);
    _uploadTypeField.setFieldValue(checkedOption);
  }

  protected boolean useTableForFields() {
    return true;
  }

  protected void initForm() throws OifException, PageException {
    super.initForm();
    getForm().addOrReplace(_importButton);
    getForm().addOrReplace(_uploadField);
    getForm().addOrReplace(_uploadTypeField);
  }

  /**
   * Lays out three table rows: the file field, a vertical spacer, then the import-type radios
   * spanning two columns.
   */
  protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
    out.write("<tr>");
    _uploadField.render(context, out);
    out.write("</tr><tr><td>");
    Html.renderVerticalSpacing(out);
    out.write("</td></tr><tr><td colspan='2'>");
    _uploadTypeField.render(context, out);
    out.write("</td></tr>");
  }

  protected void renderSubmitButtons(RequestContext context, HtmlWriter out) throws IOException {
    LocalizedString importLabel =
        new LocalizedMessage("button_import", "com.belbelio.cm.htmlgui.browse.localizer");
    // The import button is drawn before the base class's submit buttons.
    Html.renderButton(
        context, out, _importButton, importLabel.get(context.getPreferredLocales()));
    super.renderSubmitButtons(context, out);
  }

  protected void accept(RequestContext context) throws IOException, PageException {
    UploadedFile uploadedFile = (UploadedFile) _uploadField.getFieldValue();
    // Clears an error left on the field by an earlier submit before the new checks run.
    _uploadField.setLastError(null);
    // A zero-length upload is an error of the page, so nothing is stored; super.accept still runs
    // its own checks.
    if (uploadedFile.getTemporaryFile().length() < 1) {
      addError(new LocalizedMessage(
          "file_is_empty", "com.belbelio.cm.htmlgui.browse.localizer",
          new Object[]{uploadedFile.getFileName()}));
    }
    // The base checks still run after an empty-file error, but its enterSubpage skips the question
    // page while the page has errors.
    super.accept(context);
  }

  protected String getNewObjectName(ViewConfig config) {
    return getUploadedFile().extractName();
  }

  protected InputStream getInputStream(RequestContext context) throws IOException {
    // store closes this stream in a finally block after importContent.
    return new FileInputStream(getUploadedFile().getTemporaryFile());
  }

  protected void deleteTemporaryFile() {
    UploadedFile uploadedFile = getUploadedFile();
    // Guards against an empty file field, since leave calls this on every exit, including cancel.
    if (uploadedFile != null) {
      uploadedFile.getTemporaryFile().delete();
    }
  }

  protected String getCharset() throws UnrecognizedCharsetException {
    // An UnrecognizedCharsetException from the field makes the base accept treat a charset as
    // needed, so the question page asks for one.
    return _uploadField.getCharset();
  }

  protected boolean shouldCreateObject() {
    // A null or unknown field value yields false, so the upload goes into the selected object.
    return CREATE_OBJECT_TYPE.equals(_uploadTypeField.getFieldValue());
  }

  protected String getUploadContentType() {
    // The file's extension serves as the content type; the base accept checks it against the
    // selected objclass or the parent's creatable objclasses.
    return getUploadedFile().extractExtension();
  }

  private UploadedFile getUploadedFile() {
    return (UploadedFile) _uploadField.getFieldValue();
  }

  protected LocalizedString getQuestionPageTitle() {
    return QUESTION_PAGE_TITLE;
  }

  /**
   * The flags come from the base enterSubpage: askForObjClass is true only for a non-empty class
   * list. For example, two candidate classes and a known charset give the objclass subtitle; with
   * neither flag set the result is null.
   */
  protected LocalizedString getQuestionPageSubtitle(boolean askForObjClass,
      boolean askForCharset) {
    if (askForObjClass && askForCharset) {
      return QUESTION_PAGE_SUBTITLE_OBJCLASSANDCHARSET;
    } else if (askForObjClass) {
      return QUESTION_PAGE_SUBTITLE_OBJCLASS;
    } else if (askForCharset) {
      return QUESTION_PAGE_SUBTITLE_CHARSET;
    } else {
      return null;
    }
  }

}
