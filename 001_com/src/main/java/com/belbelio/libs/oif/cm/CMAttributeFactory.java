package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;

/**
 * Definitions shared by the attributes of the CM.
 */
public class CMAttributeFactory {

	/** The title of the body attribute <code>blob</code>. */
	public static final LocalizedString BODY_TITLE =
			new LocalizedMessage("body_title", "com.belbelio.cm.htmlgui.browse.localizer");
}
