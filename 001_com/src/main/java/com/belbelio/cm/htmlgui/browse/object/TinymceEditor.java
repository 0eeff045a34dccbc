/*
 * Supplies a text-area editor that hands its content to the TinyMCE client editor and converts
 * stored content to a display form and back through ClientEditorConverter. initEditor caches the
 * editor resource prefix that both conversions use, so it must run before either conversion. The
 * inner Layout appends the TinyMCE scripts after its parent layout's scripts.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.cm.htmlgui.ClientEditorConverter;
import com.belbelio.cm.htmlgui.browse.ButtonPage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.htmlparser.ParseException;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.CMEditFieldSpec;
import com.belbelio.libs.page.HtmlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

/**
 * Editor, based on the tinymce client editor.
 */
public class TinymceEditor extends TextAreaEditor {
	static final String ID = "tinymce";

	private static final LocalizedString TITLE = new LocalizedMessage(
		"tinymce_title", "com.belbelio.cm.htmlgui.browse.localizer");

	/** cached prefix pointing to the resource handler that delivers resource
	    files for editors (especially for the client editor). */
	private String _previewPrefix;


	protected void initEditor(ButtonPage buttonPage, CMEditFieldSpec spec) {
		super.initEditor(buttonPage, spec);
		// Both conversion methods read this prefix, so it stays null until this method has run.
		_previewPrefix = ExportBlobber.getEditorResourceUrl("");
	}

	/**
	 * Get this editor's title.
	 */
	public LocalizedString getTitle() {
		return TITLE;
	}

	protected String textAreaCssClass() {
		return "mceEditor";
	}

	protected String textAreaStyle() {
		return "width: 745px; height: 455px;";
	}

	/**
	 * Create a layout for this editor.
	 */
	public EditorLayout getPageLayout() {
		return new Layout(this);
	}

	/**
	 * Get this editor's identifier.
	 */
	public String getId() {
		return ID;
	}

	protected String computeDisplayValue(Reader in, String basePath)
		throws ParseException, IOException
	{
		// Keeps only the directory part, including its trailing slash: "docs/a/page.html" becomes
		// "docs/a/", and a path with no slash becomes "".
		int lastSlash = basePath.lastIndexOf('/');
		if (lastSlash < 0)
			basePath = "";
		else
			basePath = basePath.substring(0, lastSlash + 1);
		return ClientEditorConverter.computeDisplayValue(in, _previewPrefix,
			basePath);
	}

	protected Reader computeRawValue(String content)
		throws ParseException, IOException
	{
		Reader in = new StringReader(content);
		// The finally block closes the input reader even when the conversion throws, and the
		// converted text comes back in a fresh reader.
		try {
			return new StringReader(ClientEditorConverter.computeRawValue(in,
				_previewPrefix));
		} finally {
			in.close();
		}
	}


	/**
	 * Layout for the TinymceEditor.
	 */
	public class Layout extends EditorLayout {
		Layout(Editor editor) {
			super(editor, false);
		}

		/**
		 * Renders the needed script tags to initialize the tinyMCE editor.
		 */
		public void renderTinyEditorJavascript(HtmlWriter out) throws IOException {
			com.belbelio.cm.htmlgui.browse.Layout.renderNpsClientEditorSupportScript(out,
					TinymceEditor.this.getVisiblePath());

			// The config map is keyed by role name, and the current role's entry takes precedence
			// over the "default" entry.
			Map<?, ?> configs =
					SystemInfo.getInstance().getSystemPreferences().getConfig("tinymceConfig", null);
			if (configs != null) {
				String roleName = SessionData.getInstance().getPreferences().getCurrentRole().getName();
				Object config = configs.get(roleName);
				if (config == null)
					config = configs.get("default");
				// If neither the role's entry nor the "default" entry exists, no config script is
				// written.
				if (config != null) {
					// The config value is put into the script as is, through its string form, and
					// is not quoted.
					Html.renderScript(out, "nps.config.tinymce = " + config + ";");
				}
			}

			String basePath = SystemInfo.getInstance().getContextPath() +
					"/tinyMCE";
			// Loads the TinyMCE library before tinymce.js, and after the config script has set
			// nps.config.tinymce.
			Html.renderScriptInclude(out,
					basePath + "/tinymce/js/tinymce/tinymce.min.js");
			renderJavascriptInclude(out, "tinymce.js");
		}

		protected void renderScripts(HtmlWriter out) throws IOException {
			super.renderScripts(out);
			renderTinyEditorJavascript(out);
		}
	}
}
