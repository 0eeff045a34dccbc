package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.MicrotranPage;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the basis for microtran pages that implement
 * input forms.
 *
 * <p>A FormPage keeps a data source (a map) in the attributes of its
 * microtran. The data source is filled in the initial stage of the page,
 * updated from the request when the user submits the form and committed
 * when the user pushes the "OK" button. The "abort" and "back" buttons
 * revert the data source to the copy that was stored before redirecting
 * to a sub page.
 *
 * <h4>Subclass responsibilities:</h4>
 * All the sub page views should be created in the
 * {@link #initSubViews()} method.<br>
 * If the data source must be initialized from the outside,
 * override {@link #retrieveDataSource()}; to commit the data,
 * override {@link #commitDataSources()}.
 *
 * <p>The superclass actions for the submit button names "ok", "abort" and "back"
 * (convenience methods {@link #getOkButtonAsHTML()},
 * {@link #getAbortButtonAsHTML()} and {@link #getBackButtonAsHTML()})
 * may be overwritten if required.
 */
public abstract class FormPage extends MicrotranPage {
	/**
	 * Key for the button used in submit forms to OK the selections made.
	 */
	public static final String KEY_BUTTON_OK = "ok";
	public static final String LCL_BUTTON_OK = "button_ok";
	/**
	 * Key for the button used in submit forms to abort the operation. <br>
	 * Localized value = {@value #LCL_BUTTON_ABORT}
	 */
	public static final String KEY_BUTTON_ABORT = "abort";
	public static final String LCL_BUTTON_ABORT = "button_abort";
	/**
	 * Key for the button used in submit forms to return to the previous page. <br>
	 * Localized value = {@value #LCL_BUTTON_BACK}
	 */
	public static final String KEY_BUTTON_BACK = "back";
	public static final String LCL_BUTTON_BACK = "button_back";
	/**
	 * The microtran attribute key under which the data source is stored.
	 */
	public static final String KEY_DATA_SOURCE = "dataSource";

	private static final String KEY_DATA_SOURCE_COPY = "datasource_copy";

	private static Log _log = LogFactory.getLog(MicrotranPage.class);

	//
	// initialization of pages
	// -----------------------

	protected void initPage()
		throws FatalErrorException, RedirectException, StartMicrotranException
	{
		super.initPage();
		initDataSources();
		initSubViews();
	}

	/**
	 * Hook for installing a button dispatcher for this page's view subtree.
	 * The default implementation does nothing.
	 */
	protected void initSubViewButtonDispatcher()  {
	}

	/**
	 * Initializes the data sources for this page.
	 * It only checks if the page is in the initial or "first" stage.
	 * <p>
	 * The implementation in this class merely distinguishes between initial
	 * and normal stages for pages, it cannot be overridden by subclasses.
	 * Therefore, the initial stage method and the normal stage method
	 * are separated.
	 * <p>
	 * @see #initDataSourcesInInitialStage()
	 * @see #initDataSourcesInNormalStage()
	 */
	protected final void initDataSources() throws FatalErrorException {
		String pageName = getClass().getName();
		if (getMicrotran().isInInitialStageForPage(pageName)) {
			initDataSourcesInInitialStage();
			getMicrotran().terminateInitialStageForPage(pageName);
		}
		else	initDataSourcesInNormalStage();
	}

	/**
	 * Called in initial stage from within {@link #initDataSources()}.
	 * <p>
	 * The default implementation calls {@link #retrieveDataSource()}.
	 * On a top level page the result becomes the new data source
	 * (see {@link #setDataSource}); on a sub page it is merged into
	 * the existing data source.
	 * @see #retrieveDataSource()
	 * @see #setDataSource(Map)
	 */
	protected void initDataSourcesInInitialStage() throws FatalErrorException {
		Map dataSource = retrieveDataSource();
		if (getMicrotran().hasParentPage())
			getDataSource().putAll(dataSource);
		else	setDataSource(dataSource);
	}

	/**
	 * Called in the normal stage from within {@link #initDataSources()}.
	 * The default implementation only returns.
	 */
	protected void initDataSourcesInNormalStage() throws FatalErrorException {
	}

	/**
	 * Retrieves this page's data source. Called by the default
	 * implementation of {@link #initDataSourcesInInitialStage()}.  The default
	 * implementation merely returns an empty HashMap.
	 * <p>
	 * @see #initDataSourcesInInitialStage()
	 */
	protected Map retrieveDataSource() throws FatalErrorException {
		return new HashMap();
	}

	/**
	 * Returns the data source used by this FormPage.
	 */
	protected Map getDataSource()  {
		return (Map)getMicrotran().getAttribute(KEY_DATA_SOURCE);
	}

	/**
	 * Sets the data source by storing a copy of the given map
	 * in the microtran attributes.
	 */
	protected void setDataSource(Map dataSource)  {
		getMicrotran().setAttribute(KEY_DATA_SOURCE,
						new HashMap(dataSource));
	}

	/**
	 * Overwritten for parameter delivery to the child views.
	 * Looks the key up in the data source first.
	 */
	protected Object get(String key)  {
		Map dataSource = getDataSource();
		Object	value = null;
		if (dataSource != null)
			value = dataSource.get(key);
		return (value != null) ? value : super.get(key);
	}

	//
	// action methods
	// --------------

	protected void actionNoButtonPressed()
		throws FatalErrorException, RedirectException, StartMicrotranException
	{
		actionComplete();
	}

	protected void actionSubmitButton()
		throws FatalErrorException, RedirectException, StartMicrotranException
	{
		if (isButtonPressed(KEY_BUTTON_ABORT))
			actionAbort();
		else if (isButtonPressed(KEY_BUTTON_OK))
			actionComplete();
		else if (isButtonPressed(KEY_BUTTON_BACK))
			actionBack();
		else	super.actionSubmitButton();
	}

	/**
	 * Updates the data source from the current request.
	 * Used by actions involving, in one or the other way, the user pushing
	 * the submit button at the end of the page.
	 * <p>
	 * Delegates the call to {@link #updateAllFromRequest(Map,Map)}
	 * invoking it on its subviews.
	 */
	protected void updateDataSourceFromRequest() throws NormalErrorException {
		_log.debug("requestParameters:" + getParameters().toString());
		updateAllFromRequest(getParameters(), getDataSource());
	}

	/**
	 * The implementation calls
	 * <ul>
	 * <li>first {@link #updateDataSourceFromRequest()}
	 * <li>then {@link #atComplete()} and
	 * <li>finally {@link MicrotranPage#returnFromSubPage()}
	 *	in case of a sub page, or
	 * <li> 	   {@link MicrotranPage#returnFromMicrotran()}
	 *	in case of a microtran.
	 * </ul>
	 * @see #atComplete()
	 * @see #commitDataSources()
	 * @see #atAbort()
	 */
	protected final void actionComplete()
		throws FatalErrorException, RedirectException
	{
		try {
			updateDataSourceFromRequest();
			atComplete();
			if (getMicrotran().hasParentPage())
				returnFromSubPage();
			else	returnFromMicrotran();
		}
		catch (NormalErrorException e) {
			redirectToNormalError(e);
		}
	}

	protected final void actionAbort()
		throws FatalErrorException, RedirectException
	{
		try {
			atAbort();
			if (getMicrotran().hasParentPage())
				abortSubPage();
			else	abortMicrotran();
		}
		catch (NormalErrorException e)	{ redirectToNormalError(e); }
	}

	protected final void actionBack()
		throws FatalErrorException, RedirectException
	{
		try {
			updateDataSourceFromRequest();
			if (!getMicrotran().hasParentPage()) {
				if (getMicrotran().isSingleCommitMicrotran()) {
					HTTPURL previousPageURL = getMicrotran().removeFromPageHistory();
					atBack();
					if (previousPageURL == null)
						throw new IllegalStateException("no previous microtran page");
					getMicrotran().progress();
					getMicrotran().encodeURL(previousPageURL);
					throw new RedirectException(previousPageURL);
				}
				else	throw new UnsupportedOperationException("the 'back' operation is not allowed in microtrans supporting multiple commits");
			}
			else	throw new UnsupportedOperationException("the 'back' operation is not allowed in pages having a parent page");
		}
		catch (NormalErrorException e)	{ redirectToNormalError(e); }
	}

	protected final void actionForward(HTTPURL forwardURL)
		throws RedirectException
	{
		if (!getMicrotran().hasParentPage()) {
			if (forwardURL == null)
				throw new IllegalStateException("no next microtran page");
			getMicrotran().progress();
			getMicrotran().encodeURL(forwardURL);
			if (getMicrotran().isSingleCommitMicrotran())
				getMicrotran().addToPageHistory();
			throw new RedirectException(forwardURL);
		}
		else	throw new UnsupportedOperationException("the 'forward' operation is not allowed in pages having a parent page");
	}

	//
	// called by actions
	// -----------------

	/**
	 * This method can be used by subclasses to
	 * define which errorcodes of
	 * XMLAPIServerAnswerExceptions should be interpreted as severe error.
	 * @see #atComplete()
	 */
	protected int[] fatalErrorCodes() {
		return null;
	}

	/**
	 * This method can be used by subclasses to
	 * define further errorcodes that should be interpreted as severe error.
	 * The default implementation returns null.
	 *
	 * @see #atComplete()
	 */
	protected int[] globalFatalErrorCodes()	{ return null; }

	/**
	 * Called by the OK or complete button action.
	 * <ul>
	 * 	<li>on a sub page of a single commit microtran, removes the stored
	 * 	copy of the data source
	 * 	<li>otherwise commits the data source
	 * </ul>
	 * <p>
	 * @throws FatalErrorException if the method encounters
	 * an unexpected error condition.
	 * @throws NormalErrorException if the commit failed with an error
	 * that is not considered fatal.
	 * @see #actionComplete()
	 * @see #commitDataSources()
	 */
	protected void atComplete()
		throws FatalErrorException, NormalErrorException, RedirectException
	{
		Microtran microtran = getMicrotran();
		// sub pages of single commit microtrans leave the commit to the top level page
		if (!microtran.hasParentPage() || !microtran.isSingleCommitMicrotran()) {
			try	{ commitDataSources(); }
			catch (XMLAPIServerAnswerException xe) {
				XMLAPICode code = xe.getCode();
				int	errorCode = xe.getErrorCode();
					// divide into normal and severe errors
					// by using a set of error codes
					int[] specificFatalCodes = fatalErrorCodes();
					int[] globalFatalCodes = globalFatalErrorCodes();
					if (specificFatalCodes == null)
						specificFatalCodes = new int[0];
					Arrays.sort(specificFatalCodes);
					if (globalFatalCodes == null)
						globalFatalCodes = new int[0];
					Arrays.sort(globalFatalCodes);
					// check both code arrays
					if   (Arrays.binarySearch(specificFatalCodes,
								errorCode) < 0
						&& Arrays.binarySearch(globalFatalCodes,
								errorCode) < 0
						&& !code.containsPayloadLevelError()
					)
					throw new NormalErrorException(xe);
						// no fatal error
				throw new FatalErrorException(xe);
					// fatal error
			}
			catch (FatalErrorException e) { throw e; }
			catch (NormalErrorException e) { throw e; }
			catch (LocalizableException e) {
				throw new FatalErrorException(e);
			}
		}
		else if (microtran.hasParentPage())
			removeDataSourceCopy();
	}

	/**
	 * Override this method to commit the data.
	 * The data source was already updated from the request
	 * before {@link #atComplete()} was called.
	 * Do not call this method on your own,
	 * but rely on the fact that it is called by {@link #atComplete()}.
	 * <p>
	 * The default implementation just returns.
	 * <p>
	 * @throws RedirectException if the processing stops on this page.
	 * @throws LocalizableException if the commit failed.
	 * @see #atComplete()
	 */
	protected void commitDataSources()
		throws RedirectException, LocalizableException
	{
	}

	/**
	 * Called by this class when the ABORT button is pushed.
	 * The data source is not updated from the request.
	 * <p>
	 * On a sub page, reverts the data source to the copy stored
	 * before redirecting to the sub page.
	 * <p>
	 * @throws FatalErrorException if the method encounters
	 * an unexpected error condition.
	 * @throws NormalErrorException if a normal error occurs.
	 * @see #actionAbort()
	 */
	protected void atAbort() throws FatalErrorException, NormalErrorException {
		if (getMicrotran().hasParentPage())
			setDataSourceCopyAsDataSource(); // revert the state
	}

	private void storeDataSourceCopy(String target) {
		getMicrotran().setAttribute(getDataSourceCopyKey(target),
									new HashMap(getDataSource()));
	}

	/**
	 * Reverts to the dataSource as it was before the subpage intervened.
	 */
	private void setDataSourceCopyAsDataSource()  {
		Map copy = (Map)
			getMicrotran().getAttribute(getDataSourceCopyKey(getRequest()));
		if (copy != null)
			getMicrotran().setAttribute(KEY_DATA_SOURCE,
					new HashMap(copy));
		removeDataSourceCopy();
	}

	private void removeDataSourceCopy() {
		getMicrotran().removeAttribute(getDataSourceCopyKey(getRequest()));
	}

	private String getDataSourceCopyKey(HttpServletRequest request)  {
		String path = request.getServletPath();
		assert path.startsWith("/NPS/");
		path = path.substring(5);
		return getDataSourceCopyKey(path);
	}

	private String getDataSourceCopyKey(String subpage)  {
		return new StringBuffer().append(subpage)
                                 .append("_")
                                 .append(KEY_DATA_SOURCE_COPY)
                                 .toString();
	}

	/**
	 * Called by the back action before redirecting to the previous page.
	 * <p>
	 * The default implementation calls
	 * {@link #setDataSourceCopyAsDataSource()}.
	 * @throws FatalErrorException   if the method encounters
	 *			  an unexpected error condition.
	 * @throws NormalErrorException if a normal error occurs.
	 * @see #actionBack()
	 */
	protected void atBack() throws FatalErrorException, NormalErrorException {
		setDataSourceCopyAsDataSource();
	}

	//
	// HTML elements for submit buttons
	// --------------------------------

	/**
	 * Return the HTML required for the submit buttons.
	 * The default implementation returns
	 * OK button and abort button, suppressing back button.
	 * @see #getOkButtonAsHTML()
	 * @see #getAbortButtonAsHTML()
	 * @see #getBackButtonAsHTML()
	 */
	protected String getSubmitButtons() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getOkButtonAsHTML());
		buffer.append("\n");
		buffer.append(getAbortButtonAsHTML());
		return buffer.toString();
	}

	/**
	 * OK button with superclass action <code>actionComplete()</code>.
	 */
	protected String getOkButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_OK, getLocalizedString(LCL_BUTTON_OK));
	}

	/**
	 * Abort button with superclass action <code>actionAbort()</code>.
	 */
	protected String getAbortButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_ABORT, getLocalizedString(LCL_BUTTON_ABORT));
	}

	protected String getBackButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_BACK, getLocalizedString(LCL_BUTTON_BACK));
	}

	protected HeaderView getHeaderView() {
		HeaderView view = new HeaderView();
		installHeaderManipulator(view);
		return view;
	}

	//
	// overriden methods
	// -----------------

	protected void redirectToSubPage(String subPage, String pageAction,
			String afterCompletionAction, String afterAbortionAction)
		throws RedirectException
	{
		try	{ super.redirectToSubPage(subPage, pageAction, afterCompletionAction, afterAbortionAction); }
		catch (RedirectException e)	{
			storeDataSourceCopy(subPage);
			throw e;
		}
	}

	//
	// utitlities
	// ----------

	/**
	 * Tries to find a trailing number in a string. This method is required
	 * since in multiselect lists, the value is created as a String that has to
	 * be parsed to find the data object it came from.
	 */
	protected static int extractTrailingNumber (String string)
		throws IllegalArgumentException
	{
		int stringPtr = string.length() - 1;
		while (stringPtr >= 0 && Character.isDigit(string.charAt(stringPtr)))
			stringPtr--;
		if (stringPtr == string.length() - 1) // no trailing digit
			throw new IllegalArgumentException(
							"String does not have trailing number: "
							+ string);
		string = string.substring(stringPtr + 1);
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

}
