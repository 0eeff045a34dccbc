/*
 * Editor whose subclasses supply, per request, the URIs of the link dialog and the image dialog.
 */
package com.belbelio.cm.htmlgui.browse.object;

import com.belbelio.libs.page.RequestContext;

import java.net.URI;

public abstract class DialogEditor extends Editor {

	protected abstract URI getLinkDialogUrl(RequestContext context);
	protected abstract URI getImageDialogUrl(RequestContext context);
}
