// Stand-in for outside code that cannot be had here: the browser editor applet that hosts the
// GUI's custom dialogs. It holds only what the dialogs call, in a plain window: a text area that
// shows the HTML of the document, into which insertHTMLData inserts.
package com.dallator.eop.japplet;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The editor that runs a custom dialog; the dialog gets it as its "apiobject" value. The
 * document is shown as its HTML text.
 */
public class SwingEditorApplet extends JPanel {

	private final JTextArea _html = new JTextArea(10, 40);

	/**
	 * Creates an editor with an empty document.
	 */
	public SwingEditorApplet() {
		super(new BorderLayout());
		_html.setLineWrap(true);
		add(new JScrollPane(_html), BorderLayout.CENTER);
	}

	/**
	 * Inserts HTML at the caret of the editor, in place of the selected text.
	 *
	 * @param html the HTML to insert
	 */
	public void insertHTMLData(String html) {
		_html.replaceSelection(html);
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
