/*
 * Runs a wizard command inside a subpage and shows each step as a dialog. prepareEntered builds a
 * WizardEngine from the Data it is given and runs it with the button name "init". Every run stores
 * a ConversionResult in _result; prepareForRendering turns it into _form, and render lays it out,
 * moving buttons flagged for the button area into the footer. buttonPressed cleans the request
 * parameters, validates input and uploads files for action buttons, and passes the parameters to
 * the engine. For buttons among the result's drawables it also reruns the engine through refresh.
 * The page leaves when a run yields nothing to draw, and leave resets the browse manager.
 */
package com.belbelio.cm.htmlgui.browse.wizard;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.DialogLayout;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.FileField;
import com.belbelio.cm.htmlgui.browse.object.Editor;
import com.belbelio.libs.fileutil.UploadedFile;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.cm.CMWizardCustomCommand;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.RequestParameters;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays the wizard dialog with parameter and error handling.
 */
public class WizardPage extends Subpage
    implements SubmitButtonListener, ButtonPage {

  private static Log _log = LogFactory.getLog(WizardPage.class);

  private static final String FILE_NAME_SUFFIX = ".fileName";
  private static final String TICKET_ID_SUFFIX = ".ticketId";
  private static final String FORM_NAME = "wizardForm";
  private static final String FORM_PREFIX = FORM_NAME + ".";

  public static final List BUTTONS_WITH_KNOWN_LOCALIZER = Arrays.asList(
          new String[] { "ok", "cancel", "next", "back", "execute", "close" });
  /**
   * A valid press on one of these buttons is passed to the engine by its name, and it also makes
   * the editor save its state.
   */
  static final List SUCCESS_BUTTONS = Arrays.asList(
          new String[] { "ok", "next", "execute" });
  /**
   * Pressing one of these skips validation, editor handling and file uploads in buttonPressed; the
   * parameters are still saved, with actionButtonPressed set to false.
   */
  static final List NO_ACTION_BUTTONS = Arrays.asList(
          new String[] { "cancel", "close" });
  /**
   * Copies the known list and removes the success buttons, leaving "cancel", "back", "close" in
   * that order; getButton relies on this order for CANCEL_BUTTON.
   */
  static final List NO_COMMIT_BUTTONS = new ArrayList(BUTTONS_WITH_KNOWN_LOCALIZER);
  static {
    NO_COMMIT_BUTTONS.removeAll(SUCCESS_BUTTONS);
  }

  private final DialogLayout _layout = new DialogLayout(true);
  private WizardEngine _engine;
  private Form _form;
  /**
   * Output of the latest engine run; it is null before prepareEntered and after a run that
   * returned nothing, which makes refresh leave the page.
   */
  private ConversionResult _result;
  private Data _data;


  /**
   * See {@link Subpage#Subpage(String)}.
   */
  public WizardPage(String name) {
    super(name);
  }


  protected void prepareEntered(RequestContext context, Object dataObject)
      throws IOException, PageException {
    // dataObject must be a Data; any other type fails with a ClassCastException here.
    _data = (Data)dataObject;
    _engine = new WizardEngine(_data.getCommand(), _data.getObjectIds(),
        _data.getParams(), this);
    refresh(context, "init");
  }


  protected void leave(RequestContext context, Object result,
      boolean reloadParentFrame) throws IOException, PageException {
    // Resets the manager before the superclass leaves, so this happens whichever path (refresh or
    // a caller) triggers the exit.
    _data.getManager().reset();
    super.leave(context, result, reloadParentFrame);
  }


  protected void prepareForRendering(RequestContext context)
      throws IOException, PageException {
    // The form is rebuilt from the current _result on every render, so getForm and getButton only
    // see buttons of the latest step.
    _form = _engine.createForm(this, FORM_NAME, _result);
    addOrReplace(_form);

    super.prepareForRendering(context);

    Editor editor = _result.getEditor();
    if (editor != null) {
      editor.prepareForRendering(context);
    }
  }


  protected void render(RequestContext context, HtmlWriter out)
      throws IOException, PageException {
    LocalizedString title = new LocalizedText(_result.getTitle());
    Editor e = _result.getEditor();
    // An editor in the result supplies its own page layout and init script; otherwise the shared
    // dialog layout is used with no script.
    Layout layout = e == null ? (Layout)_layout : e.getPageLayout();
    Layout.renderBegin(context, out, layout, title, 0, null,
        (e == null) ? null : e.getInitScript(), null, _form);
    List affectedNodes = _result.getAffectedNodes(_data.getManager());
    _log.debug("affected nodes: " + affectedNodes);
    if (!affectedNodes.isEmpty()) {
      out.write("<tr><td class='dialogpath'>");
      Layout.renderAffectedNodes(context, out, affectedNodes);
      out.write("</td></tr>");
    }
    String subtitle = _result.getSubtitle();
    if (subtitle != null && subtitle.length() > 0) {
      out.write("<tr><td class='dialog-subtitle'>");
      // The line break is added only when no affected-nodes row was written just above the
      // subtitle.
      if (affectedNodes.isEmpty()) {
        out.write("<br/>");
      }
      out.write(new LocalizedText(_result.getSubtitle(), true),
          context.getPreferredLocales());
      out.write("</td></tr>");
    }

    out.write("<tr class='main'><td class='main dialog'>");
    out.write("\n<!-- wizard output begin -->\n");
    // Drawables render in their original order, except two kinds: buttons the result places in the
    // button area are held back for the footer, after online help; editors render through their
    // page layout as a field.
    List buttonAreaWidgets = new LinkedList();
    Iterator i = _result.getDrawables().iterator();
    while (i.hasNext()) {
      Drawable drawable = (Drawable)i.next();
      if (drawable instanceof SubmitButton) {
        SubmitButton button = (SubmitButton)drawable;
        if (_result.isInButtonArea(button)) {
          buttonAreaWidgets.add(button);
          continue;
        }
      } else if (drawable instanceof Editor) {
        ((Editor)drawable).getPageLayout().renderAsField(context, out);
        continue;
      }
      drawable.render(context, out);
    }
    out.write("\n<!-- wizard output end -->\n");
    out.write("</td></tr>\n");

    layout.renderFooterRowBegin(out);
    layout.renderOnlineHelp(context, out);
    i = buttonAreaWidgets.iterator();
    while (i.hasNext()) {
      Drawable drawable = (Drawable)i.next();
      drawable.render(context, out);
    }
    layout.renderFooterRowEnd(out);

    Layout.renderEnd(context, out, layout, 0, null, _form);
  }


  public void buttonPressed(SubmitButtonEvent event)
      throws IOException, PageException {
    RequestContext context = event.getContext();
    // True only when the pressed button belongs to the current result's drawables; for other
    // buttons the parameters are saved but the engine is not rerun.
    boolean isMainButton = _result.getDrawables().contains(event.getSource());
    boolean isValidInput = true;
    RequestParameters parameters = context.getParameters();
    // Must run before validation and saving: afterwards no "wizardForm."-prefixed names remain,
    // except those renamed to their external names.
    removeInternalParameters(parameters);
    boolean actionButtonPressed = !NO_ACTION_BUTTONS.
                                        contains(event.getButtonName());
    if (actionButtonPressed) {
      HttpServletRequest request = context.getRequest();
      isValidInput = _form.validateInput();
      _log.debug("form is valid: " + isValidInput);
      Editor editor = _result.getEditor();
      if (editor != null) {
        // Only a valid press of a main button outside SUCCESS_BUTTONS skips saving. For example,
        // "back" with valid input gives save = false, while "next", invalid input, or a non-main
        // button gives true.
        boolean save = !isValidInput || !isMainButton ||
            SUCCESS_BUTTONS.contains(event.getButtonName());
        try {
          _engine.handleEditor(editor, request.getSession(), save);
        } catch (OifException e) {
          throw BrowseUtil.createPageException(context, e);
        }
      }
      if (isValidInput) {
        XMLAPIClient client = SessionData.getInstance().getUserInfo().getClient();
        Iterator i = _result.getFields().iterator();
        while (i.hasNext()) {
          Field field = (Field)i.next();
          // Upload fields push their file through the manager. A plain file field with a value is
          // uploaded as a ticket, and two parameters are added, for example "photo.ticketId" and
          // "photo.fileName".
          if (field instanceof FileUploadField) {
            try {
              ((FileUploadField)field).upload(_data.getManager());
            } catch (OifException e) {
              throw BrowseUtil.createPageException(context, e);
            }
          } else if (field instanceof FileField) {
            UploadedFile file = (UploadedFile)
                ((FileField)field).getFieldValue();
            if (file != null) {
              parameters.set(field.getName() + TICKET_ID_SUFFIX,
                  client.uploadTicket(file.getTemporaryFile(), null));
              parameters.set(field.getName() + FILE_NAME_SUFFIX,
                  file.getFileName());
            }
          }
        }
      }
    }
    // Runs for every button, including cancel and close, so the engine always receives the cleaned
    // parameters and learns whether an action button was pressed.
    _engine.saveParameters(parameters, actionButtonPressed);
    _log.debug("pressed button is main button: " + isMainButton);
    if (isMainButton) {
      // With invalid input the engine is rerun with a null button name, so the pressed button's
      // name is not passed on.
      String buttonName = isValidInput ? event.getButtonName() : null;

      _log.debug("refresh with button name '" + buttonName + "'");
      refresh(context, buttonName);
    }
  }

  void refresh(RequestContext context, String buttonName)
      throws IOException, PageException {
    _result = _engine.run(context, _data.getManager(), buttonName);
    // The page leaves, reloading the parent frame, when the data asks to ignore output, the engine
    // returned null, or the result has nothing to draw. Otherwise it refreshes, unless the request
    // was already redirected away.
    if (_data.ignoreOutput() || _result == null || !_result.containsDrawables()) {
      leave(context, null, true);
    } else if (!context.isRedirectedAway()) {
      super.refresh(context);
    }
  }

  /**
   * Drops "action" and every "wizardForm."-prefixed parameter, except those whose suffix is listed
   * in the result's external params, which are renamed. For example, "wizardForm.title" with
   * "title" external becomes "title"; "wizardForm.x" not listed is removed. Renames and removals
   * are collected first and applied after the loop, so the name iterator is not modified while it
   * is being walked. Unprefixed parameters stay.
   */
  private void removeInternalParameters(RequestParameters params) {
    List externalParams = _result.getExternalParams();
    params.remove("action");
    Iterator i = params.getParameterNames();
    HashSet paramsToRemove = new HashSet();
    HashMap paramsToChange = new HashMap();

    while (i.hasNext()) {
      String name = (String)i.next();
      if (name.startsWith(FORM_PREFIX)) {
        String realName = name.substring(FORM_PREFIX.length());
        if ((externalParams != null) && externalParams.contains(realName)) {
          paramsToChange.put(name, realName);
        } else {
          paramsToRemove.add(name);
        }
      }
    }
    i = paramsToChange.keySet().iterator();
    while (i.hasNext()) {
      String name = (String)i.next();
      params.set((String)paramsToChange.get(name), params.get(name));
      params.remove(name);
    }
    i = paramsToRemove.iterator();
    while (i.hasNext()) {
      params.remove((String)i.next());
    }
  }

  /**
   * @see ButtonPage#getForm()
   */
  public Form getForm() {
    return _form;
  }

  /**
   * @see ButtonPage#getButton(int)
   */
  public SubmitButton getButton(int button) {
    // CLOSE_BUTTON gives "close". CANCEL_BUTTON gives the first of "cancel", "back", "close"
    // present in the form. OK_BUTTON gives the first of "ok", "next", "execute". Any other code
    // gives null.
    SubmitButton result = null;
    switch (button) {
      case CLOSE_BUTTON:
        result = (SubmitButton)_form.get("close");
        break;
      case CANCEL_BUTTON:
        for (Iterator i = NO_COMMIT_BUTTONS.iterator(); result == null && i.hasNext();) {
          String name = (String)i.next();
          result = (SubmitButton)_form.get(name);
        }
        break;
      case OK_BUTTON:
        Iterator i = SUCCESS_BUTTONS.iterator();
        for (; result == null && i.hasNext();) {
          result = (SubmitButton)_form.get((String)i.next());
        }
        break;
      default:
        result = null;
    }
    return result;
  }


  /**
   * Carries the inputs for prepareEntered. Command, object ids and params go to the engine, and
   * the manager is used for runs, uploads and affected nodes. If ignoreOutput is true, refresh
   * leaves after the first run whatever the result.
   */
  public static class Data {

    private BrowseManager _manager;
    private CMWizardCustomCommand _command;
    private List _objectIds;
    private Map _params;
    private boolean _ignoreOutput;

    public Data(BrowseManager manager, CMWizardCustomCommand command,
        List objectIds, Map params, boolean ignoreOutput) {
      _manager = manager;
      _command = command;
      _objectIds = objectIds;
      _params = params;
      _ignoreOutput = ignoreOutput;
    }

    public Map getParams() {
      return _params;
    }

    public BrowseManager getManager() {
      return _manager;
    }

    public CMWizardCustomCommand getCommand() {
      return _command;
    }

    public List getObjectIds() {
      return _objectIds;
    }

    public boolean ignoreOutput() {
      return _ignoreOutput;
    }

  }

}
