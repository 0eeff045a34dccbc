package com.belbelio.cm.htmlgui.browse.component.select;

import com.belbelio.cm.htmlgui.browse.BrowseManager;
import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Layout;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.menu.MenuProvidingPage;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.node.NodeSet;
import com.belbelio.cm.htmlgui.browse.nodefilter.NodeFilter;
import com.belbelio.cm.htmlgui.browse.preview.PreviewBrowser;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.Control;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xml.ParseException;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Base class for dialogs to select only one object.
 */
public abstract class SelectPage extends Subpage implements MenuProvidingPage{
  // Components
  private Navigator _navigator;
  private MenuBar _menubar;
  private NodeFilter _filter;
  private Form _form;
  private SubmitButton _okButton;
  private SubmitButton _cancelButton;
  // Runtime attributes
  private boolean _showError;
  private LocalizedString _selectMessage;
  private SelectLayout _layout = null;

  /** Stores data to initialize this page. */
  public static class Data {
    private LocalizedString _message;
    private NodeFilter _filter;
    private String _browser;

    public Data(LocalizedString message, NodeFilter filter, String browser) {
      assert message != null;
      assert filter != null;
      _message = message;
      _filter = filter;
      _browser = browser;
    }

    public LocalizedString getMessage() {
      return _message;
    }

    public NodeFilter getFilter() {
      return _filter;
    }

    public String getBrowser() {
      return _browser;
    }
  };

  /**
   * The name is passed to Subpage unchanged; the components are only created in init().
   */
  public SelectPage(String name) {
    super(name);
  }

  /**
   * Null until prepareEntered() has run for the first time.
   */
  public final LocalizedString getSelectMessage() {
    return _selectMessage;
  }

  public final BrowseManager getBrowseManager() {
    return _navigator;
  }

  public final Form getForm() {
    return _form;
  }

  /**
   * Requires init() to have run, otherwise _okButton is still null.
   */
  public final void setShowOk(boolean showOk) {
    _okButton.setEnabled(showOk);
  }

  /**
   * With an error, the select message is shown as an alert instead of being appended to the title.
   */
  public final void setShowError(boolean showError) {
    _showError = showError;
  }

  protected NodeFilter getNodeFilter() {
    return _filter;
  }

  /**
   * Creates the navigator first because the menu bar and the layout are both built on it. The OK
   * and Cancel buttons only forward to the abstract handlers.
   */
  protected void init() throws ServletException {
    _navigator = new Navigator("navigator", Navigator.Mode.SELECT, this);
    add(_navigator);

    try {
      _menubar = SystemInfo.getInstance().getMenuRegistry()
          .createMenuBar(_navigator);
    } catch (ParseException e) {
      throw new ServletException(e);
    }
    add(_menubar);
    _layout = new SelectLayout(_navigator);

    _form = new Form("userInput");
    _form.setSequenceRestriction(Control.PAGE);
    add(_form);

    _okButton = new SubmitButton("okButton");
    _okButton.addSubmitButtonListener(new SubmitButtonListener() {
        public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
          okButtonPressed(event);
        }
    });
    _form.add(_okButton);

