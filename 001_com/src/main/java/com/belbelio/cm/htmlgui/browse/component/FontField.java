/*
 * A form Field that is itself a submit button. It registers as its own listener, so a press enters
 * the "FontChooser" subpage with the current Font and this field as return listener. When that
 * subpage returns, a non-null Font result replaces the value and a null one keeps it. render draws
 * the button labeled with the font's description and styled in that font. The nested Font carries
 * family and size and extends BasicInputData, so it can travel as subpage input data. The field
 * keeps no error text and always renders as a table cell.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.Html;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.DialogPage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Field} representing a font, chosen via a button opening the font chooser.
 *
 */
public class FontField
				extends SubmitButton
				implements Field, SubmitButtonListener, PageReturnListener {

	private LocalizedString _label;

	private HelpLabel _helpButton;

	private boolean _isMarked = false;

	private boolean inputRequired = false;

	private Font _font;

	/**
	 * Registering itself as listener routes presses to buttonPressed. A Font object is created
	 * even when family and size are both null.
	 */
	public FontField(String name, LocalizedString label, String family, String size) {
		super(name);
		addSubmitButtonListener(this);
		_label = label;
		_font = new Font(family, size);
		setPrefersDefaultWidth(false);
	}

	public void setLabel(LocalizedString label) {
		_label = label;
	}

	/**
	 * Reports a value even when _font is null.
	 */
	public boolean hasFieldValue() {
		return true;
	}

	public void setFieldValue(Object value) {
		// Null is accepted only when the field is not required. A required field given null fails
		// the instanceof test and throws, so setRequired must come first.
		if (value == null && !inputRequired) {
			_font = null;
		} else {
			if (!(value instanceof Font)) {
				throw new IllegalArgumentException("unsupported value " + value);
			}
			_font = (Font) value;
		}
	}

	public void setMarked(boolean marked) {
		_isMarked = marked;
	}

	public void setRequired(boolean required) {
		inputRequired = required;
	}

	/**
	 * Errors are ignored, and getLastError always returns null.
	 */
	public void setLastError(LocalizedString lastError) {
	}

	/**
	 * Each call replaces the help label. Before any call, getHelpButton returns null.
	 */
	public void setHelpText(LocalizedString helpText) {
		_helpButton = new HelpLabel(helpText);
	}

	public HelpLabel getHelpButton() {
		return _helpButton;
	}

	public Object getFieldValue() {
		return _font;
	}

	public void buttonPressed(SubmitButtonEvent event) throws IOException, PageException {
		RequestContext context = event.getContext();
		// The assert only checks that the button sits on a dialog page when assertions are
		// enabled.
		assert context.getPage() instanceof DialogPage;
		Subpage.enter(context, "FontChooser", _font, this, null, null);
	}

	public void returning(PageReturnEvent event) {
		Font newFont = (Font) event.getResult();
		if (newFont != null) {
			_font = newFont;
		}
	}

	public void render(RequestContext context, HtmlWriter out) throws IOException {
		Html.renderFieldStart(context.getPreferredLocales(), out, this);
		Map params = new HashMap();
		// A null font yields an empty style and an empty button label.
		params.put("style", _font == null ? "" : _font.getStyle());
		Html.renderButton(context, out, this, _font == null ? "" : _font.getLabel(), null, params);
		Html.renderFieldEnd(out, wantsTableCellRendering(), false);
	}

	public boolean wantsTableCellRendering() {
		return true;
	}

	public void setWantsTableCellRendering(boolean asTableCell) {
		// Only true is accepted, matching wantsTableCellRendering; false throws.
		if (!asTableCell) {
			throw new UnsupportedOperationException("Field has to rendered as table cells!");
		}
	}

	public LocalizedString getLabel() {
		return _label;
	}

	public LocalizedString getLastError() {
		return null;
	}

	public boolean isMarked() {
		return _isMarked;
	}

	public static class Font extends GuiSubpage.BasicInputData {

		private String _family;

		private String _size;

		public Font(String family, String size) {
			super(null, Collections.EMPTY_LIST, false, null);
			_family = family;
			_size = size;
		}

		public String getFamily() {
			return _family;
		}

		public String getSize() {
			return _size;
		}

		/**
		 * The label is "Arial (12pt)" for family "Arial" and size "12pt", "12pt" for the size
		 * alone, and "" when both are null.
		 */
		public String getLabel() {
			String result = null;
			if (_family != null) {
				result = _family;
			}
			if (_size != null) {
				result = result == null ? _size : result + " (" + _size + ")";
			}
			return result == null ? "" : result;
		}

		/**
		 * The CSS is built for inline use, e.g. "font-family:Arial;font-size:12pt;", with a part
		 * left out when its value is null.
		 */
		public String getStyle() {
			String result = "";
			if (_family != null) {
				result += "font-family:" + _family + ";";
			}
			if (_size != null) {
				result += "font-size:" + _size + ";";
			}
			return result;
		}

		/**
		 * Null parts print as "null", e.g. "null|12pt".
		 */
		public String toString() {
			return _family + "|" +_size;
		}
	}
}
