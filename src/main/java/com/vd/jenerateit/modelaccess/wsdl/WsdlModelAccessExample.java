/*
 * Loads a zip file through the WSDL model access, taking its path from the first command-line
 * argument, and prints one line per loaded file. Each line gives the class, the name and, for an
 * XSD file, its schema location. Below that come the XSD files the file references and, for a WSDL
 * file, the interface and service names from its description. The access is closed in finally,
 * even if reading throws.
 */
package com.vd.jenerateit.modelaccess.wsdl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.woden.wsdl20.Interface;
import org.apache.woden.wsdl20.Service;

/**
 * Example start that does the host's part: loads the zip file named on the command line and prints the model.
 */
public class WsdlModelAccessExample {

	public static void main(String[] args) throws IOException {
		final WsdlModelAccess modelAccess = new WsdlModelAccess(null);
		modelAccess.init(null);
		modelAccess.open();
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before the zip is
		// opened.
		try (InputStream input = new FileInputStream(args[0])) {
			for (final Object element : modelAccess.getElements(input, null)) {
				final AbstractFile file = (AbstractFile) element;
				System.out.print(file.getClass().getSimpleName() + " " + file.getName());
				if (file instanceof XsdFile) {
					System.out.print(" at " + ((XsdFile) file).getSchemaLocation());
				}
				System.out.println();
				// Only direct references are listed here; WsdlFile.getAllXsdFiles would also give
				// the nested ones.
				for (final XsdFile xsdFile : file.getXsdFiles()) {
					System.out.println("  references " + xsdFile.getName());
				}
				if (file instanceof WsdlFile) {
					for (final Interface anInterface : ((WsdlFile) file).getDescription().getInterfaces()) {
						System.out.println("  interface " + anInterface.getName());
					}
					for (final Service service : ((WsdlFile) file).getDescription().getServices()) {
						System.out.println("  service " + service.getName());
					}
				}
			}
		} finally {
			modelAccess.close();
		}
	}
}
