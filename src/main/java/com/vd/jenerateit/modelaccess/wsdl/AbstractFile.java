package com.vd.jenerateit.modelaccess.wsdl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Common part of the WSDL and XSD files of the model: a name and the XSD files that the file references.
 */
public abstract class AbstractFile {

	/**
	 * The file name without path and extension.
	 */
	private String name;

	/**
	 * The XSD files that this file references directly, each once, in the order they are found.
	 */
	private final Set<XsdFile> xsdFiles = new LinkedHashSet<XsdFile>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<XsdFile> getXsdFiles() {
		return xsdFiles;
	}
}
