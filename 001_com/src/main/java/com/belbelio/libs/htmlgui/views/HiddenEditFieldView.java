package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import org.apache.ecs.html.Input;

/**
 * A view rendering an inputfield as hidden field used for transmitting data between pages.
 * (Transmits data between requests via the default form but doesn't display it in the browser.)
 *
 * Doesn't take the element from a parent view
 * but requires the key to be set in the constructor.
 */
public class HiddenEditFieldView extends EditFieldView {
	/**
	 * Constructs an instance with the specified data key.
	 */
	public HiddenEditFieldView(String dataKey) {
		super(dataKey);
	}

	/**
	 * Renders nothing in read-only mode.
	 */
	protected String readOnlyValueAsHTML()  {
		return "";
	}

	/*
	 * @see com.belbelio.libs.htmlgui.views.EditFieldView#editableValueAsHTML()
	 */
	protected String editableValueAsHTML() {
		Input element = new Input("HIDDEN", getRequestParameterName(),
				HtmlDisplayValue.htmlDisplayValue(getValue(), getLocalizer()));
		return element.toString();
	}
}
