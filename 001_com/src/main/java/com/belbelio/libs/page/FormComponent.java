package com.belbelio.libs.page;

import java.io.IOException;

/**
 * In addition to a normal component, a form component allows the interaction
 * with the hierarchy it is part of.
 */
public interface FormComponent extends Component {
	/**
	 * Dispatches the action buttons. All possible action buttons determine if
	 * they are part of the current request and perform the actions directly.
	 * 
	 * @param context
	 */
	void dispatchSubmitButtons(RequestContext context) 
		throws InvalidRequestException, IOException, OutOfSequenceException, PageException;

	/**
	 * Returns the name of this component that is valid in URIs of this
	 * page or it's hierarchy.
	 *  
	 * @return the name of this component
	 */
	String getFullyQualifiedName(RequestContext context);
	
	/**
	 * Reads the data from the given request context and fills it into the 
	 * fields of this element and it's contained form elements.
	 * 
	 * @param context the given request 
	 * 
	 * @throws InvalidRequestException
	 * @throws IOException
	 */
	void update(RequestContext context) throws InvalidRequestException, IOException;
	
	/**
	 * Tests the content of the fields of this element.
	 * 
	 * @return true if the input is valid and all sub-elements return true
	 */
	boolean validateInput();
}
