/*
 * A container of form components whose dispatch first checks the request's page count, then routes
 * the action to a child. Unless that child redirected, it next updates every form child from the
 * request and dispatches their submit buttons. getRequiredHiddenField writes the hidden inputs
 * that carry the form's action path and, when required, the render count back with the submitted
 * form.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.util.StringUtils;

import java.io.IOException;

public class Form extends AbstractContainer {
  private final Control _control                  = new Control();
  private boolean       _requiresMultipartRequest;

  public Form(final String name) throws IllegalArgumentException {
    super(name);
  }

  /**
   * Accepts only FormComponents; a duplicate name throws IllegalArgumentException.
   */
  public synchronized void add(final FormComponent c)
    throws IllegalArgumentException {
    super.add(c);
  }

  public synchronized void addOrReplace(final FormComponent c) {
    super.addOrReplace(c);
  }

  public synchronized void remove(final String name) {
    super.remove(name);
  }

  public synchronized String getEncodedActionUriString(final RequestContext ctx) {
    return StringUtils.encodeAsHtml(ctx.getPage().getUri(null).toString());
  }

  /**
   * Output looks like <input type="hidden" name="action" value="..."> holding the form's dotted
   * path below the page. When the restriction is PAGE, a page-count input follows so
   * enforceSequence can compare it on submit.
   */
  public synchronized String getRequiredHiddenField(final RequestContext ctx) {
    StringBuffer sb = new StringBuffer();

    sb.append("<input type=\"hidden\" name=\"");
    sb.append(Page.ACTION);
    sb.append("\" value=\"");

    final String action = ctx.getPage().getFullyQualifiedName(this);
    if (action == null) {
      throw new IllegalStateException("Form not registered: " + this);
    }
    sb.append(action);
    sb.append("\">");
    if (this._control.getSequenceRestriction() == Control.PAGE) {
      sb.append("<input type=\"hidden\" name=\"");
      sb.append(Control.PAGE_COUNT);
      sb.append("\" value=\"");
      sb.append(ctx.getPage().getRenderCount());
      sb.append("\">");
    }

    return sb.toString();
  }

  public synchronized Component get(final String name) {
    return (Component) getChildren().get(name);
  }

  public final synchronized void dispatch(
    final String action,
    final RequestContext ctx
  ) throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    // Runs before any child sees the action, so a mismatched or unparsable page count stops
    // dispatch with an exception.
    _control.enforceSequence(ctx);

    super.dispatch(action, ctx);

    // Once a child has redirected, updating fields and firing submit buttons are skipped.
    if (ctx.isRedirectedAway()) {
      return;
    }

    super.update(ctx);

    super.dispatchSubmitButtons(ctx);
  }

  public boolean validateInput() {
    return super.validateInput();
  }

  public boolean requiresMultipartRequest() {
    return _requiresMultipartRequest;
  }
  
  public void setRequiresMultipartRequest(boolean value) {
    _requiresMultipartRequest = value;
  }
  
  /**
   * Set the sequence restriction of this form. A form does not dispatch events
   * if its value is violated.
   */
  public void setSequenceRestriction(int restriction) {
    _control.setSequenceRestriction(restriction);
  }
}
