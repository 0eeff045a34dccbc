package com.belbelio.cm.htmlgui.browse.object;

import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.errors;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.find;
import static com.belbelio.cm.htmlgui.browse.object.ObjectGui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.cm.htmlgui.WebAppHarness;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The body editors (chosen with the editor chooser) with their streams, the dialogs of the HTML
 * editors, and the export of editor resources.
 */
public class EditorsTest {

	private static WebAppHarness _harness;
	private static ObjectGui _root;

	@BeforeClass
	public static void start() throws Exception {
		_harness = new WebAppHarness();
		_root = new ObjectGui(_harness, "root");
		_root.submit(_root.menu("", "New document"), "okButton", new String[] {"name", "page"});
	}

	@AfterClass
	public static void stop() {
		_harness.stop();
	}

	/** Choosing among the editors; the internal and the browser editor of a folder's body. */
	@Test
	public void internalEditor() throws Exception {
		_root._session.getPreferences().set("externalEditors", Collections.EMPTY_MAP);
		String page = _root.menu("page", "Edit body");
		assertEquals("Choose an editor", title(page));
		page = _root.submit(page, "okButton", new String[] {"editors", "external"});
		assertEquals("No external editor is set for the file type html.",
				find(page, "class=\"main dialog\">\\s*([^<]*?)\\s*<").trim());
		page = _root.submit(_root.submit(page, "chooseEditorButton", new String[0]),
				"okButton", new String[] {"editors", "html"});
		assertEquals("HTML editor", title(page));

		page = _root.submit(_root.menu("", "New folder"), "okButton",
				new String[] {"name", "folder"});
		page = _root.submit(_root.menu("folder", "Edit body"), "okButton",
				new String[] {"editors", "internal"});
		assertEquals("Text editor", title(page));
		_root.submit(page, "okButton", new String[] {"textArea", "<p>Index</p>"});
		assertEquals("<p>Index</p>", _root.value("/folder", "blob"));

		page = _root.submit(_root.menu("folder", "Edit body"), "okButton",
				new String[] {"editors", "msie"});
		String editor = _root.get(find(page, "src=\"(/NPS/p/FrameBox_\\w+)\""));
		assertTrue(editor.indexOf("/NPS/p/DialogFrame?init=&inner_page=TableDialog") > 0);
		_root.submit(page, "okButton", new String[] {"htmlContent", "<p>In the browser</p>"});
		assertEquals("<p>In the browser</p>", _root.value("/folder", "blob"));
	}

	/** The HTML editor gets and posts the field through its streaming servlet. */
	@Test
	public void htmlEditorStream() throws Exception {
		String id = _root._manager.fetchObjectHandleByPath("/page", false).getObjectId();
		String page = _root.editAttribute(id, "teaser");
		assertEquals("HTML editor", title(page));
		assertTrue(page.indexOf("eop.setImageBase(\"/NPS/export/mastertemplate/") >= 0);
		String stream = find(page, "setHTMLDataFromURL\\(\"([^\"]*)\"");
		assertEquals("", _root.get(stream));
		assertEquals("<result>OK</result>\n", _root.send("POST", stream,
				new String[] {"HTMLDATA", "<p>New teaser</p>"}, null));
		_root.submit(page, "okButton", new String[0]);
		assertEquals("<p>New teaser</p>", _root.value("/page", "teaser"));
	}

	/**
	 * The dialogs of the HTML editors: a link keeps its anchor, an image becomes relative, a
	 * table is refused with zero rows and, when edited, after a bad border width.
	 */
	@Test
	public void editorDialogs() throws Exception {
		String page = _root.get("/NPS/p/LinkDialog?init=1&href=/news/launch%23top&target=_blank");
		page = _root.submit(page, "okButton", new String[0]);
		assertEquals("top", result(page, "anchor"));
		assertEquals("/news/launch.html", result(page, "href"));

		page = _root.get("/NPS/p/ImageDialog?init=1&urp=true&base=/news/launch.html"
				+ "&src=../images/logo.png");
		assertEquals("../images/logo.png", result(_root.submit(page, "okButton",
				new String[0]), "src"));

		page = _root.get("/NPS/p/TableDialog?init=1&table_action=create");
		page = _root.submit(page, "okButton", new String[] {"table_rows", "0", "table_cols",
				"2"});
		assertEquals("The number must not be smaller than 1. (Rows)\n", errors(page));
		assertEquals("3", result(_root.submit(page, "okButton", new String[] {"table_rows",
				"3"}), "table_rows"));

		// a padding the number field can't hold (a percentage) is left empty
		page = _root.get("/NPS/p/TableDialog?init=1&table_action=edit&table_padding=5%25");
		assertEquals("Table properties", title(page));
		page = _root.get("/NPS/p/TableDialog?init=1&table_action=edit&table_border=2");
		page = _root.submit(page, "okButton", new String[] {"table_border", "-1"});
		assertEquals("Table properties", title(page));
		assertEquals("5", result(_root.submit(page, "okButton", new String[] {"table_border",
				"5"}), "table_border"));
	}

	/** A value of the dialog result, which the page hands to its opener as character codes. */
	private static String result(String page, String key) {
		String[] codes = find(page, "returnValue\\." + key + " = String\\.fromCharCode\\(([^)]*)\\)")
				.split(",");
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < codes.length; i++) {
			value.append((char) Integer.parseInt(codes[i].trim()));
		}
		return value.toString();
	}

	/** The external editor downloads and uploads the body through the streaming servlet. */
	@Test
	public void externalEditorStream() throws Exception {
		_root._session.getPreferences().set("externalEditors",
				Collections.singletonMap("html", "kate"));
		String page = _root.submit(_root.menu("page", "Edit body"), "okButton",
				new String[] {"editors", "external"});
		String stream = find(page, "name=\"downloadUrl\" value=\"([^\"]*)\"");
		assertTrue(stream.indexOf(";jsessionid=") > 0);
		assertEquals("", _root.get(stream));
		_root.send("POST", stream, new String[0], "<h1>Edited outside</h1>");
		_root.submit(page, "okButton", new String[0]);
		assertEquals("<h1>Edited outside</h1>", _root.value("/page", "blob"));
	}
}
