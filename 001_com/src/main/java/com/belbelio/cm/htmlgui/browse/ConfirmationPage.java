/*
 * Shows a localized message in a scrollable area of a dialog that has no online help. When
 * confirmed, the dialog leaves with Boolean.TRUE as its result. The message comes from the Data
 * object passed on entry, and the page never reports affected nodes.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ConfirmationPage extends GuiSubpage {
	private static LocalizedString TITLE =
		new LocalizedMessage("confirm_page_title", "com.belbelio.cm.htmlgui.browse.localizer");

	private LocalizedString _message;

	public ConfirmationPage(String name) {
		// Subclasses pass their own button set and title through the protected constructor; this
		// one uses the confirm_page_title text.
		this(name, 24, TITLE);
	}

	protected ConfirmationPage(String name, int buttons, LocalizedString title) {
		super(name, true, false, buttons, null);
		setTitle(title);
		setLayout(new DialogWithoutHelpLayout());
	}

	protected void entered(RequestContext context, BasicInputData dataObject)
		throws IOException, PageException {
		super.entered(context, dataObject);
		// The input must be a ConfirmationPage.Data or the cast fails; wrapping the message in
		// LocalizedText lets renderFields write it for the request's locales.
		Data data = (Data)dataObject;
		_message = new LocalizedText(data.getMessage(), true);
	}

	protected void updateAndLeave(RequestContext context) throws IOException, PageException {
		leave(context, Boolean.TRUE, true);
	}

	protected void renderFields(RequestContext context, HtmlWriter out) throws IOException {
		Html.renderScrollableArea(out, true);
		out.write(_message, context.getPreferredLocales());
		Html.renderScrollableArea(out, false);
	}

	/**
	 * Final and always empty, so no subclass can make a confirmation report affected nodes.
	 */
	protected final List filterAffectedNodes(List nodes) {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Input that carries only the message text, with an empty object id list.
	 */
	public static class Data extends BasicInputData {
		private String _message;

		public Data(String message) {
			super(null, Collections.EMPTY_LIST, false, null);
			_message = message;
		}

		public String getMessage() {
			return _message;
		}
	}
}
