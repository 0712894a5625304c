// Stand-in for the code generator host's framework, which no registry serves: only what WsdlModelAccess uses.
package org.jenerateit.modelaccess;

import java.util.HashMap;

/**
 * Named options that the host hands to a model access.
 */
public class ModelAccessOptions extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
