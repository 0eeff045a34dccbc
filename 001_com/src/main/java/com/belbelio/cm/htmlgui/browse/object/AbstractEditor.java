/*
 * Base class for editors that handles the shared lifecycle of a loaded StreamingServlet.Data. init
 * clears any previous data, runs the initEditor hook and then registers with the page form. load
 * stores the data and then runs afterLoad, and exit runs beforeExit and then drops the data. The
 * remaining methods return neutral defaults that subclasses override as needed.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for Editor helping with the implementation.
 * This class should be used to implement Editor.
 * 
 */
public abstract class AbstractEditor implements Editor {
  /**
   * One logger is shared by this class and all of its subclasses.
   */
  protected static final Log _log = LogFactory.getLog(AbstractEditor.class);

  /**
   * Set by load and cleared by both init and exit, so it is null whenever no data is loaded.
   */
  private StreamingServlet.Data _data;

  /**
   * {@inheritDoc}
   * This implementation returns the id of the data given to <code>load</code>,
   * or <code>null</code> if no data is loaded.
   */
  public final String getStreamingId() {
    return getData() != null ? getData().getId() : null;
  }

  StreamingServlet.Data getData() {
    return _data;
  }

  public boolean hasOwnFormHandling() {
    return false;
  }

  public EditorLayout getPageLayout() {
    return new EditorLayout(this, getNeedsRenderingAtBodyLevel());
  }

  public boolean getNeedsRenderingAtBodyLevel() {
    return false;
  }

  /**
   * The order matters: data is reset first, then initEditor runs, and addToForm is called only
   * when the page actually has a form.
   */
  public final void init(ButtonPage page, CMEditFieldSpec editFieldSpec) {
    _data = null;

    initEditor(page, editFieldSpec);

    Form form = page.getForm();
    if (form != null) {
      addToForm(form);
    }
  }

  public void addToForm(Form form) {
  }

  void initEditor(ButtonPage page, CMEditFieldSpec editFieldSpec) {
  }

  public void prepareForRendering(RequestContext context) throws PageException {
    // empty
  }

  public final boolean load(StreamingServlet.Data data) throws IOException, OifException {
    // The data is stored before afterLoad runs so that the hook can read it through getData; the
    // hook's result becomes the result of load.
    _data = data;
    return afterLoad();
  }

  boolean afterLoad() throws IOException, OifException {
    return true;
  }

  final boolean loadData(StreamingServlet.Data data) throws IOException, OifException {
    return true;
  }

  final boolean saveData() throws IOException, OifException {
    return true;
  }

  public final void exit(HttpSession session) {
    // The hook runs before the data is cleared, so overrides can still use getData.
    beforeExit();
    _data = null;
  }

  void beforeExit() {}

  public String getInitScript() {
    return null;
  }

  public String getSaveFunction() {
    return null;
  }

  public String getCancelFunction() {
    return null;
  }

  String getLocalText(RequestContext context, String name) {
    return BrowseUtil.getLocalText(context, "com.belbelio.cm.htmlgui.browse.localizer", name);
  }

  @SuppressWarnings("unchecked")
  private String getJreConfigValue(String key) {
    // Reads the jreSpecification config map from the system preferences; a key that is not present
    // yields null.
    Map<String, String> jreConfig =
        (Map<String, String>) SystemInfo.getInstance().getSystemPreferences()
            .getConfig("jreSpecification");
    return jreConfig.get(key);
  }

  String getJreClsId() {
    return getJreConfigValue("clsId");
  }

  String getJreCodebase() {
    return getJreConfigValue("codebase");
  }

  public boolean submitOnSave() {
    return true;
  }

  public String getVisiblePath() {
    // This returns null when nothing is loaded, like getStreamingId.
    return getData() != null ? getData().getPath() : null;
  }
}
