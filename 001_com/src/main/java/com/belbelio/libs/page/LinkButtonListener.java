package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * A link button listener listens for clicks on link buttons.
 * 
 * @see {@link LinkButton#addLinkButtonListener(LinkButtonListener)}
 */
public interface LinkButtonListener extends EventListener {
	/**
	 * Executes an action for a pressed button.
	 * 
	 * @param e the related event
	 */
	public void buttonPressed(LinkButtonEvent e) throws IOException, PageException;
}
