/*
 * Immutable event that SubmitButton.fireEvent hands to each listener: the pressed button is the
 * source, with the decoded value (or null), the image click point (or null) and the request
 * context of that request.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.util.Point;

import java.util.EventObject;

public class SubmitButtonEvent extends EventObject {

	private static final long serialVersionUID = -287185318667610919L;

	private final String _buttonName;
	private final String _value;
	private final RequestContext _context;
	private final Point _point;

	public SubmitButtonEvent(SubmitButton button, String value, Point point,
			RequestContext context) {
		super(button);
		// The name is read once here, so later lookups need no cast of getSource().
		_buttonName = button.getName();
		_value = value;
		_context = context;
		_point = point;
	}

	public RequestContext getContext()
	{
		return _context;
	}

	public String getValue()
	{
		return _value;
	}

	public Point getPoint()
	{
		return _point;
	}

	public String getButtonName()
	{
		return _buttonName;
	}

	public String toString() {
		return (new StringBuffer()).append(getClass().getName()).append(" ")
				.append(_buttonName).append("(").append(_value).append(", ")
				.append(_point).append(")").toString();
	}
}
