// Stand-in for the code generator host's framework, which no registry serves: only what WsdlModelAccess uses.
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.Collection;

/**
 * Base of a model access that gets its model as an input stream from the host.
 */
public abstract class MessageProviderModelAccess {

	/**
	 * The host's entry: hands the input to the model access and returns the loaded model elements.
	 */
	public Collection<?> getElements(InputStream input, ModelAccessOptions options) {
		return loadElements(input, options);
	}

	protected abstract Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;
}
