/*
 * Subpage for editing the user's bookmark menu. init builds a navigator and a menu bar from the
 * system menu registry. entered turns the "userMenu" preference element into a BookmarkFolderNode
 * tree, selects its root and shows it in a list browser with title and path columns. Each render
 * copies the selected node's label into a title field, and the apply button writes the field back
 * as that node's label. Edits live only in the tree until leave serializes it back into
 * "userMenu".
 */
package com.belbelio.cm.htmlgui.browse.bookmark;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.cm.htmlgui.browse.Navigator;
import com.belbelio.cm.htmlgui.browse.browser.AbstractListView;
import com.belbelio.cm.htmlgui.browse.browser.ColumnSpecification;
import com.belbelio.cm.htmlgui.browse.browser.ListBrowser;
import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.TextField;
import com.belbelio.cm.htmlgui.browse.menu.MenuBar;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.cm.htmlgui.browse.preference.UserPreferences;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import org.w3c.dom.Element;

public class EditBookmarksPage extends GuiSubpage {

  public static final String WINDOW_NAME = "nps_edit_bookmarks_page";

  private final static LocalizedString TITLE = new LocalizedMessage(
      "edit_bookmarks_page_title",
      "com.belbelio.cm.htmlgui.browse.localizer");
  private final static LocalizedString SUBTITLE = new LocalizedMessage(
      "edit_bookmarks_page_subtitle",
      "com.belbelio.cm.htmlgui.browse.localizer");

  /**
   * The menu bar is bound to the navigator, so menu actions apply to the navigator's current
   * selection.
   */
  private MenuBar _menuBar;
  private Navigator _navigator;
  private TextField _bookmarkTitle;
  private SubmitButton _applyButton;

  public EditBookmarksPage(String name) {
    super(name, true, true, CLOSE_BUTTON, null);
    addToOnLoadScript("npsInitMenus(true);");
    setTitle(TITLE);
    setSubtitle(SUBTITLE);
  }

  protected void init() throws ServletException {
    _navigator = new Navigator("navigator", Navigator.Mode.MENU, this);
    add(_navigator);

    try {
      _menuBar = SystemInfo.getInstance().getMenuRegistry().createMenuBar(_navigator);
      add(_menuBar);
    } catch (ParseException e) {
      throw new ServletException(e);
    }
  }


  protected void initForm() throws OifException, PageException {
    super.initForm();
    // The title field starts empty; prepareForRendering fills it from the selected node before
    // each render.
    _bookmarkTitle = new TextField("title", new LocalizedMessage("bookmark_title",
        "com.belbelio.cm.htmlgui.browse.localizer"), "");
    _applyButton = new SubmitButton("ap");
    _applyButton.addSubmitButtonListener(new SubmitButtonListener() {
      public void buttonPressed(SubmitButtonEvent event) throws IOException {
        // The selection is read when the button is pressed, so the new label goes to whichever
        // node is selected at submit time.
        MenuNode mn = (MenuNode) _navigator.getPrimarySelection();
        // If validation fails, the label stays unchanged, but the page is still refreshed so the
        // field can show its validation state.
        if (_bookmarkTitle.validateInput()) {
          LocalizedText l = new LocalizedText((String) _bookmarkTitle.getFieldValue());
          mn.setLabel(l);
          // Resetting the active browser makes the list show the changed label; without it the
          // list could keep the old text.
          _navigator.getActiveBrowser().reset();
        }
        refresh(event.getContext());
      }
    });
    // addOrReplace means that running initForm again swaps in the new field and button rather than
    // adding duplicates.
    getForm().addOrReplace(_applyButton);
    getForm().addOrReplace(_bookmarkTitle);
  }

  protected void entered(RequestContext context, BasicInputData data)
      throws IOException, PageException {
    super.entered(context, data);
    try {
      // Initialization runs against a throwaway placeholder folder; only after it finishes is the
      // tree replaced by the parsed user menu.
      _navigator.setTree(new BookmarkFolderNode(null, new LocalizedText("dummy")));
      _navigator.initialize(context);
      // The "userMenu" preference must hold an Element; its XML is parsed into a fresh tree on
      // every entry, dropping any unsaved tree from an earlier visit.
      _navigator.setTree(BookmarkFolderNode.parseFolder(
          (Element) SessionData.getInstance().getPreferences().get("userMenu")));
      // Selecting the root gives prepareForRendering and the apply button a MenuNode to work on
      // from the first render.
      _navigator.setPrimarySelection(this, _navigator.getTree(), true);

      _navigator.activateBrowser("lb");
      ListBrowser lb = (ListBrowser) _navigator.getActiveBrowser();
      // Every node gets the same two clipped columns, title and path, whatever its type.
      lb.setFieldDeterminer(new AbstractListView.FieldDeterminer() {
        public List determineFields(Node node) {
          return Arrays.asList(new ColumnSpecification[] {
            ColumnSpecification.TITLE_CLIPPED,
            ColumnSpecification.PATH_CLIPPED
          });
        }
      });
    } catch (ParseException e) {
      // Only the parse message is kept; the original exception is not attached as the cause.
      throw new IOException(e.getMessage());
    }

    setLayout(new BookmarksLayout(_navigator));
  }

  protected MenuBar getMenuBar() {
    return _menuBar;
  }

  protected List filterAffectedNodes(List affectedNodes) {
    return affectedNodes;
  }

  protected void prepareForRendering(RequestContext context) throws IOException, PageException {
    super.prepareForRendering(context);
    _navigator.prepareForRendering(context);
    // The field is refilled from the selection on every render, so text typed but not applied is
    // replaced by the stored label, chosen for the request's preferred locales.
    MenuNode mn = (MenuNode) _navigator.getPrimarySelection();
    _bookmarkTitle.setFieldValue(
        mn.getLabel(true, ViewConfig.getCurrentViewConfig()).get(context.getPreferredLocales()));
  }

  protected void renderPanel(RequestContext context, HtmlWriter out)
      throws IOException, PageException {
    super.renderPanel(context, out);

    Html.renderVerticalSpacing(out);
    _bookmarkTitle.render(context, out);
    Html.renderButton(
        context,
        out,
        _applyButton,
        new LocalizedMessage(
            "bookmark_title_apply",
            "com.belbelio.cm.htmlgui.browse.localizer").get(context.getPreferredLocales()));
  }

  /**
   * The navigator, not the form fields, forms the body of the page.
   */
  protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
    _navigator.render(context, out, false);
  }

  protected void leave(RequestContext context, Object returnValue, boolean asFailure)
      throws IOException, PageException {
    // Writing the tree back before the superclass leaves means edits are stored whether the page
    // is left normally or as a failure.
    UserPreferences preferences = SessionData.getInstance().getPreferences();
    fixPreferences(preferences, (BookmarkFolderNode) _navigator.getTree());
    super.leave(context, returnValue, asFailure);
  }

  /**
   * Serializes the tree and stores the result as the new "userMenu" element. The temporary parent
   * is created in the same document as the old element, so the new element belongs to that
   * document; the first element child that buildXml writes under it becomes the stored menu.
   */
  static void fixPreferences(UserPreferences pref, BookmarkFolderNode tree) {
    Element menuElement = ((Element) pref.get("userMenu"));
    Element parent = menuElement.getOwnerDocument().createElement("tmpParent");
    tree.buildXml(parent);
    menuElement = XmlUtil.getFirstElementChild(parent);
    pref.set("userMenu", menuElement);
  }
}
