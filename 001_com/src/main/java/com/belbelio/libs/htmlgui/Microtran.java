package com.belbelio.libs.htmlgui;

import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.id.IdFactory;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Microtran is a class for combining HTML pages into one transaction.
 * It is the representing a state of a microtransaction, which is started
 * by opening the first page and either aborted or completed by closing one
 * of the next pages.
 *
 */
public final class Microtran
{
    private static Log _log = LogFactory.getLog(Microtran.class);

    /**
     * One factory is shared by all instances, so ids differ between microtrans.
     */
    private final static IdFactory ID_FACTORY = new DefaultIdFactory("m"); // generates unique ids

    private final static String KEY_PARENT_PAGE_URL = "parentPageUrl";
    private final static String KEY_AFTER_COMPLETION_ACTION = "afterCompletionAction";
    private final static String KEY_AFTER_ABORTION_ACTION = "afterAbortionAction";

    /**
     * Error data lives in _attributes, so setAttributes replaces or drops it too.
     */
    private final static String KEY_ERROR_MESSAGES = "errorMessage";
    private final static String KEY_ERROR_REFERENCES = "errorReferences";

    /**
     * Request parameter names written by encodeURL.
     */
    public final static String KEY_MICROTRAN_ID = "microtranId";
    public final static String KEY_MICROTRAN_STEP = "microtranStep";

    // a page's name ends with this suffix if and only if it is a JSP
    private final static String JSP_SUFFIX = ".jsp";

    /**
     * uniquely identifies a microtransaction in the process of generating a page
     */
    private String _id;

    /**
     * attributes associated with this microtran
     */
    private Map _attributes;

    /**
     * used to keep track of the current transaction's state
     */
    private long _currentStep;

    /**
     * used as redirection target after the microtransaction has been aborted
     */
    private HTTPURL _afterAbortionURL;

    /**
     * used as redirection target after the microtransaction has been completed
     */
    private HTTPURL _afterCompletionURL;

    /**
     * used while computing URLs for a (potentially new) page
     */
    private HTTPURL _currentPageURL;

    /**
     * Whether this is a single-commit microtran. Only single-commit microtrans
     * support a page history.
     */
    private boolean _isSingleCommitMicrotran;

    private Stack _pageHistory;

    /*
     * Used to record hierarchical parent page contexts in case of
     * nested microtrans, i.e. executing a sequence of
     * microtransactions as a separate action before the current
     * action is completed or aborted (performed).
     *
     * Data structure: (stack (map
     * (KEY_PARENT_PAGE_URL   . HTTP_URL)
     * (KEY_AFTER_COMPLETION_ACTION . STRING)
     * (KEY_AFTER_ABORTION_ACTION . STRING)))
     */
    private Stack _parentPageHistory;


    /**
     *  {name -> boolean} maps pages to boolean values to keep track
     *  of whether a page is in its initial stage
     **/
    private HashMap _initialStageMap;

    /**
     * Whether the microtran is still valid. An invalid microtran can still be
     * accessed through its interface, but is not meant to be used in further requests.
     **/
    private boolean _isValid;

    private final static String PAGE_HISTORY_DISABLED_MESSAGE =
        "page history not supported by multiple commit microtrans";

    public Microtran(String startPage, String afterCompletionURL, String afterAbortionURL)
        throws InvalidParameterException
    {
        this(startPage, new HTTPURL(afterCompletionURL), new HTTPURL(afterAbortionURL));
    }


    public Microtran(String startPage, HTTPURL afterCompletionURL, HTTPURL afterAbortionURL)
    {
        _startPage = startPage;
        // The id is fixed for the lifetime of the microtran.
        _id = ID_FACTORY.createId().toString();
        // Step 0 is the only state in which redirectToMicrotran is allowed.
        _currentStep = 0;
        _attributes = new HashMap();
        _afterAbortionURL = afterAbortionURL;
        _afterCompletionURL = afterCompletionURL;
        _currentPageURL = null;
        // Single-commit by default, so page history works until this is switched off.
        _isSingleCommitMicrotran = true;
        _pageHistory = new Stack();
        _parentPageHistory = new Stack();
        _initialStageMap = new HashMap();
        _isValid = true;
        // The start page begins in its initial stage.
        activateInitialStageForPage(startPage);
        // Error attributes are preset so the getters return empty values, not null. The list is
        // immutable: replace it with setErrorMessages rather than adding to it.
        setAttribute(KEY_ERROR_MESSAGES, Collections.EMPTY_LIST);
        setAttribute(KEY_ERROR_REFERENCES, new HashMap());
    }

    public String getId()
    {
        return _id;
    }

    public long getCurrentStep()
    {
        return _currentStep;
    }

    public HTTPURL getCurrentPageURL()
    {
        return _currentPageURL;
    }

    public void setCurrentPageURL(HTTPURL currentPageURL)
    {
        _currentPageURL = currentPageURL;
    }

    public HTTPURL getAfterCompletionURL()
    {
        return _afterCompletionURL;
    }

    public HTTPURL getAfterAbortionURL()
    {
        return _afterAbortionURL;
    }

