/*
 * Base class for single form fields, each bound to one key of the top-level view's data. getValue
 * and setValue go through that key, and asHTML picks read-only or editable HTML. updateFromRequest
 * reads the request value and stores it in a data source. Subclasses override getRequestValue,
 * getStoreValueForValue or the two HTML methods. A change of the read-only flag is passed down to
 * EditFieldView subviews.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.A;

public abstract class EditFieldView extends View {

    /**
     * Key in both the top-level view and the data source; with null, updateFromRequest writes
     * nothing.
     */
    private String _key;
    private boolean _isReadOnly;

    public EditFieldView(String key) {
        setKey(key);
        setIsReadOnly(false);
    }
    
    public String getKey () {
        return _key;
    }
    
    public void setKey(String key) {
        _key = key;
    }

    public boolean getIsReadOnly() {
        return _isReadOnly;
    }

    /**
     * Recurses into EditFieldView subviews present at call time. Subviews registered later keep
     * their own flag, and other subviews are skipped together with their children.
     */
    private void setIsReadOnly(boolean isReadOnly) {
        _isReadOnly = isReadOnly;
        if(getSubViews().size() > 0) {
            Iterator it = getSubViews().iterator();
            while(it.hasNext()) {
                View v = (View)it.next();
                if(v instanceof EditFieldView) {
                    ((EditFieldView)v).setIsReadOnly(isReadOnly);
                }
            }
        }
    }

    public void setIsReadOnly() {
        setIsReadOnly(true);
    }

    public void setIsReadWrite() {
        setIsReadOnly(false);
    }

    public boolean hasJSPView() {
        return false;
    }

    /**
     * Values live in the top-level view, so fields with the same key see the same value.
     */
    public Object getValue() {
        return getFromTopLevelView(_key);
    }

    public void setValue(Object aObject) {
        setToTopLevelView(_key, aObject);
    }

    /**
     * Null, or any value whose toString is empty, counts as null; "0" and " " do not.
     */
    public boolean isValueConsideredNull(Object aValue) {
        return (aValue == null) || aValue.toString().equals("");
    }

    public Object getNullStoreValue() {
        return null;
    }

    /**
     * For example, "" stores getNullStoreValue (null here), while "abc" is stored unchanged.
     */
    public Object getStoreValueForValue(Object aValue) {
        if(isValueConsideredNull(aValue)) {
            return getNullStoreValue();
        }
        return aValue;
    }

    /**
     * @see com.belbelio.libs.htmlgui.View#updateFromRequest(com.belbelio.libs.htmlgui.RequestParameters, java.util.Map)
     */
    public void updateFromRequest(
        RequestParameters parameter,
        Map dataSource)
        throws NormalErrorException {
        // Read-only fields and fields without a key write nothing, so any existing entry for the
        // key stays.
        if (!getIsReadOnly() && _key != null) {
            Object requestValue = getRequestValue(parameter);
            dataSource.put(_key, getStoreValueForValue(requestValue));
        }
    }

    public String getRequestParameterName() {
        // The key qualified by getFullQualifiedFieldName.
        return getFullQualifiedFieldName(_key);
    }

    protected Object getRequestValue(RequestParameters parameter) throws NormalErrorException {
        return parameter.get(getRequestParameterName());
    }

    protected String readOnlyValueAsHTML() {
        return HtmlDisplayValue.htmlDisplayValue(getValue(), getLocalizer());
    }

    /**
     * By default the editable form shows the read-only display.
     */
    protected String editableValueAsHTML () {
        return readOnlyValueAsHTML();
    }

    public String asHTML() {
        if(getIsReadOnly()) {
            return readOnlyValueAsHTML();
        } else {
            return editableValueAsHTML();
        }
    }

    public void printJSPView(
        JspWriter out,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException {
        // Read-only fields print their HTML directly instead of using the inherited JSP rendering.
        if(getIsReadOnly()) {
            printAsHTML(out,request,response);
        } else {
            super.printJSPView(out, request, response);
        }
    }

    /**
     * Builds an empty anchor named after this view.
     */
    public String getAnchorString() {
        String name = getName();

        A a = new A();
        a.setName(name);

        return a.toString();
    }
}
