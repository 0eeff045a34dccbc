package com.belbelio.cm.htmlgui.browse.menu.registry;

import com.belbelio.cm.htmlgui.browse.ViewManager;
import com.belbelio.libs.page.Component;
import com.belbelio.libs.page.Drawable;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.FormComponent;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base class for toolbar items represented by HTML components.
 */
public abstract class CustomItem extends AbstractItem
		implements ToolbarItem, Drawable {

	// The item is shared by all sessions: each browse page has its own form, by its view manager.
	private final Map _forms = new WeakHashMap();
	// The manager of the page that this thread serves, set by getForm(manager) for render and buttonPressed.
	private final ThreadLocal _manager = new ThreadLocal();

	/**
	 * Component shown in the toolbar in place of an icon. Toolbar wraps the item in a CustomEntry.
	 */
	public abstract Component getComponent(ViewManager manager);

	/** Makes the manager the one of the page that this thread serves, and returns its form, or null. */
	protected Form getForm(ViewManager manager) {
		_manager.set(manager);
		return getForm();
	}

	/** The form of the page that this thread serves. */
	protected Form getForm() {
		synchronized (_forms) {
			return (Form) _forms.get(_manager.get());
		}
	}

	/** Keeps for the manager a new form of the field and an OK button that the listener hears. */
	protected Form putForm(ViewManager manager, FormComponent field, SubmitButtonListener listener) {
		Form form = new Form(getId());
		form.add(field);
		SubmitButton button = new SubmitButton("ok");
		button.addSubmitButtonListener(listener);
		form.add(button);
		synchronized (_forms) {
			_forms.put(manager, form);
		}
		return form;
	}

	/** The manager of the page that this thread serves. */
	protected ViewManager getManager() {
		return (ViewManager) _manager.get();
	}

}
