package com.belbelio.cm.htmlgui.browse.component;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;

import java.io.IOException;
import java.util.Collection;

/** Used for fields that use their own subpages for entering the value. */
public interface SubpageField extends Field {

	/**
	 * Enters the subpage for the specified affectedNodes.
	 * 
	 * @param context
	 * @param subpage
	 *            the subpage to use.
	 * @param fallThrough
	 *            whether to fall through.
	 * @param affectedNodes
	 *            for this field.
	 */
	void enterSubpage(RequestContext context, Page subpage, boolean fallThrough,
			Collection affectedNodes) throws IOException, PageException;


	/**
	 * Returns whether this field wants to "fall through", that means not
	 * displaying the ancestor Page but directly entering the selection Page of
	 * it.
	 * 
	 * @return true, if this field wants to "fall through", that means not
	 *         displaying the ancestor Page but directly entering the selection
	 *         Page of it.
	 */
	boolean wantsFallThrough();


	void setListener(Listener listener);


	/**
	 * The subpage's name.
	 * 
	 * @return the subpage's name.
	 */
	String getPageName() throws OifException;



	public interface Listener {

		/**
		 * Called when the user returns from the field's subpage.
		 * 
		 * @param context
		 * @param field from which this call originates.
		 * @param cancelCalled whether the "Cancel" button of the subpage was pressed.
		 * @throws IOException
		 * @throws PageException
		 */
		void returningFromFieldSubpage(RequestContext context,
							  SubpageField field,
							  boolean cancelCalled)
				throws IOException, PageException;
	}
}
