// Stand-in for the code generator host's framework, which no registry serves: only what WsdlModelAccess uses.
package org.jenerateit.modelaccess;

/**
 * Thrown when a model access fails to load its model.
 */
public class ModelAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelAccessException(String message) {
		super(message);
	}

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
