package com.belbelio.libs.page;

import com.belbelio.libs.util.ByteArrayUtil;
import com.belbelio.libs.util.Point;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A component, representing a submit button in a gui.
 * 
 * The value is submitted only, if the form containing the button is submitted.
 * 
 */
public class SubmitButton implements FormComponent {

	/**
	 * Character before or behind the encoded value
	 */
	private static final char NAME_VALUE_ENCODING_SEPARATOR = ':';

	private final String _name;
	private String _value;
	private List _listeners;
	private boolean _enabled;
	private boolean _prefersDefaultWidth;

	/**
	 * Create a new SubmitButton.
	 * 
	 * @param name
	 *            the name of the button, must be unique within the page.
	 * @param value
	 *            the value of the button
	 */
	public SubmitButton(String name, String value) {
		Util.checkName(name);
		_name = name;
		_value = value;
		_listeners = new ArrayList(1);
		_enabled = true;
		_prefersDefaultWidth = true;
	}

	/**
	 * Create a new SubmitButton.
	 * 
	 * @param name
	 *            set the value of the button to the given name
	 */
	public SubmitButton(String name) {
		this(name, name);
	}

	public final String getName() {
		return _name;
	}

	public List searchForName(Component c) {
		if (c == this) {
			return Collections.singletonList(_name);
		}
		return null;
	}

	public String getFullyQualifiedName(RequestContext context) {
		return context.getPage().getFullyQualifiedName(this);
	}

	/**
	 * Generates a name, composed by this object's name and the value, for use
	 * in &lt;input name=&quot;value&quot;&gt; elements.<br>
	 * The generated name consists of the name of this object and the given
	 * value, separated by a ':'. The value part of the name is hex encoded:
	 * <code><em>myName</em>:<em>encodedValue</em>:</code>
	 */
	public final String getValueEncodedName(RequestContext context,
			String value, boolean fullyQualified) {
		// Example: name "btn" and value "A" give "btn:41:", because "A" is the single UTF-8 byte
		// 0x41. A null or empty value gives "btn::". The trailing ':' marks where the hex part
		// ends when the name is parsed back.
		return new StringBuffer()
				.append(fullyQualified ? getFullyQualifiedName(context)
						: getName()).append(NAME_VALUE_ENCODING_SEPARATOR)
				.append(encode(value)).append(NAME_VALUE_ENCODING_SEPARATOR)
				.toString();
	}

	public String getValue() {
		return _value;
	}

	public void addSubmitButtonListener(SubmitButtonListener listener) {
		// A listener that is already registered, judged by equals, is not added a second time.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	/**
	 * A disabled button cannot be pressed.
	 * 
	 * @return true if the button is enabled
	 */
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Enable or disable the button.
	 * 
	 * @param enabled
	 *            true for enabled, false for disabled.
	 */
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	protected void fireEvent(SubmitButtonEvent event) throws IOException,
			PageException {
		// Listeners run in registration order. An exception from one of them stops the remaining
		// ones.
		for (Iterator i = _listeners.iterator(); i.hasNext();) {
			SubmitButtonListener l = (SubmitButtonListener) i.next();
			l.buttonPressed(event);
		}
	}

	public final void dispatchSubmitButtons(RequestContext context)
			throws InvalidRequestException, IOException, PageException {
		final String fullyQualifiedName = getFullyQualifiedName(context);
		RequestParameters parameters = context.getParameters();
		String value = (String) parameters.get(fullyQualifiedName);

		// Variables may change from this point on
		String xString = (String) parameters.get(fullyQualifiedName + ".x");
		String yString = (String) parameters.get(fullyQualifiedName + ".y");
	
		boolean isNameValueEncoded = false;

		// If no button name is matching this and no coordinate is clicked, try
		// to find an encoded value.
		if (value == null && xString == null && yString == null) {
			// Nothing matched the plain name, so look for a parameter named "<fqName>:<hex
			// value>:", which carries the value inside the name.
			String pattern = fullyQualifiedName + NAME_VALUE_ENCODING_SEPARATOR;
			String realName = parameters.findMatch(pattern);
			if (realName != null) {
				isNameValueEncoded = true;
				int endIndex = realName.indexOf(NAME_VALUE_ENCODING_SEPARATOR,
						pattern.length());
				// An empty hex part decodes to null. Re-encoding null gives the same "<fqName>::"
				// name, so the coordinate lookup still matches.
				value = decode(realName.substring(pattern.length(), endIndex));
				// Coordinates for an encoded image button arrive under the encoded name, for
				// example "btn:41:.x", so the name is rebuilt from the decoded value.
				realName = getValueEncodedName(context, value, true);
				xString = (String) parameters.get(realName + ".x");
				yString = (String) parameters.get(realName + ".y");
			}
		}

		// Check if clicked on a coordinate
		Point point = null;
		// Coordinates count only when both are present. A lone x or a lone y is ignored.
		if (yString != null && xString != null) {
			try {
				int x = Integer.parseInt(xString);
				int y = Integer.parseInt(yString);
				point = new Point(x, y);
			} catch (NumberFormatException e) {
				throw new InvalidRequestException(
						"At least one of the coordinate values is not a number: ("
								+ xString + ", " + yString + ").");
			}
			// A plain image click reports only the point. An encoded name keeps its decoded value
			// alongside the point.
			if (!isNameValueEncoded) {
				value = null;
			}
		}

		if (value != null || point != null) {
			// A press reaching a disabled button is an error and is never passed to the listeners.
			if (!_enabled) {
				throw new IllegalStateException(
						"Disabled button seems to be clicked: "
								+ fullyQualifiedName);
			}
			fireEvent(new SubmitButtonEvent(this, value, point, context));
			return;
		}
	}

	public final void dispatch(String action, RequestContext context) {
		/* this is a leaf component */
	}

	public final void update(RequestContext context) {
		/* this is a leaf component */
	}

	/**
	 * A button has no input that could be invalid.
	 */
	public boolean validateInput() {
		return true;
	}

	/**
	 * If this method returns true, then the width attribute is not put into the
	 * generated &lt;input type=&quot;submit&quot;.../&gt; tag. It uses the
	 * default width of the browser.
	 * 
	 * @return true if the attribute is not to be set.
	 */
	public boolean prefersDefaultWidth() {
		return _prefersDefaultWidth;
	}

	public void setPrefersDefaultWidth(boolean prefersDefaultWidth) {
		_prefersDefaultWidth = prefersDefaultWidth;
	}

	public String toString() {
		return new StringBuffer().append("{ name=").append(_name).append(
				", value=").append(_value).append("}").toString();
	}

	// -- private ----------------------------------------------------------------------------

	private static final String encode(String value) {
		// null and "" both encode to "", which decode turns back into null rather than "".
		if (value == null || value.equals("")) {
			return "";
		}
		try
		{
		    // UTF-8 support is required of every JVM, so the catch below is not reached in
		    // practice.
		    return ByteArrayUtil.byteArrayToHexString(value.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		    throw new RuntimeException(e);
		}
	}

	private static final String decode(String value) {
		if (value == null || value.equals("")) {
			return null;
		}
		try
		{
            return new String(ByteArrayUtil.hexStringToByteArray(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		    throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e)
		{
            // An IllegalArgumentException from the hex conversion passes through unchanged.
            throw e;
		}
	}
}
