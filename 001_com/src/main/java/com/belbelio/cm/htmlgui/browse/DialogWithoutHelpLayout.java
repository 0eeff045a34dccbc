/*
 * A dialog layout that passes false to DialogLayout and whose online help rendering writes
 * nothing.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

public class DialogWithoutHelpLayout extends DialogLayout {
	DialogWithoutHelpLayout() {
		super(false);
	}

	public void renderOnlineHelp(RequestContext context, HtmlWriter out) {
	}
}
