// Stand-in for outside code that cannot be had here: the browser editor applet that hosts the
// GUI's custom dialogs. It holds only what the dialogs call.
package com.dallator.eop.japplet;

/**
 * The editor that runs a custom dialog; the dialog gets it as its "apiobject" value.
 */
public class SwingEditorApplet {

	/**
	 * Inserts HTML at the caret of the editor. This stand-in has no editor to insert into.
	 *
	 * @param html the HTML to insert
	 * @throws UnsupportedOperationException always
	 */
	public void insertHTMLData(String html) {
		throw new UnsupportedOperationException("no editor in this stand-in");
	}

	/**
	 * Encodes text for insertion as HTML: markup characters and every character outside ASCII
	 * become character references.
	 *
	 * @param text the text
	 * @return the HTML that shows the text
	 */
	public String encode(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				result.append("&amp;");
			} else if (c == '<') {
				result.append("&lt;");
			} else if (c == '>') {
				result.append("&gt;");
			} else if (c == '"') {
				result.append("&quot;");
			} else if (c > 127) {
				result.append("&#").append((int) c).append(';');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
