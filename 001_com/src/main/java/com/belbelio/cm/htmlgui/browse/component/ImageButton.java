package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.page.LinkButton;

/**
 * A {@link LinkButton} that renders itself as an image.
 */

public class ImageButton extends LinkButton {
	private String _normalIcon;
	private String _greyedIcon;
	private LocalizedString _alt;

	/**
	 * Instantiates a new button with the given name, the icon image and the
	 * alternative text.
	 */

	public ImageButton(String name, String icon, LocalizedString alt) {
		// The same icon serves both states, so an inactive button looks like an active one.
		this(name, icon, icon, alt);
	}

	/**
	 * Instantiates a new button with the given name, the two icon images and
	 * the alternative text.
	 */

	public ImageButton(String name, String normalIcon, String greyedIcon,
			LocalizedString alt) {
		super(name);
		_normalIcon = normalIcon;
		_greyedIcon = greyedIcon;
		_alt = alt;
	}

	/**
	 * Returns the icon image according to the "active" state.
	 */

	public String getIconName(boolean active) {
		// Returns the greyed icon when active is false.
		return active ? _normalIcon : _greyedIcon;
	}

	/**
	 * Returns the alternative text of the button. This could be used as a tooltip.
	 *
	 * @return the alternative text
	 */

	public LocalizedString getAlternateText() {
		return _alt;
	}
}
