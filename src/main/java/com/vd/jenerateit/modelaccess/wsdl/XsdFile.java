package com.vd.jenerateit.modelaccess.wsdl;

import org.apache.ws.commons.schema.XmlSchema;

/**
 * An XSD file of the model that a WSDL file reaches, with its parsed XML schema.
 */
public class XsdFile extends AbstractFile {

	private XmlSchema xmlSchema;

	/**
	 * The location as written in the referencing xs:import or xs:include.
	 */
	private String schemaLocation;

	/**
	 * The WSDL file that the XSD file has been reached from.
	 */
	private WsdlFile wsdlFile;

	public XmlSchema getXmlSchema() {
		return xmlSchema;
	}

	public void setXmlSchema(XmlSchema xmlSchema) {
		this.xmlSchema = xmlSchema;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	public WsdlFile getWsdlFile() {
		return wsdlFile;
	}

	public void setWsdlFile(WsdlFile wsdlFile) {
		this.wsdlFile = wsdlFile;
	}
}
