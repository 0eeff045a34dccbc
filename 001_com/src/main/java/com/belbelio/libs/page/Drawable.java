package com.belbelio.libs.page;

import java.io.IOException;

/**
 * This interface enables rendering capabilities for components that do not
 * appear alone. It is typically applied for components fixed to elements.
 *
 */
public interface Drawable {
	/**
	 * Renders this component into the specified stream.
	 * 
	 * @param context
	 * @param out
	 * 
	 * @throws IOException problems writing to the given stream
	 */
	public void render(RequestContext context, HtmlWriter out)
		throws IOException;
}
