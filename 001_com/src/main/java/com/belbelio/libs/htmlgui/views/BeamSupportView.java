/*
 * Contract for a view whose value list shrinks by the values a request selects, grows by the
 * values given, and renders as HTML.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.List;

public interface BeamSupportView {
	public List removeSelectedValues(RequestParameters requestParameters);

	public void addValues(List values);

	public String asHTML();

	public void setTitlePoolKey(String key);

	public Object getValue();
}
