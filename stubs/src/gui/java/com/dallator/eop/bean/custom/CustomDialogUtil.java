// Stand-in for outside code that cannot be had here: the browser editor applet that hosts the
// GUI's custom dialogs. It holds only what the dialogs call.
package com.dallator.eop.bean.custom;

import java.awt.Component;
import java.awt.Window;

/**
 * Helpers for custom dialogs.
 */
public class CustomDialogUtil {

	/**
	 * Places a dialog in the middle of a component, or of the screen if the component is null or
	 * not shown.
	 *
	 * @param component the component to center on
	 * @param dialog the dialog to place
	 */
	public static void centerOnComponent(Component component, Window dialog) {
		dialog.setLocationRelativeTo(component);
	}
}
