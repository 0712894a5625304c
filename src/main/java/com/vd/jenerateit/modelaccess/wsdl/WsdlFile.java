package com.vd.jenerateit.modelaccess.wsdl;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.woden.wsdl20.Description;

/**
 * A WSDL file of the model, holding the Woden description that has been read from it.
 */
public class WsdlFile extends AbstractFile {

	private final Description description;

	public WsdlFile(Description description) {
		this.description = description;
	}

	public Description getDescription() {
		return description;
	}

	/**
	 * @return every XSD file that this WSDL file reaches, directly or nested, each once
	 */
	public Set<XsdFile> getAllXsdFiles() {
		final Set<XsdFile> result = new LinkedHashSet<XsdFile>();
		collectXsdFiles(this, result);
		return result;
	}

	private static void collectXsdFiles(AbstractFile file, Set<XsdFile> result) {
		for (final XsdFile xsdFile : file.getXsdFiles()) {
			if (result.add(xsdFile)) {
				collectXsdFiles(xsdFile, result);
			}
		}
	}
}
