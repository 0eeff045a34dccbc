package com.belbelio.cm.htmlgui.browse;

import com.belbelio.cm.htmlgui.browse.browser.ViewConfig;
import com.belbelio.cm.htmlgui.browse.component.Field;
import com.belbelio.cm.htmlgui.browse.component.HelpLabel;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.i18n.Localizer;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlReader;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Html {
	private static final String INPUT_TYPE_IMAGE = "image";
	private static final String INPUT_TYPE_SUBMIT = "submit";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_DISABLED = "disabled";
	public static final String ATTR_HREF = "href";
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ONCLICK = "onclick";
	public static final String ATTR_ONMOUSEOVER = "onmouseover";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_VALUE = "value";
	public static final String INACTIVE_CSS_CLASS = "inactive";

	/**
	 * Returns the CSS class that marks an element by its logical id, so that scripts and tests
	 * find it whatever its look; the id is made safe for a class name.
	 */
	public static String getLogicClass(String id) {
		return "logic-" + com.belbelio.libs.page.Util.makeSafeName(id);
	}

	/** A localized zero length string. */
	private static final LocalizedText DEFAULT_ALT_TEXT = new LocalizedText("");

	public static final LocalizedString COLON =
			new LocalizedMessage("text_with_colon", "com.belbelio.cm.htmlgui.browse.localizer",
			false, new Object[] {""});

	/**
	 * Used as default src for IFRAMEs.
	 */
	public static final String BLANK_IFRAME_SRC = "javascript:''";

	public static final String INVISIBLE_CSS_CLASS = "invisible";

	private static final String STYLE_CLASS_FIELD_ERROR = "error-message-field";

	private static final String ON_CHANGE = "onChange";

	/** Separates name and target in option values of magic selects. */
	public static final char NAME_TARGET_SEPARATOR = '|';

	public static final String WINDOW_BLANK = "_blank";
	public static final String WINDOW_SELF = "_self";
	public static final String WINDOW_PARENT = "_parent";
	public static final String WINDOW_HELP = "npshelp";
	public static final String WINDOW_PREVIEW = "npspreview";

	public static final String WINDOW_TYPE_NORMAL = "n";
	public static final String WINDOW_TYPE_SMALL = "s";
	public static final String WINDOW_TYPE_SMALLER = "xs";
	public static final String WINDOW_TYPE_EXTRA_SMALL = "xxs";

	public static final int WIDTH_DEFAULT = 36;

	/** Value a magic select sets on the hidden magic inputs before submitting. */
	private static final String MAGIC_VALUE = "go go nps";

	/** Value of the hidden input rendered for magic buttons. */
	public static final String NO_MAGIC = "go nps";

	private static final String TOOLTIP_LIBRARY_SCRIPT = "/wz_tooltip.js";

	/** The tooltip width in px. */
	public static final int TOOLTIP_WIDTH_PX = 180;

	/**
	 * Escapes the given String to be rendered inside html files.
	 * @param s the string to be escaped, or <code>null</code>
	 * @return the escaped String, or the argument if it was <code>null</code> or of zero length
	 */
	public static String encode(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}

		// Starts the buffer at 1.3 times the input length, leaving room for entities to grow the
		// text.
		StringWriter stringWriter = new StringWriter((int) (s.length() * 1.3));
		HtmlWriter htmlWriter = new HtmlWriter(stringWriter);
		try {
			htmlWriter.writeEncoded(s);
		} catch (IOException e) {
			// The IOException cause is not kept in the thrown exception.
			throw new IllegalArgumentException("Could not encode string");
		}

		return stringWriter.toString();
	}

	/**
	 * Unescapes the given String.
	 * @param s the string to be unescaped, or <code>null</code>
	 * @return the unescaped String, or the argument if it was <code>null</code> or of zero length
	 */
	public static String decode(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		HtmlReader reader = new HtmlReader(new StringReader(s));
		try {
			return IOUtils.toString(reader);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not decode string");
		}
	}

	/**
	 * Escapes the given String in order to be rendered as JavaScript string.
	 * @param s the string to be escaped, or <code>null</code>
	 * @return the escaped and quoted string
	 */
	public static String encodeAndQuote(String s) {
		return StringUtils.quote(encode(s));
	}

	/**
	 * Unquotes and decodes. See {@link StringUtils#unquote(String)}. It is the inverse of {@link #encodeAndQuote(String)}.
	 * @param s the string to unquote and decode, or <code>null</code>
	 * @return unquoted and decoded string
	 */
	public static String unquoteAndDecode(String s) {
		return decode(StringUtils.unquote(s));
	}

	/**
	 * Applies {@link #unquoteAndDecode(String)} to each element in the given <code>Map</code>.
	 * @param params
	 * @return new <code>Map</code> containing the unquoted and decoded elements of <code>params</code>,
	 * or the argument, if it was <code>null</code> or empty
	 */
	public static Map unquoteAndDecode(Map params) {
		if (params == null || params.isEmpty()) {
			return params;
		}
		// Values must be Strings. The result is a new map, and the argument is not modified.
		Iterator i = params.keySet().iterator();
		Map newParams = new HashMap(params.size());
		while (i.hasNext()) {
			Object key = i.next();
			newParams.put(key, unquoteAndDecode((String) params.get(key)));
		}
		params = newParams;
		return params;
	}

	/**
	 * Writes a Date to a HtmlWriter. This is part of the view, a convenience method for rendering
	 * dates consistently throughout the portal.
	 * @param out
	 * @param date an instance of Date or <code>null</code>
	 */
	public static void renderDate(HtmlWriter out, Date date) throws IOException {
		// A null date shows a dash, so table cells are never empty.
		if (date == null) {
			out.write("-");
		} else {
			out.write(BrowseUtil.getDateFormat().format(date));
		}
	}

	/**
	 * Inserts vertical whitespace in html output. Its usage
	 * depends on the css of the given page.
	 * @param writer
	 * @throws IOException
	 * @see #renderSmallVerticalSpacing(Writer)
	 */
	public static void renderVerticalSpacing(Writer writer) throws IOException {
		// The non-breaking space gives the span content, so it takes up height.
		writer.write("<span style='display:block; clear:both;'>\u00a0</span>");
	}

	/**
	 * Works like {@link #renderVerticalSpacing(Writer)} but writes only small whitespace.
	 * @param writer
	 * @throws IOException
	 */
	public static void renderSmallVerticalSpacing(Writer writer) throws IOException {
		writer.write("<span class='vspace'>\u00a0</span>");
	}

    /**
     * Renders a non-breaking space in small surrounding tags.
     * @param out
     * @throws IOException
     */
    public static void renderSpace(HtmlWriter out) throws IOException {
        out.write("<span class=\"sp\">\u00a0</span>");
    }

	/**
	 * Inserts html code which will be preformatted.
	 * @param out
	 * @param code
	 * @throws IOException
	 */
	public static void renderPreformatted(HtmlWriter out, String code) throws IOException {
		out.write("<div class=\"margin source\"><pre><span>");
		out.write(code);
		out.write("</span></pre></div>");
	}

	public static String getWindowOpenHref(String url, String target, String windowType) {
		StringBuffer href = new StringBuffer();
		href.append("javascript:");
		// A null target opens in the current window.
		href.append(CommonScriptPage.getOpenWindowScript(url, target == null ? WINDOW_SELF : target, windowType));
		return href.toString();
	}

	/**
	 * Renders an anchor tag into the HtmlWriter.
	 */
	public static void renderAnchor(RequestContext context, HtmlWriter out, LinkButton button, Map args,
			String target, String windowType, LocalizedString title, Map additional) throws IOException {
		// Writes only the opening tag. The caller writes the link content and the closing "</a>".
		out.write("<a");
		renderParam(out, "href", getWindowOpenHref(button.getHrefUri(context.getPage(), args), target, windowType));
		renderParam(out, "title", title, context.getPreferredLocales());
		renderParams(out, additional);
		out.write(">");
	}

	/**
	 * Renders an anchor tag into the HtmlWriter.
	 * @param out the HtmlWriter to write to
	 * @param button the button to link to
	 * @param args the arguments to the button
	 * @param target the target window for the action of the button
	 * @param windowType - {@link Html#WINDOW_TYPE_NORMAL} or {@link Html#WINDOW_TYPE_SMALL}
	 */
	public static void renderAnchor(RequestContext context, HtmlWriter out, LinkButton button, Map args,
			String target, String windowType) throws IOException {
		renderAnchor(context, out, button, args, target, windowType, null, null);
	}

	/**
	 * Renders an anchor tag with a link target in the current window.
	 *
	 * @param out
	 * @param button
	 * @param args
	 */
	public static void renderAnchor(RequestContext context, HtmlWriter out, LinkButton button, Map args)
			throws IOException {
		renderAnchor(context, out, button, args, null, null, null, null);
	}

	/**
	 * Renders an anchor tag with a link target in the current window.
	 *
	 * @param out
	 * @param button
	 */
	public static void renderAnchor(RequestContext context, HtmlWriter out, LinkButton button) throws IOException {
		renderAnchor(context, out, button, null, null, null);
	}

	/**
	 * @param out
	 * @param name
	 * @param alt
	 * @param title the value for the title attribute, may be <code>null</code>
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, LocalizedString title,
			String width, String height, String align, List locales, Map additional) throws IOException {
		String style = null;
		// "middle" is turned into a CSS vertical-align unless the caller brings its own style,
		// since a second style attribute would clash. Any other align stays an attribute.
		if ("middle".equals(align) && ((additional == null) || !additional.containsKey(ATTR_STYLE))) {
			style = "vertical-align:middle";
			align = null;
		}
		// Falls back to empty text, so the alt attribute is always present.
		if (alt == null) {
			alt = DEFAULT_ALT_TEXT;
		}
		String src = BrowseUtil.getImageUri(name);
		out.write("<img");
			// Values are written raw. Only the localized alt and title go through the
			// LocalizedString overload.
			renderParam(out, "src", src);
			renderParam(out, "alt", alt, locales);
			renderParam(out, "title", title, locales);
			renderParam(out, "width", width);
			renderParam(out, "height", height);
			renderParam(out, "align", align);
			renderParam(out, "style", style);
			renderParams(out, additional);
		out.write(">");
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, String width,
			String height, List locales) throws IOException {
		renderImage(out, name, alt, null, width, height, null, locales, null);
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 * @param out
	 * @param name the name of the image as specified in the configuration
	 * @param align the value for the align attribute, may be <code>null</code>
	 * @param locales
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, LocalizedString title,
			String align, List locales) throws IOException {
		renderImage(out, name, alt, title, null, null, align, locales, null);
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 * @param out
	 * @param name the name of the image as specified in the configuration
	 * @param align the value for the align attribute, may be <code>null</code>
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, String align,
			List locales) throws IOException {
		renderImage(out, name, alt, null, null, null, align, locales, null);
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 * @param out
	 * @param name the name of the image as specified in the configuration
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, LocalizedString title,
			List locales) throws IOException {
		renderImage(out, name, alt, title, null, null, null, locales, null);
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 * @param out
	 * @param name the name of the image as specified in the configuration
	 */
	public static void renderImage(HtmlWriter out, String name, LocalizedString alt, List locales) throws IOException {
		renderImage(out, name, alt, null, null, null, null, locales, null);
	}

	/**
	 * Renders an image specified by name. The path information for the image is taken from the
	 * configuration.
	 * @param out
	 * @param name the name of the image as specified in the configuration
	 */
	public static void renderImage(HtmlWriter out, String name) throws IOException {
		renderImage(out, name, null, null, null, null, null, null, null);
	}

    /**
     * Renders an image specified by name, surrounded by a link. The path information for the image
     * is taken from the configuration.
     *
     * @param out
     * @param name the name of the image as specified in the configuration
     * @param align the value for the align attribute, may be <code>null</code>
     */
    public static void renderImageLink(HtmlWriter out, String name, LocalizedString alt,
            LocalizedString title, String width, String height, String align, String destinationUrl,
            String target, List locales) throws IOException {

		out.write("<a");
		renderParam(out, "href", destinationUrl);
		renderParam(out, "target", target);
		out.write(">");
        renderImage(out, name, alt, title, width, height, align, locales, null);
        out.write("</a>\n");
    }

	/**
	 * Keys and values must be Strings. Values are written raw, and the map's iteration order
	 * decides attribute order.
	 */
	public static void renderParams(HtmlWriter out, Map params) throws IOException {
		if (params != null) {
			Iterator i = params.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				String value = (String) params.get(key);
				renderParam(out, key, value);
			}
		}
	}

	/**
	 * Renders an attribute. The value is encoded. Nothing is rendered
	 * if value is <code>null</code>.
	 */
	public static void renderParam(HtmlWriter out, String name, LocalizedString value, List locales) throws IOException {
		if (value != null) {
			out.write(" ");
			out.write(name);
			out.write("=\"");
			out.write(value, locales, true);
			out.write("\"");
		}
	}

	/**
	 * The value is written unencoded, so callers must pass text that is already safe inside a
	 * double-quoted attribute. renderParamEncoded is the encoding variant.
	 */
	public static void renderParam(HtmlWriter out, String name, String value) throws IOException {
		if (value != null) {
			out.write(" ");
			out.write(name);
			out.write("=\"");
			out.write(value);
			out.write("\"");
		}
	}

	public static void renderParamEncoded(HtmlWriter out, String name, String value) throws IOException {
		if (value != null) {
			out.write(" ");
			out.write(name);
			out.write("=\"");
			out.writeEncoded(value);
			out.write("\"");
		}
	}

	public static void renderParam(HtmlWriter out, String name, int value) throws IOException {
		renderParam(out, name, Integer.toString(value));
	}

	public static void renderAppletParam(HtmlWriter out, String name, String value) throws IOException {
		out.write("<param");
			renderParam(out, "name", name);
			renderParam(out, "value", value);
		out.write(" />\n");
	}

	public static void renderAppletParamEncoded(HtmlWriter out, String name, String value) throws IOException {
		out.write("<param");
			renderParam(out, "name", name);
			renderParamEncoded(out, "value", value);
		out.write(" />\n");
	}

	/**
	 * Renders the beginning of a form including the method, action and name.
	 */
	public static void renderForm(RequestContext ctx, HtmlWriter out, Form form) throws IOException {
		renderForm(ctx, out, form, null, null, null, null);
	}

	/**
	 * Renders the form. The action of the form is defined by the result of
	 * {@link Form#getEncodedActionUriString(RequestContext)}. The class of the
	 * form is set to <code>cssClass</code>. The name of the form is set to
	 * <code>name</code> and the target to <code>target</code>, if any. The parameters are
	 * taken as additional parameters.
	 * @param additionalParams if an "action" value is specified here, then it is used
	 * instead of the form's action; it must not be <code>null</code>
	 */
	public static void renderForm(RequestContext ctx, HtmlWriter out, Form form, String cssClass,
			String name, String target, Map additionalParams) throws IOException {
		out.write("<form");
			// A caller-supplied "action" replaces the form's own action and is written later by
			// renderParams. The key must not map to null.
			if ((additionalParams != null) && additionalParams.containsKey("action")) {
				if (additionalParams.get("action") == null) {
					throw new IllegalArgumentException("Form action must not be null");
				}
			} else {
				renderParam(out, "action", form.getEncodedActionUriString(ctx).toString());
			}
			renderParam(out, "method", "post");
			renderParam(out, ATTR_NAME, name);
			renderParam(out, ATTR_CLASS, cssClass);
			renderParam(out, "accept-charset", "UTF-8");
			renderParam(out, "target", target);

			// File inputs need multipart encoding, so the form asks whether it needs it.
			if (form.requiresMultipartRequest()) {
				renderParam(out, "enctype", "multipart/form-data");
			}

			renderParams(out, additionalParams);
		out.write(">\n");
		// The form's required hidden field comes right after the opening tag, inside the form.
		out.write(form.getRequiredHiddenField(ctx));
	}

	public static final void renderButton(
			RequestContext context,
			HtmlWriter out,
			SubmitButton button,
			String text,
			String onClickFunction)
			throws IOException {
		renderButton(context, out, button, text, onClickFunction, null);
	}

	public static void renderButton(RequestContext ctx, HtmlWriter out, SubmitButton button, String text) throws IOException {
		renderButton(ctx, out, button, text, null, null);
	}

	/**
	 * Renders an input button with the given parameters. Renders a <code>hidden</code> instead,
	 * if <code>text</code> is <code>null</code>.
	 * The rendered attributes are the given <code>params</code> with <dl>
	 *     <dt>button name</dt><dd>as <code>button.getFullyQualifiedName(ctx)</code>,
	 *         if <code>button</code> is not <code>null</code>, otherwise any previously set name
	 *         </dd>
	 *     <dt>disabled</dt><dd>if <code>button</code> is not <code>null</code> and not enabled</dd>
	 *     <dt>width</dt><dd>if <code>button</code> is <code>null</code>,
	 *         or <code>button.prefersDefaultWidth()</code></dd>
	 *   </dl>
	 * @param button
	 * @param text
	 * @param params
	 */
	public static void renderButton(RequestContext ctx, HtmlWriter out, SubmitButton button, String text, String onClickFunction, Map params)
			throws IOException {
		// Works on a copy, so the caller's map is never changed by the name, value, type, class
		// and onclick entries added below.
		params = params == null ? new HashMap() : new HashMap(params);

		boolean isHidden = text == null;
		boolean isDisabled = button != null && !button.isEnabled();

		if ((button == null) || button.prefersDefaultWidth()) {
			/*
			Calculate new width so all buttons on a page look nearly the same without breaking CSS functionality.
			This is done by looking at the length of the text compared to the largest default text, which is
			the localized "OK" or "Cancel" text.
			The first variable assignments calculate the default minimum size of input-buttons.
			The following for loop checks if the length of the text fits into 1, 1.5 or 2 times the default
			width. If so, the width style is set accordingly. If the text is longer, no width is set.
			*/
			List locales = ctx.getPreferredLocales();
			// The wider of the localized OK and Cancel texts sets the smallest button, so the
			// standard dialog buttons share one width per locale.
			int minWidth = Math.max(GuiSubpage.OK.get(locales).length(), GuiSubpage.CANCEL.get(locales).length()) + 2; // incl. padding
			// A hidden input counts as length zero, so it still falls into the first step and gets
			// the base width style.
			int width = isHidden ? 0 : text.length();
			int PADDING = 6;

			final int baseWidth = minWidth + PADDING * 2;

			for (int i = 2; i <= 4 ; i++) {
				// Text length is compared against steps of half a default width: with "OK" (2) and
				// "Cancel" (6) as the localized texts, minWidth is 8 and baseWidth 20, so up to 14
				// chars gives 20ex, up to 21 gives 30ex, up to 28 gives 40ex. Longer texts get no
				// width and size themselves.
				if (width <= (minWidth + PADDING) * i / 2) {
					String style = (String) params.get(ATTR_STYLE);
					if (style == null) {
						style = "";
					}
					// The width is appended after any style the caller passed in. With no caller
					// style the result starts with "; ", which browsers accept.
					params.put(ATTR_STYLE, style + "; width:" + (baseWidth * i / 2) + "ex");
					break;
				}
			}
		}

		if (button != null) {
			params.put(ATTR_NAME, button.getFullyQualifiedName(ctx));
		}

		if (isDisabled) {
			params.put(ATTR_DISABLED, ATTR_DISABLED);
		}
		// Hidden inputs carry the literal string "null" as value. Visible text is encoded here
		// because renderParams writes values unencoded.
		params.put(ATTR_VALUE, isHidden ? "null" : encode(text));

		// A caller-supplied type wins. It also decides, through addOnClick, whether the click
		// script submits the form itself.
		if (!params.containsKey(ATTR_TYPE)) {
			params.put(ATTR_TYPE, isHidden ? "hidden" : INPUT_TYPE_SUBMIT);
		}

		if (!isHidden) {
			// This replaces any onclick the caller put into params.
			addOnClick(onClickFunction, true, params, (String) params.get(ATTR_TYPE));
			String cssClass =
				params.containsKey(ATTR_CLASS) ? (String) params.get(ATTR_CLASS) : "submit";
			if (isDisabled) {
				cssClass = (cssClass == null) ? "disabled" : (cssClass + " disabled");
			}
			params.put(ATTR_CLASS, cssClass);
		}

		out.write("<input");
			renderParams(out, params);
		out.write(">\n");
	}

	private static void addOnClick(
			String onClickFunction,
			boolean deactivateButtons,
			Map params,
			String inputType) {
		StringBuffer script = new StringBuffer();
		// The script disables the page's buttons, asks the optional handler whether to go on, and
		// always returns false so the browser's own submit is cancelled. For submit and image
		// inputs the form is then submitted from the script, but only if the handler allowed it.
		if (deactivateButtons) {
			script
				.append("npsDeactivateButtons(this);")
				.append("var doSubmit = ");
			// The handler is called as handler(this), and its return value decides whether the
			// form is submitted.
			if ((onClickFunction != null) && !"".equals(onClickFunction)) {
				script
					.append(onClickFunction)
					.append("(this);");
			} else {
				script.append("true;");
			}
			if (INPUT_TYPE_SUBMIT.equals(inputType) || INPUT_TYPE_IMAGE.equals(inputType)) {
				script.append("if (doSubmit) { this.form.submit(); }");
			}
			script
				.append("return false;");
		} else if ((onClickFunction != null) && !"".equals(onClickFunction)) {
			script
				.append(onClickFunction)
				.append("(this);");
		}
		// If no script was built, the onclick already in params is left alone.
		if (script.length() > 0) {
			params.put(ATTR_ONCLICK, script.toString());
		}
	}

	public static void renderMagicButton(RequestContext ctx, HtmlWriter out, SubmitButton button, String text)
			throws IOException {
		renderMagicButton(ctx, out, button, text, null);
	}

	public static void renderMagicButton(RequestContext ctx, HtmlWriter out, SubmitButton button, String text, Map params)
			throws IOException {
		renderMagicButton(ctx, out, button, text, params, "input-button");
	}

	/**
	 * Similar to <code>renderButton()</code>, but dynamically switched to a hidden input with the magic value for js.
	 * You must check this value in the server part of your application to find out if the select-command has been activated.
	 */
	public static void renderMagicButton(RequestContext ctx, HtmlWriter out, SubmitButton button, String text, Map params, String cssClass)
			throws IOException {
		// With JavaScript on, only a hidden input named after the button is written, with NO_MAGIC
		// as its value. A magic select's onChange switches that value to MAGIC_VALUE before
		// submitting, so the server can tell a select-driven submit apart.
		out.write("<script type=\"text/javascript\">\n<!--\n");
		out.write(
			new StringBuffer()
				.append("document.write('<input type=\"hidden\" name=\"")
				.append(button.getFullyQualifiedName(ctx))
				.append("\" value=\"")
				.append(NO_MAGIC)
				.append("\">');\n")
				.toString()
		);
		out.write("// -->\n");
		out.write("</script>\n");

		// Without JavaScript, a real submit button under the same name stands in for the hidden
		// input. button must not be null.
		out.write("<noscript class='inline'>\n");
			out.write("<input");
				renderParam(out, ATTR_TYPE, (text == null) ? "hidden" : INPUT_TYPE_SUBMIT);
				renderParam(out, ATTR_NAME, button.getFullyQualifiedName(ctx));
				renderParamEncoded(out, ATTR_VALUE, (text == null) ? "null" : text);
				if (text != null) {
					renderParam(out, ATTR_CLASS, cssClass);
				}
				renderParams(out, params);
			out.write(">\n");
		out.write("</noscript>\n");
	}

	public static void renderCheckbox(RequestContext ctx, HtmlWriter out, String name, String value,
			boolean checked, String id, String onClickScript) throws IOException {

		out.write("<input");
			renderParam(out, "type", "checkbox");
			renderParam(out, "name", name);
			renderParam(out, "id", id);
			renderParamEncoded(out, "value", value);
			// Value and onclick are encoded, while name and id are written raw.
			renderParamEncoded(out, "onclick", onClickScript);
			renderParam(out, "class", "input-checkbox");
			if (checked) {
				renderParam(out, "checked", "checked");
			}
		out.write(">");
	}

	public static void renderRadiobutton(RequestContext ctx, HtmlWriter out, String name,
			String value, boolean checked, String id, String onClickScript) throws IOException {
		out.write("<input");
			renderParam(out, "type", "radio");
			renderParam(out, "name", name);
			renderParam(out, "class", "input-radio");
			renderParam(out, "id", id);
			renderParamEncoded(out, "value", value);
			renderParamEncoded(out, "onclick", onClickScript);
			if (checked) {
				renderParam(out, "checked", "checked");
			}
		out.write(">");
	}

	public static void renderTextArea(HtmlWriter out, String name, String value, int rows, int cols,
			String cssClass, String style) throws IOException {
		out.write("<textarea");
			renderParam(out, "name", name);
			if (rows > 0) {
				renderParam(out, "rows", rows);
			}
			// An explicit style replaces the width derived from cols.
			if (style != null) {
				renderParam(out, "style", style);
			} else if (cols > 0) {
				renderWidthStyle(out, cols);
			}
			renderParam(out, ATTR_CLASS, cssClass);
		out.write(">");
		out.writeEncoded((value));
		out.write("</textarea>");
	}

	public static void renderTextInput(RequestContext ctx, HtmlWriter out, String name, String value,
			int length, int max, boolean readOnly, boolean hasError) throws IOException {
		renderTextInput(out, readOnly, hasError, "text", "text", name, value, length, max, true);
	}

	public static void renderPasswordInput(RequestContext context, HtmlWriter out, String name, String value,
			int length, int maxLength, boolean hasError) throws IOException {
		// Password fields keep the "text" CSS class but get type "password".
		renderTextInput(out, false, hasError, "text", "password", name, value, length, maxLength, true);
	}

	public static void renderImageInput(RequestContext ctx, HtmlWriter out, SubmitButton button,
			String image, String value, LocalizedString alt, LocalizedString title,
			boolean closeTag, Map params, String onClickFunction) throws IOException {
		// The tag is left open here, so params, src, alt and title can follow. With closeTag false
		// the caller must finish the tag.
		renderInputOpen(out, false, false, INPUT_TYPE_IMAGE, INPUT_TYPE_IMAGE, button.getValueEncodedName(ctx, value, true));
		// Copied so that adding onclick does not change the caller's map. Without deactivation,
		// onclick is set only for a non-empty handler.
		params = params == null ? new HashMap() : new HashMap(params);
		addOnClick(onClickFunction, false, params, INPUT_TYPE_IMAGE);
			String file = BrowseUtil.getImageUri(image);
			renderParam(out, "src", file);

			List locales = ctx.getPreferredLocales();
			renderParam(out, "alt", alt, locales);
			renderParam(out, ATTR_TITLE, title, locales);

            renderParams(out, params);
        if (closeTag) {
            out.write("/>");
        }
	}

	public static void renderFileInput(RequestContext ctx, HtmlWriter out, String name, String value,
			int length, String mimeType, boolean hasError) throws IOException {
		// The tag is left open so the accept attribute can follow before it is closed here. A max
		// length of 0 means no maxlength.
		renderTextInput(out, false, hasError, "file", "file", name, value, length, 0, false);
		renderParam(out, "accept", mimeType);
		out.write("/>");
	}

	private static void renderTextInput(HtmlWriter out, boolean readOnly, boolean hasError,
			String className, String type, String name, String value, int length, int maxLength,
			boolean closeTag) throws IOException {

		renderInputOpen(out, readOnly, hasError, className, type, name);
			renderParamEncoded(out, "value", value);
			renderWidthStyle(out, length);
			if (maxLength > 0) {
				renderParam(out, "maxlength", maxLength);
			}
			if (readOnly) {
				renderParam(out, "readonly", "readonly");
			}
        if (closeTag) {
            out.write("/>");
        }
	}

	private static void renderInputOpen(HtmlWriter out, boolean readOnly, boolean hasError,
			String className, String type, String name) throws IOException {

		out.write("<input");
			StringBuffer classNameBuffer = new StringBuffer(className);
			// Read-only takes precedence, so a read-only field never shows the alert class.
			if (readOnly) {
				classNameBuffer.append(" readonly");
			} else if (hasError) {
				classNameBuffer.append(" alert");
			}
			renderParam(out, ATTR_CLASS, classNameBuffer.toString());
			renderParam(out, ATTR_TYPE, type);
			renderParam(out, ATTR_NAME, name);

	}
	
	private static void renderWidthStyle(HtmlWriter out, int length) throws IOException {
		if (length > 0) {
			renderParam(out, ATTR_STYLE, "width:" + computeWidth(length) + "ex");
		}
	}

	private static int computeWidth(int length) {
		// calculate width, see renderButton
		if (length < 27) {
			length = 18;
		} else {
			length = (length + 9) / 18 * 36 / 2;
		}
		return length;
	}

	/**
	 * Renders a hidden input. The parameter <code>value</code> is encoded. The value attribute is
	 * omitted if the value is <code>null</code>.
	 * @param out
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	public static void renderHidden(RequestContext ctx, HtmlWriter out, String name, String value, Map additional) throws IOException {
		out.write("<input");
		renderParam(out, ATTR_TYPE, "hidden");
		renderParam(out, ATTR_NAME, name);
		renderParamEncoded(out, ATTR_VALUE, value);
		renderParams(out, additional);
		out.write("/>");
	}

	public static void renderSelect(
			RequestContext ctx,
			HtmlWriter out,
			String name,
			Integer size,
			Integer width,
			boolean multipleAllowed,
			boolean magicSubmit,
			String onChangeCode,
			Map params) throws IOException {
		out.write("<select");
			renderParam(out, ATTR_NAME, name);
			if (size != null) {
				// The size attribute is omitted when size is null, leaving the browser default.
				renderParam(out, "size", size.toString());
			}
			if (multipleAllowed) {
				renderParam(out, "multiple", "multiple");
			}
			// The magic onChange runs the caller's code first. Option values of the form
			// "name|target|windowType" open the window and submit into it; other values submit
			// into the current window.
			if (magicSubmit) {
				if (onChangeCode == null) {
					onChangeCode = "";
				}
				onChangeCode =
						new StringBuffer()
								.append(onChangeCode)
								.append("; var Val=options[selectedIndex].value;")

								.append("if (Val.indexOf('")
								.append(NAME_TARGET_SEPARATOR)
								.append("') >= 0")
								.append(") {")
								.append("var v=Val.split('")
								.append(NAME_TARGET_SEPARATOR)
								.append("'); form.target=v[1]; ow('', v[1], v[2]);")
								.append(" } else { form.target='")
								.append(WINDOW_SELF)
								.append("'; } ")

								.append("var inputs = form.getElementsByTagName('INPUT');")
								.append("for(var i = 0; i < inputs.length; i++) {")
								.append("  if (inputs[i].getAttribute('type') == '")
								.append("hidden")
								.append("' && ")
								.append("inputs[i].getAttribute('value') == '")
								.append(NO_MAGIC)
								.append("') {")
								.append("    inputs[i].setAttribute('value', '")
								.append(MAGIC_VALUE)
								.append("');")
								.append("  }")
								.append("}")

								.append("form.submit(); selectedIndex=0;")
								.toString();
			}
			// Nothing is rendered when onChangeCode is null, which happens only when magicSubmit
			// is false.
			renderParamEncoded(out, ON_CHANGE, onChangeCode);
			if (width != null) {
				renderWidthStyle(out, width.intValue());
			}
			renderParams(out, params);
		out.write(">");
	}

	public static void renderOption(RequestContext ctx, HtmlWriter out, String value, boolean selected, String id)
			throws IOException {
		out.write("<option");
			renderParamEncoded(out, ATTR_VALUE, value);
			if (id != null) {
				renderParam(out, ATTR_ID, id);
			}
			if (selected) {
				renderParam(out, "selected", "selected");
			}
		out.write(">");
	}

	public static void renderIcon(HtmlWriter out, Node node, boolean expanded, boolean showStatus, ViewConfig viewConfig)
			throws IOException {
		renderIcon(out, node, expanded, showStatus, false, viewConfig);
	}

	public static void renderIcon(HtmlWriter out, Node node, boolean expanded, boolean showStatus, boolean big, ViewConfig viewConfig)
			throws IOException {
		String iconName = node.getIconName(expanded);
        if (big) {
            iconName = BrowseUtil.getBigIconName(iconName);
        }

		String prefixName = node.getIconPrefix(viewConfig);
		String statusIconName = showStatus ? node.getStatusIconName() : null;

		renderIcon(out, iconName, prefixName, statusIconName, node.getRenderingClass(viewConfig));
	}

	private static void renderIcon(HtmlWriter out, String iconName, String prefixName, String statusIconName, String iconClass) throws IOException {
		Map additional = new HashMap();
		additional.put(ATTR_CLASS, (iconClass == null) ? "node" : "node " + iconClass);
		additional.put(ATTR_ONMOUSEOVER, CommonScriptPage.getImageTooltipScript());

		// A status icon is shown only next to a main icon.
		if (iconName != null) {
			if (prefixName != null) {
				// A prefix is joined with a dot, e.g. prefix "p" and icon "x.png" give "p.x.png".
				iconName = prefixName + "." + iconName;
			}
			renderImage(out, iconName, null, null, null, null, null, null, additional);

			if (statusIconName != null) {
				Map statusAdditional = new HashMap();
				statusAdditional.put(ATTR_CLASS, (iconClass == null) ? "status" : "status " + iconClass);
				statusAdditional.put(ATTR_ONMOUSEOVER, CommonScriptPage.getImageTooltipScript());
				renderImage(out, statusIconName, null, null, null, null, null, null, statusAdditional);
			}
		}
	}

	/**
	 * Renders the label of the given node.
	 *
	 * @param out
	 * @param node
	 * @param needsLongLabel
	 * @param viewConfig
	 * @throws IOException
	 */
	public static void renderLabel(HtmlWriter out, List locales, Node node, boolean needsLongLabel, ViewConfig viewConfig)
			throws IOException {
		LocalizedString label = node.getLabel(needsLongLabel, viewConfig);
		String cssClass = node.getRenderingClass(viewConfig);
		if (cssClass != null) {
			out.write("<span");
			renderParam(out, ATTR_CLASS, cssClass);
			out.write(">");
		}
		// A missing label shows the localized "unknown_label" in italics. That path needs a
		// non-empty locales list, because only the first locale is used.
		if (label.get(locales) == null) {
			Localizer localizer = Localizer.getLocalizer("com.belbelio.cm.htmlgui.browse.localizer", (Locale) locales.get(0));
			out.write("<i>");
			out.write(localizer.localize("unknown_label"));
			out.write("</i>");
		} else {
			out.write(label, locales);
		}
		if (cssClass != null) {
			out.write("</span>");
		}
	}

	/**
	 * Renders a label for the given field in <code>out</code>
	 *
	 * @param locales
	 * @param out
	 * @param field
	 * @param isMultiLine
	 * @throws IOException
	 */
	public static void renderLabel(List locales, HtmlWriter out, Field field, boolean isMultiLine)
			throws IOException {
		renderLabel(
				locales,
				out,
				field.wantsTableCellRendering(),
				field.getHelpButton(),
				field.getLabel(),
				isMultiLine,
				field.isMarked());
	}

	/**
	 * Renders a label with given <code>help</code>, <code>label</code>, <code>isMultiLine</code>
	 * and <code>isMarked</code> in <code>out</code>.
	 *
	 * @param locales
	 * @param out
	 * @param asTableCell
	 * @param help
	 * @param label
	 * @param isMultiLine
	 * @param isMarked
	 * @throws IOException
	 */
	public static void renderLabel(
			List locales,
			HtmlWriter out,
			boolean asTableCell,
			HelpLabel help,
			LocalizedString label,
			boolean isMultiLine,
			boolean isMarked)
			throws IOException {
		if (asTableCell) {
			out.write("<td");
			if (isMultiLine) {
				renderParam(out, ATTR_CLASS, "input-label-cell multi-line");
			} else {
				renderParam(out, ATTR_CLASS, "input-label-cell");
			}
			out.write(">");
		}

		// With a help button, label must not be null. The colon message with an empty argument
		// supplies just the localized colon part that is appended.
		if (help != null) {
			help.render(
					locales,
					out,
					new LocalizedText(label.get(locales) + COLON.get(locales)),
					isMarked);
		} else {
			renderWithColon(locales, out, label);
			if (isMarked) {
				out.write("\u00a0");
				renderMark(out);
			}
		}

		if (asTableCell) {
			out.write("</td>");
		} else {
			// Outside a table a non-breaking space separates the label from the field.
			out.write("\u00a0");
		}
	}

	public static void renderMark(HtmlWriter out) throws IOException {
		out.write("<span class=\"marked\">*</span> ");
	}

	public static void renderWithColon(List locales, HtmlWriter out, LocalizedString before) throws IOException {
		// A null label still renders, as the bare localized colon text.
		Object argument = (before == null) ? "" : before;
		out.write(
				new LocalizedMessage(
						"text_with_colon",
						"com.belbelio.cm.htmlgui.browse.localizer",
						false,
						new Object[] {argument}),
				locales);
	}

	/**
	 * Renders an IFRAME tag with frameborder=0. If src is <code>null</code>,
	 * it is set to an empty <code>javascript:</code> URL.
	 * @param out
	 * @param src
	 * @param name
	 * @param width
	 * @param height
	 * @param additional might be <code>null</code>
	 * @throws IOException
	 */
	public static void renderIframe(HtmlWriter out, URI src, String name, String width,
			String height, Map additional) throws IOException {
		out.write("<iframe");
		if (src != null) {
			renderParam(out, "src", src.toString());
		} else {
			renderParam(out, "src", BLANK_IFRAME_SRC);
		}
		// Copied so the caller's map keeps its class. The class always starts with "nps ", which
		// leaves a trailing space when none was given.
		additional = additional == null ? new HashMap() : new HashMap(additional);
		String cssClass = (String) additional.get(ATTR_CLASS);
		if (cssClass == null) {
			cssClass = "";
		}
		cssClass = "nps " + cssClass;
		additional.put(ATTR_CLASS, cssClass);
		renderParam(out, ATTR_NAME, name);
		renderParam(out, "height", height);
		renderParam(out, "width", width);
		renderParam(out, "frameborder", "0");
		renderParams(out, additional);
		out.write("></iframe>");
	}

	public static void renderOnClick(
			RequestContext context, HtmlWriter out, LinkButton linkButton, Map buttonArgs, String target,
			String windowType) throws IOException {
		// Unlike getWindowOpenHref, the target is passed on as given, even null.
		renderParam(out, ATTR_ONCLICK, CommonScriptPage.getOpenWindowScript(linkButton.getHrefUri(context.getPage(), buttonArgs), target, windowType));
	}

	/**
	 * Renders an opening script tag with type text/javascript and the given arguments.
	 * @param out
	 * @param defer the deferrer param, the argument should evaluate to <code>true</code>, otherwise it is ignored
	 * @param src the script location, can be null and then is ignored
	 * @throws IOException
	 */
	public static void renderScript(HtmlWriter out, boolean defer, String src) throws IOException {
		renderScript(out, defer, src, false);
	}

	/**
	 * Renders a script tag with type text/javascript and the given arguments.
	 * @param out
	 * @param defer the deferrer param, the argument should evaluate to <code>true</code>, otherwise it is ignored
	 * @param src the script location, can be null and then is ignored
	 * @param close if <code>true</code> then a closing tag is sent to <code>out</code>
	 * @throws IOException
	 */
	public static void renderScript(HtmlWriter out, boolean defer, String src, boolean close) throws IOException {
		out.write("<script");
		renderParam(out, ATTR_TYPE, "text/javascript");
		renderParam(out, "src", src);
		if (defer) {
			renderParam(out, "defer", "defer");
		}
		out.write(">");
		// Without close, the tag stays open for inline script the caller writes.
		if (close) {
			out.write("</script>\n");
		}
	}

	public static void renderFieldSetStart(HtmlWriter out, List locales, LocalizedString label, Map additional) throws IOException {
		out.write("<fieldset");
			renderParams(out, additional);
		out.write(">");
		if (label != null) {
			out.write("<legend>");
				out.write(label, locales);
			out.write("</legend>");
		}
	}

	public static void renderFieldSetEnd(HtmlWriter out) throws IOException {
		out.write("</fieldset>");
	}

	public static void renderFieldStart(List locales, HtmlWriter out, Field field) throws IOException {
		renderFieldStart(locales, out, field, false, false, true);
	}

	public static void renderFieldStart(List locales, HtmlWriter out, Field field,
			boolean wantsBreakAfterLabel, boolean isMultiLine, boolean visualizeErrorState) throws IOException {
		if (!field.wantsTableCellRendering()) {
			renderNonTableFieldStart(out, locales, field, visualizeErrorState);
		}

		if (field.getLabel() != null) {
			renderLabel(locales, out, field, isMultiLine);
			out.write(" ");
		}

		if (wantsBreakAfterLabel) {
			renderLineBreak(out);
		}

		if (field.wantsTableCellRendering()) {
			// A multi-line label uses the two-cell class variant for the field cell.
			renderTableFieldStart(out, (isMultiLine ? 2 : 1), locales, field, visualizeErrorState);
		}
	}

	private static void renderNonTableFieldStart(HtmlWriter out, List locales, Field field,
			boolean visualizeErrorState) throws IOException {
		// This div is closed by renderFieldEnd only when it gets the same visualizeErrorState and
		// isErroneous is true. Callers must pass isErroneous as "getLastError() is non-null", or
		// the markup is left unbalanced.
		if ((visualizeErrorState) && (field.getLastError() != null)) {
			out.write("<div class='");
			out.write(STYLE_CLASS_FIELD_ERROR);
			out.write("'>");
		}

		renderFieldErrorStart(out, locales, field);
	}

	private static void renderTableFieldStart(HtmlWriter out, int fieldCell, List locales, Field field,
			boolean visualizeErrorState) throws IOException {
		out.write("<td class='input-field-cell-");
		out.write(String.valueOf(fieldCell));
		if ((visualizeErrorState) && (field.getLastError() != null)) {
			out.write(" ");
			out.write(STYLE_CLASS_FIELD_ERROR);
		}
		out.write("'>");

		renderFieldErrorStart(out, locales, field);
	}

    public static void renderFieldEnd(HtmlWriter out, boolean asCell, boolean isErroneous)
            throws IOException {
        renderFieldEnd(out, asCell, isErroneous, true);
    }

	public static void renderFieldEnd(HtmlWriter out, boolean asCell, boolean isErroneous,
			boolean visualizeErrorState) throws IOException {
		// The error tooltip span is closed before the cell or div that encloses it.
		renderFieldErrorEnd(out, isErroneous);

		// A table cell is always closed, error or not. The error div exists only outside tables.
		if (asCell) {
			out.write("</td>");
		} else if (visualizeErrorState && isErroneous) {
			out.write("</div>");
		}
	}

	private static void renderFieldErrorStart(HtmlWriter out, List locales, Field field)
			throws IOException {
		CommonScriptPage.renderError(out, locales, field.getLastError(), field.getLabel());
        // The tooltip span opened here is closed by renderFieldErrorEnd when isErroneous is true,
        // so the two must agree. The message is JavaScript-quoted and shown 200px wide.
        if (field.getLastError() != null) {
            renderWZTooltipSpan(out, field.getLastError().get(locales), true, 200);
        }
	}

	private static void renderFieldErrorEnd(HtmlWriter out, boolean isErroneous) throws IOException {
		if (isErroneous) {
			out.write("</span>");
		}
	}

    public static void renderOnlineHelpLink(RequestContext context, HtmlWriter out)
            throws IOException {
        String onlineHelpKey = context.getPage().getOnlineHelpKey();
        if (onlineHelpKey != null) {
            // Only rendered for pages that define a help key. The link opens in the shared help
            // window.
            URI onlineHelpUrl = Page.getOnlineHelpUrl(onlineHelpKey);
            renderImageLink(
                    out,
                    "btn_help.png",
                    new LocalizedText("?"),
                    new LocalizedMessage("online_help_link", "com.belbelio.cm.htmlgui.browse.localizer"),
                    null,
                    null,
                    "left",
                    onlineHelpUrl.toString(),
                    WINDOW_HELP,
                    context.getPreferredLocales());
        }
    }

	/**
	 * Builds up a tag including its attributes.
	 * @param tagName the name of the tag to render
	 * @param params the attributes to put into the tag, or <code>null</code>
	 * @param isEmpty if <code>true</code>, then there is just "/" before the closing ">"
	 * @return the generated tag
	 * @throws IOException
	 */
	public static String buildTag(String tagName, Map params, boolean isEmpty) throws IOException {
		StringWriter stringWriter = new StringWriter();
		HtmlWriter out = new HtmlWriter(stringWriter);
		out.write("<");
		out.write(tagName);
		if (params != null && !params.isEmpty()) {
			renderParams(out, params);
		}
		if (isEmpty) {
			// Self-closing form, e.g. "<br />".
			out.write(" /");
		}
		out.write(">");
		// Flushed before the StringWriter is read, so everything written reaches it.
		out.flush();
		return stringWriter.toString();
	}

	/**
	 * Renders a span tag with a tooltip which is shown when hovering over the span content.
	 * Call {@link #renderWZTooltipScript(HtmlWriter)} once for every html page (but do it in the header).
	 * @param out the output writer
	 * @param value the not encoded value to show with tooltip
	 * @param encodeValue if <code>true</code>, then <code>value</code> is encoded
	 * @param tooltipValue the contents of the tooltip
	 * @param quoteTooltipValue if <code>true</code>, then <code>tooltipValue</code> is quoted for use in a
	 * JavaScript string, otherwise it is escaped and encoded
	 * @param width the width of the tooltip, or zero (i.e <= 0) for the default width
	 * @throws IOException thrown by <code>out</code>
	 */
	public static void renderWithWZToolTip(HtmlWriter out, String value, boolean encodeValue,
			String tooltipValue, boolean quoteTooltipValue, int width) throws IOException {
		renderWZTooltipSpan(out, tooltipValue, quoteTooltipValue, width);
		if (encodeValue) {
			out.writeEncoded(value);
		} else {
			out.write(value);
		}
		out.write("</span>");
	}

	/**
	 * Renders the opening span tag with coresponding attributes.
	 * @param out the output writer
	 * @param tooltipValue the contents of the tooltip as plain text
	 * @param quoteTooltipValue if <code>true</code>, then <code>tooltipValue</code> is quoted for use in a
	 * JavaScript string, otherwise it is escaped and encoded
	 * @param width the width of the tooltip, or zero (i.e <= 0) for the default width
	 * @throws IOException thrown by <code>out</code>
	 */
	public static void renderWZTooltipSpan(HtmlWriter out, String tooltipValue,
			boolean quoteTooltipValue, int width) throws IOException {
		out.write("<span onmouseover=\"");
		// A width of zero or less leaves the tooltip library's default in place.
		if (width > 0) {
			out.write("this.T_WIDTH=");
			out.write(String.valueOf(width));
			out.write(";");
		}

		// The tooltip text ends up in a single-quoted JavaScript string inside a double-quoted
		// onmouseover attribute, so it must be escaped for both layers.
		out.write("return escape('");
		if (quoteTooltipValue) {
			// The quoting path needs a non-null tooltipValue, because quoteWZTooltipValue reads
			// its length.
			tooltipValue = quoteWZTooltipValue(tooltipValue);
			out.write(tooltipValue);
		} else {
			tooltipValue = StringUtils.escape(tooltipValue);
			out.writeEncoded(tooltipValue);
		}

		out.write("')\">");
	}

	/**
	 * We cannot use encoding for tooltip, since the tooltip is used as a javascript argument,
	 * not as html. JavaScript quotes, backslashes and line breaks are escaped, html special
	 * characters are replaced by spaced entities.
     */
    private static String quoteWZTooltipValue(String value) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            // Markup characters become entity-like text with a space after '&'. That form is not a
            // valid character reference, so the attribute parser does not turn it back into the
            // character. Only '\n' is escaped among line breaks, and '\r' passes through
            // unchanged.
            case '"':
                buf.append("& quot;");
                break;
            case '\'':
                // A quote or backslash left as is would end or break the JavaScript string.
                buf.append("\\'");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            case '<':
                buf.append("& lt;");
                break;
            case '>':
                buf.append("& gt;");
                break;
            case '&':
                buf.append("& amp;");
                break;
            case '\n':
                buf.append("\\n");
                break;
            default:
                buf.append(ch);
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Render the wz_tooltip.js script.
     *
     * @param out the writer to use for rendering
     * @throws IOException thrown by the writer while writing
     */
    public static void renderWZTooltipScript(HtmlWriter out) throws IOException {
        renderScript(out, false, SystemInfo.getNpsUri(TOOLTIP_LIBRARY_SCRIPT), true);
    }

    public static String computeTooltipHtml(String tooltipValue, String sensitiveText, int length) {
        StringWriter s = new StringWriter();
        HtmlWriter out = new HtmlWriter(s);
        try {
            // sensitiveText is written raw, while the tooltip text is escaped and HTML-encoded.
            renderWithWZToolTip(out, sensitiveText, false, tooltipValue, false, length);
        } catch (IOException e) {
            // A StringWriter-backed writer is not expected to fail, so the checked exception is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        return s.toString();
    }

    public static void renderLineBreak(HtmlWriter out) throws IOException {
        out.write("<br/>\n");
    }

    public static void renderScrollableArea(HtmlWriter out, boolean renderOpening)
            throws IOException {
        if (renderOpening) {
            out.write("<div class='scrollable'><div class='inner'>");
        } else {
            out.write("</div></div>");
        }
    }

    public static String getBreakingPath(String path) {
        StringBuffer buf = new StringBuffer();
        buf.append("<span style='word-wrap:break-word'>");
        int start = 0;
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            // Each component keeps its trailing slash, and a slash at index 0 does not split. So
            // "/a/b" gives the spans "/a/" and "b", and a trailing slash leaves an empty last
            // component. path must not be null.
            if ((ch == '/') && (i > 0)) {
                buf.append("<span class='path-component'>");
                buf.append(encode(path.substring(start, i + 1)));
                buf.append("</span>");
                start = i + 1;
            }
        }
        buf.append("<span class='path-component'>");
        buf.append(encode(path.substring(start)));
        buf.append("</span>");
        buf.append("<span class='path-end'></span>");
        buf.append("</span>");
        return buf.toString();
    }
}
