/*
 * Tests the WSDL model access end to end. Each test builds a zip archive in memory, loads it
 * through the same init, open and getElements calls a host makes, and checks the returned files.
 * In the WSDL 2.0 fixtures, the WSDL imports order.types.xsd and common.xsd, and order.types.xsd
 * imports common.xsd again and includes order.part.xsd. That small graph tests duplicates, nesting
 * and ordering. Other tests cover non-ASCII text, remote locations, WSDL 1.1 conversion, error
 * messages and the host lifecycle.
 */
package com.vd.jenerateit.modelaccess.wsdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import com.sun.net.httpserver.HttpServer;

import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.jenerateit.modelaccess.ModelAccessException;
import org.junit.Test;

public class WsdlModelAccessTest {

	/**
	 * Both inline schemas import common.xsd, so the expected element count shows that a file
	 * reached twice is listed once.
	 */
	private static final String WSDL_20 = """
			<description xmlns="http://www.w3.org/ns/wsdl" xmlns:tns="urn:o" targetNamespace="urn:o">
			  <types><xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:o">
			    <xs:import namespace="urn:t" schemaLocation="order.types.xsd"/>
			    <xs:import namespace="urn:c" schemaLocation="common.xsd"/>
			  </xs:schema><xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:o2">
			    <xs:import namespace="urn:c" schemaLocation="common.xsd"/>
			  </xs:schema></types>
			  <interface name="I"/>
			  <service name="S" interface="tns:I"><endpoint name="E" binding="tns:B"/></service>
			  <binding name="B" interface="tns:I" type="http://www.w3.org/ns/wsdl/soap"/>
			</description>""";

	private static final String ORDER_TYPES_XSD = """
			<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:t">
			  <xs:import namespace="urn:c" schemaLocation="common.xsd"/>
			  <xs:include schemaLocation="order.part.xsd"/>
			</xs:schema>""";

	private static final String ORDER_PART_XSD = """
			<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:t"/>""";

	/**
	 * The enumeration value has non-ASCII letters, and the header declares UTF-8, the same
	 * encoding zip uses to store the text.
	 */
	private static final String COMMON_XSD = """
			<?xml version="1.0" encoding="UTF-8"?>
			<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:c">
			  <xs:simpleType name="size"><xs:restriction base="xs:string">
			    <xs:enumeration value="Größe"/>
			  </xs:restriction></xs:simpleType>
			</xs:schema>""";

	/**
	 * A WSDL 1.1 definitions document; its portType is expected to appear as an interface after
	 * loading.
	 */
	private static final String WSDL_11 = """
			<definitions xmlns="http://schemas.xmlsoap.org/wsdl/" xmlns:tns="urn:h" targetNamespace="urn:h">
			  <types><xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:h">
			    <xs:import namespace="urn:ht" schemaLocation="hello.xsd"/>
			  </xs:schema></types>
			  <portType name="HelloPortType"/>
			</definitions>""";