    public void setAfterCompletionURL(HTTPURL afterCompletionURL)
    {
        _afterCompletionURL = afterCompletionURL;
    }

    public void setAfterAbortionURL(HTTPURL afterAbortionURL)
    {
        _afterAbortionURL = afterAbortionURL;
    }

    public boolean isSingleCommitMicrotran()
    {
	return _isSingleCommitMicrotran;
    }

    public void setIsSingleCommitMicrotran(boolean isSingleCommitMicrotran)
    {
	_isSingleCommitMicrotran = isSingleCommitMicrotran;
    }

    /**
     * strip the suffix ".jsp" from the name of the page
     */
    private String trimPageName(String pageName)
    {
	if (pageName.endsWith(JSP_SUFFIX))
	{
	    // Cuts at the last dot, which here is the suffix's: "edit.jsp" becomes "edit" and
	    // "a.b.jsp" becomes "a.b". "edit" and "edit.jsp" therefore share one entry.
	    pageName = pageName.substring(0, pageName.lastIndexOf("."));
	}
	return pageName;
    }


    public boolean isInInitialStageForPage(String pageName)
    {
	pageName = trimPageName(pageName);
	Boolean isInInitialStage = (Boolean)_initialStageMap.get(pageName);
	// A page never seen before is registered and reported as being in its initial stage.
	if (isInInitialStage == null)
	{
	    activateInitialStageForPage(pageName);
            isInInitialStage = (Boolean) _initialStageMap.get(pageName);
        }
        return isInInitialStage;
    }

    public void activateInitialStageForPage(String pageName)
    {
	_initialStageMap.put(trimPageName(pageName), Boolean.TRUE);
    }

    public void terminateInitialStageForPage(String pageName)
    {
	_initialStageMap.put(trimPageName(pageName), Boolean.FALSE);
    }


    public boolean isCorrectStep(long step)
    {
	// Only the exact current step matches: after two progress() calls only 2 is accepted, and
	// older steps fail.
	return (step == _currentStep);
    }

    /**
     * Set the value of a user-specified attribute key for this microtranEx
     * @param key the attribute key
     * @param value the attribute value
     */
    public void setAttribute(String key, Object value)
    {
	_attributes.put(key, value);
    }

    /**
     * Set the value of a user-specified attribute key for this microtranEx.
     * In case the attribute is either not existing or its value is <code>null</code>,
     * it is set to the specified value.
     * @param key the attribute key
     * @param value the attribute value
     */
    public void setAttributeIfUninitialized(String key, Object value)
    {
	// Also overwrites a key whose stored value is null, not just a missing key.
	if (_attributes.get(key) == null)
	{
	    _attributes.put(key, value);
	}
    }


    /**
     * Get the value of a user-specified attribute key of this microtranEx
     * @param key the attribute key
     * @return the attribute value or null if the key is unknown
     */
    public Object getAttribute(String key)
    {
	return _attributes.get(key);
    }

    /**
     * Get the value of a user-specified attribute key of this microtranEx.
     * If the value of the attribute is <code>null</code> the default value
     * is returned instead.
     * @param key the attribute key
     * @param defaultValue default value to return if the currently stored
     *        value is null
     * @return the attribute value or the default value
     */
    public Object getAttribute(String key, Object defaultValue)
    {
	Object value = _attributes.get(key);
	return (value == null) ? defaultValue : value;
    }


    /**
     * Remove the specified key from the microtran
     * @param key the name of the key to remove.
     */
    public void removeAttribute(String key)
    {
        _attributes.remove(key);
    }

    public void setAttributes(Map attributes)
    {
	// Replaces the map by reference, so later setAttribute calls write into the caller's map.
	// Error keys are not re-added, so the error getters may return null.
	_attributes = attributes;
    }



    public List getErrorMessages()
    {
	return (List)getAttribute(KEY_ERROR_MESSAGES);
    }

    public Map getErrorReferences()
    {
       return (Map)getAttribute(KEY_ERROR_REFERENCES);
    }

    public void setErrorMessages(List errorMessages)
    {
	setAttribute(KEY_ERROR_MESSAGES,errorMessages);
    }

    public void setErrorReferences(Map errorReferences)
    {
	setAttribute(KEY_ERROR_REFERENCES,errorReferences);
    }

    public void unregisterErrors()
    {
	setAttribute(KEY_ERROR_MESSAGES, Collections.EMPTY_LIST);
       	setAttribute(KEY_ERROR_REFERENCES, new HashMap());
    }

    public void progress()
    {
	_currentStep += 1;
    }

    /**
     * push a URL onto the page history stack of this microtran
     * @param page the URL to push
     * @throws UnsupportedOperationException if this is a multi-commit transaction
     */
    public void addToPageHistory(HTTPURL page)
    {
	// Multi-commit microtrans throw instead of silently ignoring the push.
	if (_isSingleCommitMicrotran)
	{
	    _pageHistory.push(page);
	}
	else throw new UnsupportedOperationException(PAGE_HISTORY_DISABLED_MESSAGE);
    }


