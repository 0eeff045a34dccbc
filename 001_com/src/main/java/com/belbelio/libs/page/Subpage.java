package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A subpage is a page, which displays something over the whole area of a window. It is shown
 * temporarily by the parent component, but does not belong to this.
 * <p>
 * To use a subpage you have to: write a method {@link #prepareEntered(RequestContext, Object) prepareEntered()}, with
 * gets called when {@link #enter(RequestContext, String, Object, PageReturnListener) entered}. The method can be used to
 * initialize a subpage with a context. This is the only way, how a subpage can get parameters or an
 * object. The system ensures, that the page is not being re-entered using the 'back' button.
 * To leave a page you have to call a {@link #leave(RequestContext, boolean)} method. Maybe you want to attach a
 * {@link PageReturnListener} to the return event.
 * </p>
 * <p>
 * REMARK: Do not store a reference to a subpage over more than one request. Otherwise it is not
 * possible to re-enter a subpage a second time.
 * </p>
 */
public abstract class Subpage extends Page implements DialogPage {

	private static Log _log = LogFactory.getLog(Subpage.class);

	private Page _returnPage = null;

	private PageReturnListener _returnListener = null;

	private boolean _entered;

	private static final String ENTERED = "entered";

	private boolean _needsToBeClosed = false;

	protected Subpage(String name) {
		super(name);
		_entered = false;
	}

    /**
     * Stores the return data, then runs prepareEntered, then redirects to this page unless
     * prepareEntered already redirected elsewhere.
     */
    private final synchronized void enter(RequestContext context, Object data,
            PageReturnListener returnListener, Page returnPage,
            boolean needsToBeClosed) throws IOException, PageException {
        if (context.isRedirectedAway())
        {
            throw new IllegalStateException("Page '" + getFullName()
                    + "'cannot be entered, redirected away!");
        }

        _returnPage = returnPage;
        _returnListener = returnListener;
        _needsToBeClosed = needsToBeClosed;

        final StringBuffer myUri = PageServlet.getRawPageUri(this.getFullName());
        myUri.append('?');
        myUri.append(ENTERED);
        myUri.append('=');
        // This is the count of the redirect request that follows, which dispatch checks. For
        // example, request 7 produces "?entered=8".
        myUri.append(context.getRequestCount() + 1); // -next request count-

        _log.debug("Entering '" + this.getFullName()
                + "' from '" + context.getPage().getFullName()
                + "'. Return page: " + returnPage.getFullName());

        context.setTargetPage(this);

        prepareEntered(context, data);

		_log.debug("Entered '" + this.getFullName() + "'.");

		if (!context.isRedirectedAway()) // subpage hasn't caused a redirect
		{
            redirect(context, URI.create(myUri.toString()));
		}
		else
		{
			// prepareEntered redirected away, so no request carrying "entered" will follow. The
			// page is marked entered directly, but only when there is a return page.
			_entered = returnPage != null;
		}
	}

	/**
	 * Forwards the user to the target page with the specified name. "this" page must be the target
	 * page of the context.
	 */
	protected final synchronized void forward(RequestContext context,
			String pageName, Object data) throws IOException, PageException {

		final PageManager pageManager = SystemInfo.getInstance()
				.getPageManager();
		// The named page must be a Subpage, otherwise the cast fails.
		final Subpage subpage = (Subpage) pageManager.getPage(pageName);

		_log.debug("Forward to '" + pageName + "'");

		// remove entered
		_entered = false;
		pageManager.removePage(this.getFullName());

		subpage.enter(context, data, _returnListener, _returnPage,
				_needsToBeClosed);
	}

	/**
	 * Enter the subpage with the given name.
	 * 
	 * @param ctx
	 * @param pageName
	 * @throws IOException 
	 * @throws PageException 
	 */
	public static void enter(RequestContext ctx, String pageName, Object data,
			PageReturnListener listener, Page returnPage,
			Boolean needsToBeClosed) throws IOException, PageException {
		final PageManager pageManager = SystemInfo.getInstance()
				.getPageManager();
		// Without an explicit return page, control returns to the page that is current in the
		// context.
		if (returnPage == null) {
			returnPage = ctx.getPage();
		}
		Subpage subpage = (Subpage) pageManager.getPage(pageName);

		// With no explicit flag, the window is closed on leave only when the return page is not
		// itself a DialogPage.
		boolean close = needsToBeClosed == null ? !(returnPage instanceof DialogPage)
				: needsToBeClosed.booleanValue();

		subpage.enter(ctx, data, listener, returnPage, close);
	}

	public static void enter(RequestContext ctx, String pageName, Object data,
			PageReturnListener listener) throws IOException, PageException {
		enter(ctx, pageName, data, listener, null, null);
	}

	protected final void dispatch(RequestContext context)
			throws InvalidRequestException, IOException,
			OutOfSequenceException, PageException {
		// The first request after entering must carry "entered" equal to the current request
		// count. A missing count or another number, for example from the back button, is out of
		// sequence. A non-number is invalid. Later requests skip this check.
		if (!_entered) {
			final RequestParameters parameters = context.getParameters();
			_log.debug((new StringBuffer()).append("parameters = ").append(
					parameters).toString());
			final String countString = (String) parameters.get(ENTERED);
			if (countString == null) {
				throw new OutOfSequenceException(context,
						"This page cannot be requested directly: " + getName());
			}

			try {
				final int count = Integer.parseInt(countString);
				if (count != context.getRequestCount()) {
					throw new OutOfSequenceException(context, "This page '"
							+ getName() + "' is requested out of sequence. "
							+ "URL enter count = " + count
							+ ", context request count = "
							+ context.getRequestCount() + ".");
				}
			} catch (NumberFormatException e) {
				throw new InvalidRequestException(
						"Cannot parse request count: " + countString);
			}
		}

		_entered = true;
		super.dispatch(context);
	}

	/**
	 * Subclasses can use this method to initialize a subpage with parameters.
	 * 
	 * @param context
	 * @param data
	 * @throws IOException 
	 * @throws PageException 
	 */
	protected abstract void prepareEntered(RequestContext context, Object data)
			throws IOException, PageException;

	public final void leave(RequestContext context, boolean reloadParentFrame)
			throws IOException, PageException {
		this.leave(context, null, reloadParentFrame);
	}

	protected void leave(final RequestContext context, Object result,
				boolean reloadParentFrame) throws IOException, PageException {

			// _returnPage is set only by enter, so leave needs a prior enter.
			if (_returnPage == null) {
				throw new IllegalStateException(
						"Cannot leave because page was not entered:" + getName());
			}

			// The return page's top-level page is what gets closed back to or redirected to.
			final Page pageToReload = _returnPage.getTopLevelPage();

			_log.debug("Return from '"
					+ PageServlet.getRawPageUri(this.getFullName()) + "' to '"
					+ _returnPage.getFullName() + "'.");

			// The listener runs before the close or redirect decision, so a redirect it issues
			// takes precedence.
			if (_returnListener != null) {
				_returnListener.returning(new PageReturnEvent(this, result,
						context));
			}

			_entered = false;

			if (!context.isRedirectedAway())
			{
				// Closing the window needs JavaScript. Without it, the user is redirected to the
				// return page instead.
				if (_needsToBeClosed
						&& SessionData.getInstance().isJavaScriptEnabled()) {
					context.sendClose(reloadParentFrame, pageToReload);
				}
				else
				{
					redirect(context, pageToReload.getUri(null));
				}
			}
			else
			{
				if (_needsToBeClosed)
				{
					_log.warn("The page '"
							+ PageServlet.getRawPageUri(this.getFullName())
							+ "' cannot be closed because "
							+ "a redirect was issued"
							+ (_returnListener == null ? "."
									: ", maybe by the returnListener '"
											+ _returnListener + "'."));
				}
			}

			// The manager stops holding this instance, and the page it returns to becomes the
			// target.
			SystemInfo.getInstance().getPageManager().removePage(getFullName());
			pageToReload.markAsTargetPage(context);

			_log.debug("Returned from '" + this.getFullName() + "'.");
		}

	/**
	 * Returns the page to return to, when leave is called.
	 * 
	 * @return the return page
	 */
	public final Page getReturnPage() {
		return _returnPage;
	}
}
