// Example for the stand-in of the browser editor applet (com.dallator.eop.*): the editor in a
// window, opening the GUI's two custom dialogs as the applet opens its custom actions.
package com.dallator.eop;

import com.dallator.customdialog.insertlink.InsertLinkDialog;
import com.dallator.customdialog.insertsymbol.InsertSymbolDialog;
import com.dallator.eop.japplet.SwingEditorApplet;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Opens a window with the editor stand-in and a button for each custom dialog: the insert-link
 * dialog, whose chosen address the editor inserts as a link, and the insert-symbol dialog, which
 * inserts the chosen symbol itself. Run after the build (needs a display):
 * <pre>java -cp 001_com/target/classes com.dallator.eop.CustomDialogsExample</pre>
 */
public class CustomDialogsExample {

	/**
	 * Opens the window.
	 *
	 * @param args not used
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				open();
			}
		});
	}

	private static void open() {
		JFrame frame = new JFrame("Editor (stand-in)");
		final SwingEditorApplet editor = new SwingEditorApplet();
		final InsertLinkDialog link = new InsertLinkDialog();
		link.putValue("frame", frame);
		link.putValue("apiobject", editor);
		InsertSymbolDialog symbol = new InsertSymbolDialog();
		symbol.putValue("frame", frame);
		symbol.putValue("apiobject", editor);

		JButton linkButton = new JButton("Insert link");
		linkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Hashtable attributes = new Hashtable();
				Hashtable data = new Hashtable();
				data.put("attributes", attributes);
				link.putValue("EOPDATA", data);
				link.actionPerformed(event);
				if (Boolean.FALSE.equals(link.getValue("cancelaction"))) {
					String href = editor.encode((String) attributes.get("href"));
					editor.insertHTMLData("<a href=\"" + href + "\">" + href + "</a>");
				}
			}
		});
		JButton symbolButton = new JButton("Insert symbol");
		symbolButton.addActionListener(symbol);
		JPanel buttons = new JPanel();
		buttons.add(linkButton);
		buttons.add(symbolButton);
		frame.getContentPane().add(buttons, BorderLayout.NORTH);
		frame.getContentPane().add(editor, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
