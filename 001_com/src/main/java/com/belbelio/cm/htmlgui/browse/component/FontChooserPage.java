/*
 * Subpage that lets the user pick a font family and a font size from two vertical button groups.
 * The options come from the system preference lists "fontFamily" and "fontSize". initForm builds
 * both fields, so it must run before entered or renderFields touch them. On entry, the Font passed
 * as input data presets the fields. On OK, updateAndLeave returns a new Font made of the two
 * selected strings to the caller through leave.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.GuiSubpage;
import com.belbelio.cm.htmlgui.browse.NodeIndependentSubpage;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A subpage which allows the select the family and size of a font.
 *
 */
public class FontChooserPage extends NodeIndependentSubpage {

	private static final LocalizedString TITLE =
					new LocalizedMessage("font_title", "com.belbelio.cm.htmlgui.browse.localizer");

	private EnumField familyField;

	private EnumField sizeField;

	public FontChooserPage(String name) {
		// The page offers only OK and Cancel buttons.
		super(name, true, false, OK_BUTTON | CANCEL_BUTTON);
		setTitle(TITLE);
	}

	/**
	 * Both fields are required, so on OK each value is a String taken from the preference lists.
	 */
	protected void updateAndLeave(RequestContext context) throws IOException, PageException {
		FontField.Font font = new FontField.Font(
						(String) familyField.getFieldValue(), (String) sizeField.getFieldValue());
		leave(context, font, true);
	}

	protected void entered(RequestContext context, GuiSubpage.BasicInputData data)
					throws IOException, PageException {
		super.entered(context, data);
		// The input data must be a FontField.Font or null; any other type throws
		// ClassCastException here.
		FontField.Font font = (FontField.Font) data;
		initializeFields(context, font);
	}

	protected void initForm() throws OifException, PageException {
		super.initForm();

		// The preference value must be a List of Strings; otherwise the casts here or in the loop
		// fail.
		List fontFamilies = getFontFamilies();
		List items = new ArrayList(fontFamilies.size());
		Iterator i = fontFamilies.iterator();
		while (i.hasNext()) {
			String fontFamily = (String) i.next();
			// Each option is drawn in its own font, e.g. "Arial" becomes <span
			// style='font-family:Arial'>Arial</span>.
			LocalizedText label = new LocalizedText("<span style='font-family:" + fontFamily + "'>"
							+ fontFamily + "</span>", true);
			items.add(new StringSelectionItem(fontFamily, label, null));
		}
		familyField = new EnumField(
						"family",
						new LocalizedMessage("font_family", "com.belbelio.cm.htmlgui.browse.localizer", null),
						items);
		familyField.setType(AbstractSelectionField.BUTTONS_VERTICAL);
		familyField.setRequired(true);

		// Cell rendering is needed because renderFields puts both fields side by side inside a
		// single <tr>.
		familyField.setWantsTableCellRendering(true);
		List fontSizes = getFontSizes();
		items = new ArrayList(fontSizes.size());
		i = fontSizes.iterator();
		while (i.hasNext()) {
			String fontSize = (String) i.next();
			LocalizedText label = new LocalizedText("<span style='font-size:" + fontSize + "'>"
							+ fontSize + "</span>", true);
			items.add(new StringSelectionItem(fontSize, label, null));
		}
		sizeField = new EnumField(
						"size",
						new LocalizedMessage("font_size", "com.belbelio.cm.htmlgui.browse.localizer", null),
						items);
		sizeField.setType(AbstractSelectionField.BUTTONS_VERTICAL);
		sizeField.setRequired(true);

		sizeField.setWantsTableCellRendering(true);
		getForm().add(familyField);
		getForm().add(sizeField);
	}

	public void renderFields(RequestContext context, HtmlWriter out) throws IOException {
		out.write("<tr>");
		familyField.render(context, out);
		sizeField.render(context, out);
		out.write("</tr>");
	}

	private void initializeFields(RequestContext context, FontField.Font font) {
		// A null font passes null to both fields, leaving them without a preset selection.
		familyField.setFieldValue(font == null ? null : font.getFamily());
		sizeField.setFieldValue(font == null ? null : font.getSize());
	}

	private List getFontFamilies() {
		return (List) SystemInfo.getInstance().getSystemPreferences().
				getConfig("fontFamily");
	}

	private List getFontSizes() {
		return (List) SystemInfo.getInstance()
						.getSystemPreferences().getConfig("fontSize");
	}

	protected boolean useTableForFields() {
		return true;
	}
}