    /**
     * push the current URL onto the page history stack of this microtran
     */
    public void addToPageHistory()
    {
	// Pushes null if no current page URL has been set.
	addToPageHistory(_currentPageURL);
    }


    public HTTPURL removeFromPageHistory()
    {
	if (_isSingleCommitMicrotran)
	{
	    // An empty history yields null. A multi-commit microtran throws even when its history is
	    // empty.
	    if (!_pageHistory.isEmpty())
	    {
		return (HTTPURL)_pageHistory.pop();
	    }
	    else
	    {
		return null;
	    }
	}
        else
	{
	    throw new UnsupportedOperationException(PAGE_HISTORY_DISABLED_MESSAGE);
	}
    }

    public void encodeURL(HTTPURL url)
    {
        // Both parameters are needed so the next request can be matched to this microtran and
        // checked with isCorrectStep.
        url.setValueForParameter(KEY_MICROTRAN_ID,getId());
        url.setValueForParameter(KEY_MICROTRAN_STEP, String.valueOf(getCurrentStep()));
    }

    private String _startPage;

    public void redirectToMicrotran(HttpServletRequest request, HttpServletResponse response)
    throws IOException
    {
	// Only allowed before the first progress(). The redirect goes to the start page carrying this
	// id and step 0.
	if (getCurrentStep() == 0)
	{
	    HTTPURL redirectURL = HtmlGUIUtils.urlForPage(_startPage, request);
	    encodeURL(redirectURL);
	    String redirectURLString = redirectURL.toRedirectURLString(response);
	    _log.debug("redirect to URL: " + redirectURLString );
	    response.sendRedirect(redirectURLString);
        }
	else
	{
	    throw new IllegalStateException("microtran with id " + getId() + " has been already started");
    	}
    }

    /**
     * Record the page and embedding action which must be executed
     * after the current microtransaction has been successfully
     * completed or aborted, in order to process the parent page.
     *
     * @param parentPage the URL of the parent page
     * @param afterCompletionAction the embedding action after
     *     successful completion of the current child microtransaction
     * @param afterAbortionAction the embedding action after aborting
     *     the current child microtransaction
     */
    public void addToParentPageHistory(HTTPURL parentPage,
                                       String afterCompletionAction,
                                       String afterAbortionAction)
    {
        // One entry per nesting level; the top of the stack is the innermost parent.
        HashMap parentPageSpec = new HashMap();
	parentPageSpec.put(KEY_PARENT_PAGE_URL, parentPage);
	parentPageSpec.put(KEY_AFTER_COMPLETION_ACTION, afterCompletionAction);
	parentPageSpec.put(KEY_AFTER_ABORTION_ACTION, afterAbortionAction);
	_parentPageHistory.push(parentPageSpec);
    }

    public boolean hasParentPage()
    {
      return !_parentPageHistory.isEmpty();
    }

    private HTTPURL getParentPageURL(String pageAction, boolean remove)
    {
	if (!_parentPageHistory.isEmpty())
	{
            HashMap parentPageSpec;
            // remove pops the entry; otherwise peek leaves it for later calls.
            if (remove)
	    {
		parentPageSpec = (HashMap) _parentPageHistory.pop();
            }
	    else
	    {
		parentPageSpec = (HashMap) _parentPageHistory.peek();
            }
	    HTTPURL url = (HTTPURL) parentPageSpec.get(KEY_PARENT_PAGE_URL);
	    // Sets pageAction on the stored URL object itself, so a peeked URL keeps this value
	    // afterwards.
	    url.setValueForParameter("pageAction", (String) parentPageSpec.get(pageAction));
	    return url;
	}
        else
        {
	    // Null when there is no parent page.
	    return null;
        }
    }


    public HTTPURL getAfterCompletionParentPageURL(boolean remove)
    {
      return getParentPageURL(KEY_AFTER_COMPLETION_ACTION, remove);
    }

    public HTTPURL getAfterAbortionParentPageURL(boolean remove)
    {
    	return getParentPageURL(KEY_AFTER_ABORTION_ACTION, remove);
    }

    public boolean isValid()
    {
	return _isValid;
    }

    public void setIsValid(boolean isValid)
    {
	_isValid = isValid;
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("{ startPage = ").append(_startPage).append(", ");
        sb.append("id = ").append(_id).append(", ");
	sb.append("currentStep = ").append(_currentStep).append(", ");
        sb.append("afterAbortionURL = ").append(_afterAbortionURL).append(", ");
	sb.append("afterCompletionURL = ").append(_afterCompletionURL).append(", ");
        sb.append("currentPageURL = ").append(_currentPageURL).append(", ");
	sb.append("isSingleCommitMicrotran = ").append(_isSingleCommitMicrotran).append(", ");
        sb.append("pageHistory = ").append(_pageHistory).append(", ");
	sb.append("parentPageHistory = ").append(_parentPageHistory).append(", ");
        sb.append("initialStageMap  = ").append(_initialStageMap).append(", ");
 	sb.append("isValid = ").append(_isValid).append(", ");
	sb.append("attributes = ").append(_attributes).append("}");
	return sb.toString();
    }

}
