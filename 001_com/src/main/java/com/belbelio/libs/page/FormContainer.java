/*
 * A nested group of form components that is itself a FormComponent, so a Form or another
 * FormContainer passes update, validation and submit-button dispatch down through it to its own
 * form children.
 */
package com.belbelio.libs.page;

import java.io.IOException;

public class FormContainer extends AbstractContainer
  implements FormComponent
{
  public FormContainer(final String name) {
    super(name);
  }

  public synchronized void add(final FormComponent c)
    throws IllegalArgumentException
  {
    super.add(c);
  }

  public synchronized void addOrReplace(final FormComponent c) {
    super.addOrReplace(c);
  }

  public synchronized void remove(final String name) {
    super.remove(name);
  }
  
  public void dispatchSubmitButtons(final RequestContext ctx) throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    super.dispatchSubmitButtons(ctx);
  }

  public void update(final RequestContext ctx)
    throws InvalidRequestException, IOException
  {
    super.update(ctx);
  }

  /**
   * Returns this container's dotted path relative to the context's page; the page throws if the
   * container is not registered there.
   */
  public String getFullyQualifiedName(final RequestContext context) {
    return context.getPage().getFullyQualifiedName(this);
  }

  public boolean validateInput() {
    return super.validateInput();
  }
}
