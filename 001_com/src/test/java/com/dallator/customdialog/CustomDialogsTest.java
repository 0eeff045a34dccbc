/*
 * Drives InsertLinkDialog and InsertSymbolDialog end to end. Each step first calls answer, whose
 * helper thread polls for the first showing dialog, then calls actionPerformed, which shows the
 * modal dialog and returns after it closes; meanwhile the helper fills in the dialog through find
 * and presses a button on the event thread. Results are read from the action's values, from a
 * hashtable handed to the action, or from the applet's text area.
 */
package com.dallator.customdialog;

import com.dallator.customdialog.insertlink.InsertLinkDialog;
import com.dallator.customdialog.insertsymbol.InsertSymbolDialog;
import com.dallator.eop.japplet.SwingEditorApplet;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;

import junit.framework.TestCase;

/**
 * The two custom dialogs of the editor applet, run in its stand-in as the applet runs them and
 * answered as a user answers them (needs a display, e.g. Xvfb).
 */
public class CustomDialogsTest extends TestCase {

	/**
	 * Given to each action as its "apiobject"; the symbol test reads the inserted text from its
	 * text area.
	 */
	private final SwingEditorApplet _applet = new SwingEditorApplet();

	/**
	 * Owner frame passed to each action as "frame"; disposed after every test.
	 */
	private final Frame _frame = new Frame("editor");

	protected void tearDown() {
		_frame.dispose();
	}

	/** Waits for the modal dialog, then has the user answer it on the event thread. */
	private static void answer(final Answer answer) {
		new Thread() {
			public void run() {
				try {
					// Polls until a dialog is showing, since the answer is started before the
					// dialog exists.
					while (true) {
						Window[] windows = Window.getWindows();
						for (int i = 0; i < windows.length; i++) {
							if (windows[i] instanceof Dialog && windows[i].isShowing()) {
								final Dialog dialog = (Dialog) windows[i];
								// The answer runs on the event thread while this thread waits for
								// it; the thread then ends after this one dialog.
								EventQueue.invokeAndWait(new Runnable() {
									public void run() {
										answer.answer(dialog);
									}
								});
								return;
							}
						}
						Thread.sleep(50);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

	private interface Answer {
		void answer(Dialog dialog);
	}

	/**
	 * Depth-first search for the first component of the given class; with a label, a Button
	 * matches by its label and any other match by its JButton text, so a label may only be given
	 * with those two types.
	 */
	private static Component find(Container container, Class type, String label) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			if (type.isInstance(c) && (label == null
					|| label.equals(c instanceof Button ? ((Button) c).getLabel() : ((JButton) c).getText()))) {
				return c;
			}
			if (c instanceof Container) {
				Component found = find((Container) c, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when nothing in the tree matches.
		return null;
	}

	public void testInsertLink() {
		InsertLinkDialog action = new InsertLinkDialog();
		// The dialog stores the chosen link's attributes, such as href, in this table, which it
		// reaches through "attributes" in EOPDATA.
		Hashtable attributes = new Hashtable();
		Hashtable data = new Hashtable();
		data.put("attributes", attributes);
		action.putValue("EOPDATA", data);
		action.putValue("frame", _frame);
		action.putValue("apiobject", _applet);
		// Started first because actionPerformed blocks while the modal dialog is open.
		answer(new Answer() {
			public void answer(Dialog dialog) {
				((List) find(dialog, List.class, null)).select(1);
				((Button) find(dialog, Button.class, "Ok")).dispatchEvent(
						new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Ok"));
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "link"));
		// Selecting list index 1 and pressing Ok stored this href and set cancelaction to false.
		assertEquals("http://www.google.com", attributes.get("href"));
		assertEquals(Boolean.FALSE, action.getValue("cancelaction"));

		answer(new Answer() {
			public void answer(Dialog dialog) {
				((Button) find(dialog, Button.class, "Cancel")).dispatchEvent(
						new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Cancel"));
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "link"));
		// Cancel sets cancelaction to true.
		assertEquals(Boolean.TRUE, action.getValue("cancelaction"));

		// Ok without a choice stores no link, as Cancel does
		answer(new Answer() {
			public void answer(Dialog dialog) {
				((Button) find(dialog, Button.class, "Ok")).dispatchEvent(
						new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Ok"));
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "link"));
		assertEquals(Boolean.TRUE, action.getValue("cancelaction"));
	}

	public void testInsertSymbol() {
		InsertSymbolDialog action = new InsertSymbolDialog();
		action.putValue("frame", _frame);
		action.putValue("apiobject", _applet);
		answer(new Answer() {
			public void answer(Dialog dialog) {
				// the first cell of the fourth row
				((JTable) find(dialog, JTable.class, null)).changeSelection(3, 0, false, false);
				((JButton) find(dialog, JButton.class, "Ok")).doClick();
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "symbol"));
		// Selecting row 3, column 0 and pressing Ok wrote that symbol into the applet's text area
		// as a numeric character reference.
		assertEquals("&#960;", ((JTextArea) find(_applet, JTextArea.class, null)).getText());

		// opened again, Ok without a choice inserts nothing
		answer(new Answer() {
			public void answer(Dialog dialog) {
				((JButton) find(dialog, JButton.class, "Ok")).doClick();
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "symbol"));
		// The text is unchanged after the second Ok.
		assertEquals("&#960;", ((JTextArea) find(_applet, JTextArea.class, null)).getText());

		// another cell of the same row is the one inserted
		final String[] chosen = new String[1];
		answer(new Answer() {
			public void answer(Dialog dialog) {
				JTable table = (JTable) find(dialog, JTable.class, null);
				table.changeSelection(3, 0, false, false);
				// Moving the selection within row 3 replaces the first choice.
				table.changeSelection(3, 1, false, false);
				chosen[0] = (String) table.getValueAt(3, 1);
				((JButton) find(dialog, JButton.class, "Ok")).doClick();
			}
		});
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "symbol"));
		// The expected reference is the code of the cell's first character in decimal, so a cell
		// "A" would give "&#65;".
		assertTrue(((JTextArea) find(_applet, JTextArea.class, null)).getText()
				.startsWith("&#" + (int) chosen[0].charAt(0) + ";"));
	}
}
