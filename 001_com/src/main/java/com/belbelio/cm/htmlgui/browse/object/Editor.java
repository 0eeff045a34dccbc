/*
 * Base for editors that draw themselves into a page, with a fixed lifecycle: init, then load, then
 * save. The streaming id is taken from the data passed to load and cleared by init and save, so it
 * is set only between a load and the next save or init. Each final step does this bookkeeping
 * before calling the matching abstract hook that subclasses implement. Optional script hooks
 * return null by default, and JRE settings come from the system's "jreSpecification"
 * configuration.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.browse.BrowseUtil;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.StreamingServlet;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Editor implements Drawable {

	protected final static Log _log = LogFactory.getLog(Editor.class);
	private String _streamingId;

	public abstract String getId();

	public final String getStreamingId() {
		return _streamingId;
	}

	public boolean hasOwnFormHandling() {
		return false;
	}

	public abstract LocalizedString getTitle();

	public final EditorLayout getPageLayout() {
		// A new layout object is built on each call, taking the subclass's current answer to
		// getNeedsRenderingAtBodyLevel.
		return new EditorLayout(this, getNeedsRenderingAtBodyLevel());
	}

	protected abstract boolean getNeedsRenderingAtBodyLevel();

	public final void init(ButtonPage page, CMEditFieldSpec spec) {
		// Cleared before initEditor so an id from an earlier load does not carry over into the new
		// initialization.
		_streamingId = null;
		initEditor(page, spec);
	}

	protected abstract void initEditor(ButtonPage page, CMEditFieldSpec spec);

	public void prepareForRendering(RequestContext context) throws PageException {
	}

	public final boolean load(StreamingServlet.Data data) throws IOException,
			OifException {
		// Stored before loadData, so subclasses can read getStreamingId while loading.
		_streamingId = data.getId();
		return loadData(data);
	}

	protected abstract boolean loadData(StreamingServlet.Data data)
			throws IOException, OifException;

	public final boolean save() throws IOException, OifException {
		// Cleared before saveData, so getStreamingId returns null during and after a save.
		_streamingId = null;
		return saveData();
	}

	protected abstract boolean saveData() throws IOException, OifException;

	public abstract void exit(HttpSession session) throws IOException;

	/**
	 * The three script hooks return null here; subclasses override them to supply their scripts.
	 */
	public String getInitScript() {
		return null;
	}

	public String getSaveFunction() {
		return null;
	}

	public String getCancelFunction() {
		return null;
	}

	protected String getLocalText(RequestContext context, String key) {
		return BrowseUtil.getLocalText(context,
				"com.belbelio.cm.htmlgui.browse.localizer", key);
	}

  private String getJreConfigValue(String key) {
    // The "jreSpecification" entry is a map of settings; a key it lacks yields null.
    Map values = (Map) SystemInfo.getInstance().getSystemPreferences()
        .getConfig("jreSpecification");
    return (String) values.get(key);
  }

	protected String getJreClsId() {
		return getJreConfigValue("clsId");
	}

	protected String getJreCodebase() {
		return getJreConfigValue("codebase");
	}

}