	/**
	 * Arguments alternate between entry name and content, so an odd count throws
	 * ArrayIndexOutOfBoundsException. Contents are stored as UTF-8 in the given order, and the zip
	 * stream is closed before toByteArray so the archive is complete.
	 */
	private static InputStream zip(String... namesAndContents) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zipOutput = new ZipOutputStream(bytes)) {
			for (int ii = 0; ii < namesAndContents.length; ii += 2) {
				zipOutput.putNextEntry(new ZipEntry(namesAndContents[ii]));
				zipOutput.write(namesAndContents[ii + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static List<?> load(InputStream input) {
		final WsdlModelAccess modelAccess = new WsdlModelAccess(null);
		modelAccess.init(null);
		modelAccess.open();
		// Copies the result into a list so that tests can pick elements by position.
		return new ArrayList<Object>(modelAccess.getElements(input, null));
	}

	private static List<?> loadWsdl20() throws IOException {
		// The XSD entries sit under xsd/, while the imports name only the bare file, so a full
		// load shows that locations are matched without the folder.
		return load(zip("my.service.wsdl", WSDL_20, "xsd/order.types.xsd", ORDER_TYPES_XSD,
				"xsd/order.part.xsd", ORDER_PART_XSD, "xsd/common.xsd", COMMON_XSD));
	}

	@Test
	public void loadsWsdl20WithTheXsdFilesItReaches() throws IOException {
		final List<?> elements = loadWsdl20();

		// Expected order is the WSDL first, then each XSD file as first reached: order.types and
		// common from the WSDL's imports, then order.part from the include in order.types; the
		// second import of common adds nothing.
		assertEquals(4, elements.size());
		final WsdlFile wsdl = (WsdlFile) elements.get(0);
		final XsdFile orderTypes = (XsdFile) elements.get(1);
		final XsdFile common = (XsdFile) elements.get(2);
		final XsdFile orderPart = (XsdFile) elements.get(3);
		// Only the last extension is dropped: my.service.wsdl gives my.service, and
		// order.types.xsd gives order.types.
		assertEquals("my.service", wsdl.getName());
		assertEquals("S", wsdl.getDescription().getServices()[0].getName().getLocalPart());
		assertEquals("order.types.xsd", orderTypes.getSchemaLocation());
		assertEquals("order.types", orderTypes.getName());
		assertEquals("common.xsd", common.getSchemaLocation());
		assertEquals("order.part.xsd", orderPart.getSchemaLocation());
		assertEquals(List.of(orderTypes, common), new ArrayList<XsdFile>(wsdl.getXsdFiles()));
		assertEquals(List.of(common, orderPart), new ArrayList<XsdFile>(orderTypes.getXsdFiles()));
		// order.part is reached only through order.types, yet it still records the WSDL file it
		// came from.
		assertSame(wsdl, orderPart.getWsdlFile());
		assertEquals("urn:c", common.getXmlSchema().getTargetNamespace());

		// order.part.xsd includes order.types.xsd back, a legal cycle
		final List<?> cycle = load(zip("c.wsdl", WSDL_20, "order.types.xsd", ORDER_TYPES_XSD, "common.xsd", COMMON_XSD,
				"order.part.xsd", ORDER_TYPES_XSD.replace("order.part", "order.types")));
		// The include back to order.types adds no fifth element: wsdl, order.types, common and
		// order.part each appear once.
		assertEquals(4, cycle.size());

		// an import by namespace only names no file
		final List<?> byNamespace = load(zip("n.wsdl", WSDL_20.replace("schemaLocation=\"order.types.xsd\"", ""), "common.xsd", COMMON_XSD));
		// With the first import's location removed, only common.xsd remains reachable, so the
		// result is the WSDL plus one XSD.
		assertEquals(2, byNamespace.size());
	}

	@Test
	public void keepsNonAsciiText() throws IOException {
		// Index 2 is common.xsd, by the order checked in the previous test.
		final XsdFile common = (XsdFile) loadWsdl20().get(2);
		final XmlSchemaSimpleType size = (XmlSchemaSimpleType) common.getXmlSchema().getTypeByName(new QName("urn:c", "size"));
		final XmlSchemaFacet facet = ((XmlSchemaSimpleTypeRestriction) size.getContent()).getFacets().get(0);

		// Passes only if the UTF-8 bytes written by zip are read back as UTF-8 rather than in
		// another charset.
		assertEquals("Größe", facet.getValue());
	}

	@Test
	public void skipsSchemasAtHttpLocations() throws IOException {
		// Port 0 takes any free port. The handler answers every path with a valid schema, so if
		// the file is missing from the result, it was left out on purpose, not because the
		// download failed.
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] xsd = ORDER_PART_XSD.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, xsd.length);
			exchange.getResponseBody().write(xsd);
			exchange.close();
		});
		server.start();
		try {
			final String remote = "http://localhost:" + server.getAddress().getPort() + "/order.types.xsd";
			final List<?> elements = load(zip("a.wsdl", WSDL_20.replace("order.types.xsd", remote), "common.xsd", COMMON_XSD));

			// The remote import is left out even though it would resolve, leaving the WSDL and
			// common.xsd at index 1.
			assertEquals(2, elements.size());
			assertEquals("common.xsd", ((XsdFile) elements.get(1)).getSchemaLocation());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void convertsWsdl11BeforeLoading() throws IOException {
		final List<?> elements = load(zip("hello.wsdl", WSDL_11, "hello.xsd",
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:ht\"/>"));

		final WsdlFile wsdl = (WsdlFile) elements.get(0);
		assertEquals("hello", wsdl.getName());
		// The 1.1 portType is read back as a 2.0 interface with the same name.
		assertEquals("HelloPortType", wsdl.getDescription().getInterfaces()[0].getName().getLocalPart());
		assertEquals("hello.xsd", ((XsdFile) elements.get(1)).getSchemaLocation());
	}

	@Test
	public void refusesBadInput() throws IOException {
		// Covers in turn: null input, a zip without a WSDL, two WSDL entries (the .wsdl2 extension
		// also counts), a malformed WSDL 2.0 whose error carries a fault code, and a malformed
		// WSDL 1.1 that fails conversion.
		assertThrows(NullPointerException.class, () -> load(null));
		assertTrue(assertThrows(ModelAccessException.class, () -> load(zip("a.xsd", ORDER_PART_XSD)))
				.getMessage().startsWith("Could not find a WSDL file"));
		assertTrue(assertThrows(ModelAccessException.class, () -> load(zip("a.wsdl", WSDL_20, "b.wsdl2", WSDL_20)))
				.getMessage().startsWith("Found more than one WSDL file"));
		assertTrue(assertThrows(ModelAccessException.class, () -> load(zip("a.wsdl", "<description><endpoint ")))
				.getMessage().contains("fault code:"));
		assertTrue(assertThrows(ModelAccessException.class, () -> load(zip("a.wsdl", "<definitions>")))
				.getMessage().startsWith("could not convert WSDL file"));
	}

	@Test
	public void servesTheHost() {
		final WsdlModelAccess modelAccess = new WsdlModelAccess(null);
		modelAccess.init(null);

		// open returns the same instance; close sets isOpen back to false.
		assertSame(modelAccess, modelAccess.open());
		assertTrue(modelAccess.isOpen());
		modelAccess.close();
		assertEquals(false, modelAccess.isOpen());
		assertEquals(false, modelAccess.isProgram());
		assertEquals("WsdlModelAccess", modelAccess.getName());
	}

	@Test
	public void readsOneZipEntryAfterAnother() throws IOException {
		try (ZipInputStream zipInput = new ZipInputStream(zip("a", "first", "b", "second"))) {
			// Each call reads only the current entry, so successive calls after getNextEntry
			// return "first" and "second" separately.
			assertArrayEquals("first".getBytes(), WsdlModelAccess.getByteArrayContentOfZipEntry(zipInput, zipInput.getNextEntry()));
			assertArrayEquals("second".getBytes(), WsdlModelAccess.getByteArrayContentOfZipEntry(zipInput, zipInput.getNextEntry()));
		}
	}
}
