/*
 * Serves a JavaScript resource, with a UTF-8 text/javascript content type, that defines the shared
 * nps* client functions of the browse GUI. render writes several groups of functions: error-alert
 * support, form-button deactivation, window opening and sizing, the multi-selection and preview
 * polling scripts, and helpers for focus, queries and tooltips. It fills in localized texts and
 * the session's root frame name as it goes. The static helpers either return short call snippets
 * (ow, npsTip, npsAutoFocus) or write inline script blocks that assign to npsErrors and
 * npsMultipleErrorsPrefix, so they work only in pages that have loaded this script from the URL
 * getUri returns.
 */
package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.menuaction.SelectionManager;
import com.belbelio.cm.htmlgui.browse.preview.PreviewBrowser;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.AuxillaryPage;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.PageManager;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.Util;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CommonScriptPage extends AuxillaryPage{
	/**
	 * Script snippet that checks whether the parent window's frames.size has type 'unknown'; if
	 * so, it reloads the window when that window is its own parent window and otherwise writes an
	 * empty string into the document. The trailing return leaves the enclosing function, so the
	 * snippet must be placed inside a function body.
	 */
	public static final String IE6_XP_SP2_WORKAROUND_SCRIPT =
		"if (typeof npsGetParentWindow(self).frames.size == 'unknown') { " +
		" if (self == npsGetParentWindow(self)) {    self.location.reload();  } else {    document.write('');" +
		"  }  return;};";
	/**
	 * Call snippet for npsShowErrors, which alerts everything queued in npsErrors by renderError.
	 */
	public static final String SHOW_ERRORS = "npsShowErrors();";
	/**
	 * Special window name: npsOpenWindowWithReturn replaces it with the opener name that
	 * npsGetOpenerName finds or assigns.
	 */
	public static final String WINDOW_OPENER = "_npsOp";
	/**
	 * Special window name: npsOpenWindowWithReturn navigates the window found by
	 * npsGetParentWindow to the URI and returns null instead of opening a window.
	 */
	public static final String WINDOW_NAVIGATING_ANCESTOR = "_npsNa";

	/**
	 * DOM nodeType value of element nodes, inlined into the generated scripts so text and comment
	 * nodes are skipped.
	 */
	public static final int NODE_TYPE_ELEMENT = 1;

	public CommonScriptPage(final String name) {
		super(name);
	}

	public String getContentType() {
		return "text/javascript;charset=UTF-8";
	}

	protected void render(final RequestContext context, final HtmlWriter out)
	throws IOException
	{
		// The user's style supplies the baseFontSize that NpsPxRatio measures with, so the
		// userStyle preference must be present.
		Style style = (Style)SessionData.getInstance().getPreferences().get("userStyle");

		// Written first because it defines npsErrors and npsMultipleErrorsPrefix, which the inline
		// blocks of renderError and renderMultipleErrorPrefix assign to.
		writeShowErrorsScript(out, context.getPreferredLocales());
		writeDeactivateFormsScript(out);
		// asTag is false because this page's output is already JavaScript.
		writeWindowOpenScript(out, style, false);
		SelectionManager.writeMultiSelectionScript(out);
		PreviewBrowser.writePreviewPollingScript(out);
		// Swaps an element between class1 and class2; any other current class is left untouched.
		out.writeln("function npsToggleClass(element, class1, class2)");
		out.writeln("{");
		out.writeln("  if (element.className == class1) {");
		out.writeln("    element.className = class2;");
		out.writeln("  } else if (element.className == class2) {");
		out.writeln("    element.className = class1;");
		out.writeln("  }");
		out.writeln("}");

		// Move the focus recursively to the first input element below the given element.
		out.writeln("function npsFocusInput(element)");
		out.writeln("{");
		// Depth-first: an element child that is not an INPUT is searched before its next sibling,
		// so the first INPUT in document order gets focus, and returning true stops every
		// enclosing loop.
		out.writeln("  for (var c = element.firstChild; c != null; c = c.nextSibling) {");
		out.writeln("    if (c.nodeType == " + NODE_TYPE_ELEMENT + " && c.tagName == 'INPUT') {");
		out.writeln("      c.focus();");
		out.writeln("      return true;");
		out.writeln("    }");
		out.writeln("    if (npsFocusInput(c)) {");
		out.writeln("      return true;");
		out.writeln("    }");
		out.writeln("  }");
		out.writeln("  return false;");
		out.writeln("}");

		// Automatically focus the first text, radio, checkbox, password or file input in the
		// page, or the first text area if there is no such input.
		out.writeln("function npsAutoFocus()");
		out.writeln("{");
		// The loop takes only the first qualifying INPUT, so candidates holds at most that input
		// followed by the first TEXTAREA. Focusing candidates[0] therefore prefers the input and
		// uses the textarea only when no input qualified.
		out.writeln("  var candidates = new Array();");
		out.writeln("  var count = 0;");
		out.writeln("  var inputs = document.getElementsByTagName('INPUT');");
		out.writeln("  for (var i = 0; i < inputs.length; i++) {");
		out.writeln("    switch (inputs[i].getAttribute('type')) {");
		out.writeln("      case 'text':");
		// An input without a type attribute makes getAttribute return null and is a text input by
		// default, so it qualifies too.
		out.writeln("      case null:");
		out.writeln("      case 'radio':");
		out.writeln("      case 'checkbox':");
		out.writeln("      case 'password':");
		out.writeln("      case 'file':");
		out.writeln("        candidates[count++] = inputs[i];");
		out.writeln("        i = inputs.length;"); // break from for-loop
		out.writeln("        break;");
		out.writeln("    }");
		out.writeln("  }");
		out.writeln("  var textareas = document.getElementsByTagName('TEXTAREA');");
		out.writeln("  if (textareas.length > 0) {");
		out.writeln("    candidates[count++] = textareas[0];");
		out.writeln("  }");
		out.writeln("  if (count > 0) {");
		out.writeln("    candidates[0].focus();");
		out.writeln("  }");
		out.writeln("}");

		// get the form data in the descendants of form in HTTP GET request format
		out.writeln("function npsFormToGetQuery(node)");
		out.writeln("{");
		out.writeln("  var result = '';");
		out.writeln("  for (var i = 0;  " +
						"node.childNodes && i < node.childNodes.length; i++) {");
		out.writeln("    var n = node.childNodes[i];");
		// Descends into all element children and collects those that have a form property. Every
		// pair starts with '&'; for inputs a=1 and b="x y" the result is "&a=1&b=x%20y".
		out.writeln("    if (n.nodeType == " + NODE_TYPE_ELEMENT +
							" && typeof(n.form) != 'undefined') {");
		out.writeln("      result += '&' + encodeURIComponent(n.getAttribute('name')) + '='" +
						" + encodeURIComponent(n.value);");
		out.writeln("    }");
		// Recurses into every element child, including ones just collected, so nested fields at
		// any depth are added in document order.
		out.writeln("    if (n.nodeType == " + NODE_TYPE_ELEMENT + ") {");
		out.writeln("      result += npsFormToGetQuery(n);");
		out.writeln("    }");
		out.writeln("  }");
		out.writeln("  return result;");
		out.writeln("}");

		// Find the object that can be referenced with obj.opener:
		out.writeln("function npsGetOpenerName(frame)");
		out.writeln("{");
		out.writeln("  var opened = frame;"); // keep the deepest
		// Walks up the frame chain until a frame with an opener is found; the top window is its
		// own parent, which ends the walk with null.
		out.writeln("  while (opened != null && opened.opener == null) {");
		out.writeln("    opened = (opened == opened.parent) ? null : opened.parent;");
		out.writeln("  }");

		out.writeln("  var result = '';");
		out.writeln("  if (opened != null && opened.opener != null) {");
		// ensure that opener has a name
		out.writeln("    if (opened.opener.name == '') {");
		// An unnamed opener is given the root frame name plus a millisecond count, so later
		// window.open calls can target it by name.
		out.writeln("      var newId = new Date() - new Date(1970, 1, 1);");
		out.writeln("      opened.opener.name = '" +
						SessionData.getInstance().getRootFrameName() +
						"' + newId;");
		out.writeln("    }");
		out.writeln("    result = opened.opener.name;");
		out.writeln("  }");
		// Falls back to the root frame name when no frame in the chain has an opener.
		out.writeln("  if (result != '') {");
		out.writeln("    return result;");
		out.writeln("  }");
		out.writeln(
				"  return '" + SessionData.getInstance().getRootFrameName() + "';");
		out.writeln("}");

		out.writeln("function npsTip(image)");
		out.writeln("{");
		// Matches on the file name after the last slash, so 'img/ico_sted.png' selects the 'ed'
		// state title; unlisted icons keep their existing title.
		out.writeln("  var icon = image.getAttribute('src');");
		out.writeln("  icon = icon.substr(icon.lastIndexOf('/') + 1);");
		out.writeln("  var t = null;");
		out.writeln("  switch (icon) {");
		out.writeln("    case 'ico_sted.png' : t = '" +
				getStateTitle(context, "ed") + "'; break;");
		out.writeln("    case 'ico_stre.png' : t = '" +
				getStateTitle(context, "re") + "'; break;");
		out.writeln("    case 'ico_stedre.png' : t = '" +
				getStateTitle(context, "edre") + "'; break;");
		out.writeln("    case 'ico_stcore.png' : t = '" +
				getStateTitle(context, "core") + "'; break;");
		out.writeln("    case 'ico_stco.png' : t = '" +
				getStateTitle(context, "co") + "'; break;");
		out.writeln("    case 'ico_stno.png' : t = '" +
				getStateTitle(context, "empty") + "'; break;");
		out.writeln("    case 'incompletePrefix.png' : t = '" +
				getStateTitle(context, "incomplete") + "'; break;");
		out.writeln("    default: break;");
		out.writeln("  }");
		out.writeln("  if (t != null) {");
		out.writeln("    image.setAttribute('title', t);");
		out.writeln("  }");
		out.writeln("}");
		out.write(EditDialog.getJavaScriptFunctions());
	}

	/**
	 * The prefix is localized for the request's locales and escaped before it is placed between
	 * single quotes; renderMultipleErrorPrefix can later replace it from within a page.
	 */
	private void writeShowErrorsScript(final HtmlWriter out, final List locales) throws IOException {
		out.writeln("var npsErrors = new Array();");
		out.writeln("var npsMultipleErrorsPrefix = '" + StringUtils.escape(new LocalizedMessage(
				"edit_error", "com.belbelio.cm.htmlgui.browse.localizer").get(locales)) + "';");
		out.writeln("function npsShowErrors()");
		out.writeln("{");
		out.writeln("    if (npsErrors.length > 0) {");
		out.writeln("        var message = '';");
		// With one error the alert shows just that message; with errors A and B it shows the
		// prefix, four newlines, A, two newlines, then B.
		out.writeln("        if (npsErrors.length > 1) {");
		out.writeln("            message = npsMultipleErrorsPrefix + '\\n\\n\\n\\n';");
		out.writeln("        }");
		out.writeln("        for (var i = 0; i < npsErrors.length; ++i) {");
		out.writeln("            message = message + (i == 0 ? '' : '\\n\\n') + npsErrors[i];");
		out.writeln("        }");
		out.writeln("        alert(message);");
		out.writeln("    }");
		out.writeln("}");
	}

	/**
	 * Disabled buttons are not submitted with a form, so the function first adds a hidden input
	 * carrying the clicked button's name and value. It then disables every submit and button input
	 * on the page, appends the 'disabled' class and shows a wait cursor, so further clicks cannot
	 * submit again.
	 */
	private void writeDeactivateFormsScript(final HtmlWriter out) throws IOException {
		out.writeln("function npsDeactivateButtons(button)");
		out.writeln("{");
		out.writeln("  if (button.form) {");
		out.writeln("    var submitElement = window.document.createElement('input');");
		out.writeln("    submitElement.setAttribute('type', 'hidden');");
		out.writeln("    submitElement.setAttribute('name', button.name);");
		out.writeln("    submitElement.setAttribute('value', button.value);");
		out.writeln("    button.form.appendChild(submitElement);");
		out.writeln("    var elements = window.document.getElementsByTagName('input');");
		out.writeln("    for (var i = 0; i < elements.length; ++i) {");
		out.writeln("      var element = elements[i];");
		out.writeln("      if (element.type == 'submit' || element.type == 'button') {");
		out.writeln("        element.disabled = true;");
		out.writeln("        element.className = element.className + ' disabled';");
		out.writeln("      }");
		out.writeln("    }");
		out.writeln("    window.document.getElementsByTagName('body')[0].style.cursor = 'wait';");
		out.writeln("  }");
		// Always returns true, so a handler returning this value does not cancel the submission; a
		// button outside any form leaves the page unchanged.
		out.writeln("  return true;");
		out.writeln("}");
	}

	/**
	 * Writes nothing when error is null. Otherwise it writes a script block that pushes the
	 * localized message, run first through Util.computeHtmlDisplayValue if it contains markup,
	 * onto npsErrors, with the field label appended in parentheses when given, e.g. "Value
	 * required (Title)".
	 */
	public static void renderError(
			final HtmlWriter out, final List locales, final LocalizedString error,
			final LocalizedString fieldLabel)
	throws IOException {
		if (error != null) {
			Html.renderScript(out, false, null);
			String message = StringUtils.escape(error.containsMarkup() ?
					Util.computeHtmlDisplayValue(error.get(locales), 0) : error.get(locales));
			out.write("npsErrors.push('" + message);
			if (fieldLabel != null) {
				out.write(" (" + StringUtils.escape(fieldLabel.get(locales)) + ")");
			}
			out.writeln("');");
			out.write("</script>");
		}
	}

	/**
	 * Replaces the prefix that npsShowErrors puts before multiple errors, using the same escaping
	 * as renderError; unlike renderError, prefix must not be null.
	 */
	public static void renderMultipleErrorPrefix(final HtmlWriter out, final List locales,
			final LocalizedString prefix)
	throws IOException {
		Html.renderScript(out, false, null);
		String message = StringUtils.escape(prefix.containsMarkup() ?
				Util.computeHtmlDisplayValue(prefix.get(locales), 0) : prefix.get(locales));
		out.writeln("npsMultipleErrorsPrefix = '" + message + "';");
		out.write("</script>");
	}

	/**
	 * Returns the cached-page URL for the name "js", under which these functions are loaded.
	 */
	public static String getUri() {
		return PageManager.getCachedPageUrl("js", null).toString();
	}

	/**
	 * asTag wraps the functions in a script element for inline use in HTML pages.
	 */
	public static void writeWindowOpenScript(final Writer out, final Style style,
			final boolean asTag)
	throws IOException {
		if (asTag) {
			out.write("<script type=\"text/javascript\">\n<!--\n");
		}

		// The user's base font size becomes the font size of the measuring element, so em and ex
		// sizes follow the user's style.
		String FONT_SIZE = style.getProperty("baseFontSize");
		// NpsPxRatio measures pixels per em and per ex: it adds a hidden 1000em by 1000ex div,
		// divides its size by 1000 and removes it again, so an offsetHeight of 16000 gives
		// EM_TO_PX = 16.
		out.write("function NpsPxRatio()\n{\n" +
				"  var outer = document.createElement('DIV');\n" +
				"  var inner = document.createElement('DIV');\n" +
				"  inner.style.height = '1000em';\n" +
				"  inner.style.width = '1000ex';\n" +
				"  inner.style.fontSize = '");
		out.write(FONT_SIZE);
		out.write("';\n" +
				"  outer.style.height = '0';\n" +
				"  outer.style.overflow = 'hidden';\n" +
				"  outer.appendChild(inner);\n" +
				"  document.body.appendChild(outer);\n" +
				"  this.EM_TO_PX = inner.offsetHeight / 1000;\n" +
				"  this.EX_TO_PX = inner.offsetWidth / 1000;\n" +
				"  document.body.removeChild(outer);\n" +
				"}\n");

		// For _self and _parent it navigates that window; otherwise it opens a window and tries to
		// set the new window's opener to the caller, ignoring any error from that assignment.
		out.write(
				"function npsWindowOpen(uri, windowName, decorate) {\n" +
				"  if (windowName=='_self') {\n" +
				"    self.location = uri;\n" +
				"    return self;\n" +
				"  } else if (windowName=='_parent') {\n" +
				"    parent.location = uri;\n" +
				"    return parent;\n" +
				"  } else {\n" +
				"    var w = window.open(uri, windowName, decorate);\n" +
				"    try {\n" +
				"       w.opener = self;\n" +
				"    } catch (e) {\n" +
				"    }\n" +
				"    return w;\n" +
				"  }\n" +
				"}\n");
		out.write("function npsWindowClose(button) {\n" +
				"  window.close();\n" +
				"  return true;\n" +
				"}\n");
		// Climbs from frame toward the top window and stops at the top, at a frame whose name
		// starts with the root frame name, or before a parent whose location cannot be read; a
		// null frame yields null.
		out.write(
				"function npsGetParentWindow(frame)\n" +
				"{\n" +
				"  var f = frame;\n" +
				"  if (f == null) {\n" +
				"    return null;\n" +
				"  }\n" +
				"  while (f.parent != f && f.name.indexOf('" +
					SessionData.getInstance().getRootFrameName() +
					"') != 0) {\n" +
				"    try {\n" +
				"      f.parent.location.href;\n" +
				"    } catch (e) {\n" +
				"      break;\n" +
				"    }\n" +
				"    f = f.parent;\n" +
				"  }\n" +
				"  return f;\n" +
				"}\n");
		// ow is the short entry point produced by getOpenWindowScript. The call is handed to the
		// window from npsGetParentWindow unless the target is _self or _parent or that window is
		// the caller itself. Type 'n' opens without features; other types get a fixed em or ex
		// size converted by NpsPxRatio. For example, the default 64em by 51.2em becomes 1024 by
		// 819.2 pixels when EM_TO_PX is 16. npsPostSelection replaces npsWindowOpen whenever it is
		// defined.
		out.write(
				"function ow(uri, windowName, windowType) {\n" +
				"  npsOpenWindowWithReturn(uri, windowName, windowType);\n" +
				"}\n" +
				"function npsOpenWindowWithReturn(uri, windowName, windowType) {\n" +
				"  var openedWindow;\n" +
				"  var parentWindow = npsGetParentWindow(self);\n" +
				"  if (windowName!='_parent' && windowName!='_self' && " +
					"parentWindow != self) {\n" +
				"     openedWindow = parentWindow.npsOpenWindowWithReturn(uri, windowName, windowType);\n" +
				"     return openedWindow;\n" +
				"  }\n" +
				"  var decorate = '';\n" +
				"  var width = 0;\n" +
				"  var height = 0;\n" +
				"  if (windowName=='" + WINDOW_OPENER + "' && typeof npsGetOpenerName == 'function') {\n" +
				"    windowName = npsGetOpenerName(self);\n" +
				"  } else if (windowName=='" + WINDOW_NAVIGATING_ANCESTOR + "' && " +
				"typeof npsGetParentWindow == 'function') {\n" +
				"    npsGetParentWindow(self).location = uri;\n" +
				"    return null;\n" +
				"  }\n" +
				"  if (windowType!='n') {\n" +
				"    var exWidth = 0;\n" +
				"    var emWidth = 64;\n" +
				"    var emHeight = 51.2;\n" +
				"    switch (windowType) {\n" +
				"      case 'xs': emWidth = 55.5; emHeight = 32.5; break;\n" +
				"      case 'xxs': exWidth = 65; emHeight = 15.36; break;\n" +
				"    };\n" +
				"    var ratio = new NpsPxRatio();" +
				"    width = (exWidth != 0) ? (exWidth * ratio.EX_TO_PX) : (emWidth * ratio.EM_TO_PX);" +
				"    height = emHeight * ratio.EM_TO_PX;" +
				"    decorate = 'dependent=yes, resizable=yes, scrollbars=yes, location=no, menubar=no, status=no, toolbar=no';\n" +
				"    decorate += ', width=' + width;\n" +
				"    decorate += ', height=' + height;\n" +
				"  }\n" +
				"  var w;\n" +
				"  if (typeof npsPostSelection == 'function') {\n" +
				"    w = npsPostSelection(uri, windowName, decorate);\n" +
				"  } else {\n" +
				"    w = npsWindowOpen(uri, windowName, decorate);\n" +
				"  }\n" +
				"  w.focus();\n" +
				"  return w;\n" +
				"}\n");

		if (asTag) {
			out.write("// -->\n</script>\n");
		}
	}

	/**
	 * href and target are inserted verbatim between single quotes, and a null windowType becomes
	 * 'n', meaning no size or window features.
	 */
	public static String getOpenWindowScript(final String href, final String target,
			final String windowType) {
		return "ow('" + href + "','" + target + "','" + (windowType == null ? "n" : windowType) +
				"')";
	}

	public static String getImageTooltipScript() {
		return "npsTip(this)";
	}

	public static String getAutoFocusScript() {
		return "npsAutoFocus();";
	}

	/**
	 * Looks up object_state_<key> in the browse localizer for the request's locales and escapes
	 * it, because npsTip embeds it in a single-quoted string.
	 */
	private static String getStateTitle(final RequestContext context, final String key) {
		String title = new LocalizedMessage(
				"object_state_" + key, "com.belbelio.cm.htmlgui.browse.localizer").get(
						context.getPreferredLocales());
		return StringUtils.escape(title);
	}
}
