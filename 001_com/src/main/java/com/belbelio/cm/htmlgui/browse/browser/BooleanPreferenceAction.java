/*
 * Changes a boolean entry in the session's user preferences. By default it flips the entry; once
 * setStateAfterActivation is called, it forces the entry to the given value instead. Each subclass
 * supplies the preference key, and the action is unavailable while the preferences mark that key
 * as fixed.
 */
package com.belbelio.cm.htmlgui.browse.browser;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.cm.htmlgui.browse.menu.registry.AbstractActionItem;
import com.belbelio.cm.htmlgui.browse.node.Node;
import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;

/**
 * Toggles or sets a boolean user preference.
 *
 */
abstract class BooleanPreferenceAction extends AbstractActionItem {

	/**
	 * Null keeps the action in toggle mode; any non-null value switches execute, isChecked and
	 * isExclusive to forcing mode.
	 */
	Boolean _targetState = null;

	public void setStateAfterActivation(boolean state) {
		_targetState = state;
	}

	public boolean isAvailable(ViewManager manager, Node selection) {
		return super.isAvailable(manager, selection)
							&& !SessionData.getInstance().getPreferences().isFixed(getUserPreferenceKey());
	}

	protected abstract String getUserPreferenceKey();

	protected boolean isAvailableForBrowseManagersOnly() {
		return false;
	}

	public void execute(
			ViewManager viewManager, RequestContext context,
			Node eventSource, boolean shouldFocusSelectedNode)
					throws PageException, IOException {
		if (actionForcesPreference()) {
			// Writes the forced value whatever the current one is, so activating the action again
			// leaves the preference unchanged.
			SessionData.getInstance().getPreferences().setBoolean(getUserPreferenceKey(), _targetState);
		} else {
			SessionData.getInstance().getPreferences().toggleBoolean(getUserPreferenceKey());
		}
	}

	public boolean isChecked(ViewManager manager) {
		// In toggle mode the item is checked when the preference is true; in forcing mode it is
		// checked when the preference equals the forced value, e.g. forced false and stored false
		// gives checked.
		boolean targetState = true;
		if (actionForcesPreference()) {
			targetState = _targetState;
		}
		return targetState == SessionData.getInstance().getPreferences()
				.getBoolean(getUserPreferenceKey());
	}

	public boolean isExclusive() {
		return actionForcesPreference();
	}

	private boolean actionForcesPreference() {
		return _targetState != null;
	}

}
