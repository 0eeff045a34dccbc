/*
 * Collects localized error messages in a list and renders them as one block. Exceptions become
 * single entries: a WrappedXMLAPIException with an error stack is joined into one
 * newline-separated message, and any other case uses the exception message. The
 * addErrorIfNotPresent variants skip a message already held, as judged by the list's contains,
 * while addError always appends. render writes the optional multiple-errors prefix first, then
 * each message in insertion order. clear() empties the box so it can be reused for the next
 * request.
 */
package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.cm.htmlgui.browse.CommonScriptPage;
import com.belbelio.libs.i18n.FixedLocalizedString;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.page.AbstractContainer;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ErrorBox extends AbstractContainer implements Drawable {

	private final List _messages = new ArrayList();

	private LocalizedString _multipleErrorsPrefix;

	public ErrorBox(String name, LocalizedString multipleErrorsPrefix) {
		super(name);
		_multipleErrorsPrefix = multipleErrorsPrefix;
	}

	public void clear() {
		_messages.clear();
	}

	public void addErrorIfNotPresent(OifException e) {
		if (e instanceof WrappedXMLAPIException) {
			// A null stack falls through to the exception's own message, so no OifException is
			// dropped.
			Collection errorStack = ((WrappedXMLAPIException) e).getErrorStack();
			if (errorStack != null) {
				addErrorIfNotPresent(errorStack);
			} else {
				addErrorIfNotPresent(new FixedLocalizedString(e.getMessage()));
			}
		} else {
			addErrorIfNotPresent(new FixedLocalizedString(e.getMessage()));
		}
	}

	/**
	 * Joins the elements' string forms with "\n" into one message, e.g. ["a", "b"] gives "a\nb".
	 * An empty collection yields an empty message, and a null one throws NullPointerException.
	 */
	public void addErrorIfNotPresent(Collection errors) {
		Iterator i = errors.iterator();
		StringBuffer error = new StringBuffer();
		while (i.hasNext()) {
			error.append(i.next());
			if (i.hasNext()) {
				error.append("\n");
			}
		}

		addErrorIfNotPresent(new FixedLocalizedString(error.toString()));
	}

	public void addErrorIfNotPresent(LocalizedString message) {
		if (!_messages.contains(message)) {
			_messages.add(message);
		}
	}

	/**
	 * Appends even when an equal message is already held, so the same text can appear twice.
	 */
	public void addError(LocalizedString message) {
		_messages.add(message);
	}

	public boolean isEmpty() {
		return _messages.isEmpty();
	}

	public void render(RequestContext context, HtmlWriter out) throws IOException {
		List locales = context.getPreferredLocales();
		// A null prefix skips the heading and renders the messages alone.
		if (_multipleErrorsPrefix != null) {
			CommonScriptPage.renderMultipleErrorPrefix(out, locales, _multipleErrorsPrefix);
		}

		Iterator i = _messages.iterator();
		while (i.hasNext()) {
			CommonScriptPage.renderError(out, locales, (LocalizedString) i.next(), null);
		}
	}

	/**
	 * Returns the live internal list, not a copy, so callers' changes alter what render draws.
	 */
	public Collection getMessages() {
		return _messages;
	}
}