    _cancelButton = new SubmitButton("cancelButton");
    _cancelButton.addSubmitButtonListener(new SubmitButtonListener() {
        public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
          cancelButtonPressed(event);
        }
    });
    _form.add(_cancelButton);
  }

  protected abstract void okButtonPressed(SubmitButtonEvent event)
      throws IOException, PageException;

  protected abstract void cancelButtonPressed(SubmitButtonEvent event)
      throws IOException, PageException;

  /**
   * Called from prepareEntered() after the filter has been stored, so implementations can already
   * use getNodeFilter().
   */
  protected abstract Node createTreeRoot(NodeSet nodeSet) throws OifException, IOException;

  /**
   * Prepares this page to be entered. Browser information is preferably taken from the given
   * parameter; if it is null, the users preferences are examined. Uses {@link #createTreeRoot} for
   * keeping the tree root matching the current browser.
   *
   * @param ctx
   *          The request context
   * @param obj
   *          A {@link Data} wrapped into an {@link Object}.
   * @throws IOException
   * @throws PageException
   */
  protected final void prepareEntered(RequestContext ctx, Object obj)
      throws IOException, PageException {
    try {
      // obj must be a Data instance; anything else fails here with a ClassCastException.
      Data data = (Data)obj;
      String browser = data.getBrowser();
      // A null browser falls back to the "browserName" user preference, which may itself be null.
      if (browser == null) {
        browser = (String)SessionData.getInstance().getPreferences().get("browserName");
      }
      _selectMessage = data.getMessage();
      _filter = data.getFilter();
      assert _filter != null;
      // The tree root is rebuilt on every entry, before the navigator is initialized, so the
      // navigator never initializes against the previous root.
      _navigator.setTree(createTreeRoot(_navigator.getNodeSet()));
      _navigator.initialize(ctx);
      // The subclass hook runs before the filter is installed and the browser is activated. The
      // navigator is already initialized at this point.
      enteredSelectPage(ctx, data);
      _navigator.setNodeFilter(_filter);
      _navigator.activateBrowser(browser);
    } catch (OifException e) {
      throw BrowseUtil.createPageException(ctx, e);
    }
  }

  /**
   * Called when this page is entered. The
   * layouts button area is automatically initialized with _form, okButton, and cancelButton, so
   * don't initialize the button area here.
   *
   * @param ctx
   *          The request context
   * @param data
   *          The Data object to initialize the page.
   * @throws IOException
   * @throws PageException
   */
  protected abstract void enteredSelectPage(RequestContext ctx, Data data)
      throws IOException, PageException;

  /**
   * The navigator is prepared first so the primary selection below reflects this request. OK is
   * enabled only while the filter accepts that selection, and a null selection is passed to the
   * filter as is.
   */
  protected void prepareForRendering(RequestContext ctx) throws IOException, PageException {
    _navigator.prepareForRendering(ctx);

    Node selection = _navigator.getPrimarySelection();
    setShowOk(getNodeFilter().isAcceptable(selection, _navigator.getViewConfig()));
    // The button area is set again on every render, which is why subclasses must not set it in
    // enteredSelectPage().
    _layout.setButtonArea(_form, _okButton, _cancelButton);
  }

  protected final void render(RequestContext ctx, HtmlWriter writer) throws IOException {
    List locales = ctx.getPreferredLocales();

    StringBuffer pageTitle = new StringBuffer();
    pageTitle.append(getPageTitle().get(locales));
    if (!_showError) {
      pageTitle.append(" - ");
      pageTitle.append(_selectMessage.get(locales));
    }

    Layout.renderBegin(ctx, writer, _layout, new LocalizedText(pageTitle.toString()),
        0, null, getOnLoadScript(), _menubar, null);

    _navigator.render(ctx, writer);

    // The message is passed through StringUtils.escape because it is written inside a
    // double-quoted JavaScript literal.
    if (_showError) {
      Html.renderScript(writer, false, null);
      writer.write("alert(\"");
      writer.write(StringUtils.escape(_selectMessage.get(locales)));
      writer.write("\");");
      writer.write("</script>");
    }

    Layout.renderEnd(ctx, writer, _layout, 0, null);
  }

  public void renderMenu(RequestContext ctx, HtmlWriter writer) throws IOException {
    _layout.renderMenuToolbarPath(ctx, writer, _menubar);
    _layout.renderTitleUpdateScript(ctx, writer, _navigator.buildWindowTitle(ctx));
  }

  /**
   * @return the default page title for this page like "Link Destination"
   */
  protected abstract LocalizedString getPageTitle();

  /**
   * The menu bar script always comes first. Preview polling is appended only while a
   * PreviewBrowser is active.
   */
  protected String getOnLoadScript() {
    StringBuffer onLoadScript = new StringBuffer();
    onLoadScript.append(_menubar.getOnLoadScript());

    if (_navigator.getActiveBrowser() instanceof PreviewBrowser) {
      onLoadScript.append(PreviewBrowser.getPreviewPollingScript(getFullName()));
    }
    return onLoadScript.toString();
  }

  /**
   * Null is never a root. Otherwise a node is a root exactly when it has no parent.
   */
  protected boolean isRootNode(Node node){
    return (node == null)? false: (node.getParent() == null);
  }

  /**
   * Retrieve a string from the common GUI localization file shared by server and client.
   * @param ctx the request's context.
   * @param key the localization key of the string to retrieve.
   * @return the localized string from the localization file.
   */
  protected String getCommonLocalText(RequestContext ctx, String key) {
    return BrowseUtil.getLocalText(ctx, "com.belbelio.cm.htmlgui.browse.localizer", key);
  }
  
  /**
   * Retrieve a string from the browse localization file.
   * @param ctx the request's context.
   * @param key the localization key of the string to retrieve.
   * @return the localized string from the localization file.
   */
  protected String getLocalText(RequestContext ctx, String key) {
    return BrowseUtil.getLocalText(ctx, "com.belbelio.cm.htmlgui.browse.localizer", key);
  }
}
