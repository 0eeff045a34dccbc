// Stand-in for outside code that cannot be had here: the portal host framework that the GUI's
// preview and help parts plug into. It holds only what the GUI calls.
package com.belbelio.pm;

/**
 * Manages the documents that the portal delivers; a subclass fixes the encoding they are
 * delivered in.
 */
public abstract class AbstractDocumentManager {

	/**
	 * @return the encoding in which documents are written out
	 */
	public abstract String getOutputEncoding();
}
