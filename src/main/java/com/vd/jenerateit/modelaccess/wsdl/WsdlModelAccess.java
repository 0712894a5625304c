package com.vd.jenerateit.modelaccess.wsdl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.wsdl.WSDLException;

import org.apache.woden.WSDLFactory;
import org.apache.woden.WSDLReader;
import org.apache.woden.schema.Schema;
import org.apache.woden.tool.converter.Convert;
import org.apache.woden.wsdl20.Description;
import org.apache.woden.wsdl20.xml.DescriptionElement;
import org.apache.woden.wsdl20.xml.TypesElement;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.osgi.service.log.LogService;

/**
 * This class is a model access that uses Woden as its API to access the parsed and verified contents
 * of WSDL (and XSD) files that are passed in via (zipped) input to a generator.
 *
 */
public class WsdlModelAccess extends MessageProviderModelAccess {

	/**
	 * Helper method that reads the content of the current zip entry into a byte array.
	 * 
	 * @param zipInput the ZIP input stream
	 * @param zipEntry the ZIP entry from which the content is to be accessed
	 * @return the byte array containing the content of the zip entry
	 */
	public static byte[] getByteArrayContentOfZipEntry(ZipInputStream zipInput, ZipEntry zipEntry) {


		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[2048];
		int size = 0;

		final BufferedOutputStream bos = new BufferedOutputStream(byteArrayOutputStream);

		try {
			// On a ZipInputStream, -1 marks the end of the current entry, not the end of the
			// archive.
			while((size = zipInput.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, size);
			}
			bos.flush();
			// Closing the buffered stream closes only the ByteArrayOutputStream, not the
			// ZipInputStream, so the caller can still move on to the next entry.
			bos.close();
		} catch (IOException ex) {
			throw new ModelAccessException("unable to convert the zip content to a byte array (content is an OpenAPI spcification, which uses JSON format)", ex);
		}

		return byteArrayOutputStream.toByteArray();

	}

	/**
	 * The current state of this model access.  Open model accesses can be used, closed ones not.
	 */
	private boolean open = false;

	/**
	 * Options for this model access.
	 */
	private final ModelAccessOptions maOptions = new ModelAccessOptions();
	
	/**
	 * Provides access to the logging functionality via OSGi logging service 
	 */
	private LogService logger;

	public WsdlModelAccess(LogService logger) {
		this.logger = logger;
	}
	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#init(org.jenerateit.modelaccess.ModelAccessOptions)
	 */
	public void init(ModelAccessOptions options) {

		// copy all incoming options into the ones that we maintain
		if (options != null) {
			this.maOptions.putAll(options);
		}
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#open()
	 */
	public Object open() {

		this.open = true;

		return this;
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#isOpen()
	 */
	public boolean isOpen() {
		return this.open;
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#close()
	 */
	public void close() {
		this.open = false;
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#isProgram()
	 */
	public boolean isProgram() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#selectElements(java.util.Collection)
	 */
	public void selectElements(Collection<?> elements) {
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#getName()
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.ModelAccess#getDescription()
	 */
	public String getDescription() {
		return "model access to load OpenAPI specifications, from a repository or sent by a cloud connector";
	}

	/* (non-Javadoc)
	 * @see org.jenerateit.modelaccess.MessageProviderModelAccess#loadElements(java.io.InputStream, org.jenerateit.modelaccess.ModelAccessOptions)
	 */
	protected Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {

		if (input == null) {
			throw new NullPointerException("The input for a model access must not be null");
		}

		// Insertion order is kept, so the WSDL comes first, followed by its XSD files.
		final Collection<Object> result = new LinkedHashSet<Object>();

		if (options != null && this.maOptions != null) {
			// Incoming options are merged into the kept ones, and values for existing keys are
			// overwritten.
			this.maOptions.putAll(options);
		}

		try (ZipInputStream zipInputStream = new ZipInputStream(input)) {


			ZipEntry zipEntry = null;

			final Path tempPath = Files.createTempDirectory("wsdl");

			File wsdlFile = null;
			String shortNameOfWsdlFile = null;
			String wsdlFileAsString = null;
			while((zipEntry = zipInputStream.getNextEntry()) != null) {

				if (zipEntry.getName().indexOf(".") >= 0
						&& (zipEntry.getName().endsWith(".wsdl") || zipEntry.getName().endsWith(".wsdl2") || zipEntry.getName().endsWith(".xsd"))) {

					// The last dot splits name and extension, e.g. "dir/my.service.wsdl" gives
					// "dir/my.service" and "wsdl".
					int fileExtIndex = zipEntry.getName().lastIndexOf(".");
					String longName = zipEntry.getName().substring(0, fileExtIndex);
					// get simple name without path
					String shortName = longName.substring(longName.lastIndexOf("/") + 1);
					String extension = zipEntry.getName().substring(fileExtIndex + 1);

					// All entries are written flat into one temporary directory under their simple
					// name. Entries with the same file name in different folders map to the same
					// file, and the last one written wins.
					File tempFile = new File(tempPath.toAbsolutePath() + "/" + shortName + "." + extension);

					byte[] fileContent = getByteArrayContentOfZipEntry(zipInputStream, zipEntry);
					// Decoded with the platform default charset; this string is only used below to
					// detect the WSDL version.
					String fileAsString = new String(fileContent);

					// The entry's bytes are written unchanged, so the XML parser reads the encoding
					// that the file declares.
					Files.write(tempFile.toPath(), fileContent);


					// Both "wsdl" and "wsdl2" count as WSDL. A second WSDL entry aborts loading,
					// so exactly one WSDL is accepted.
					if (extension.startsWith("wsdl")) {
						if (wsdlFile == null) {
							wsdlFile = tempFile;
							shortNameOfWsdlFile = shortName;
							wsdlFileAsString = fileAsString;
						} else {
							throw new ModelAccessException("Found more than one WSDL file in the input. Only one WSDL file is allowed as input for the generator. Please check your configuration.");
						}
					}
				}
			}

			if (wsdlFile == null) {
				throw new ModelAccessException("Could not find a WSDL file in the input. Exactly one WSDL file is required for the generator. Please check your configuration.");
			}

			// detect version of WSDL, it might need conversion
			if (wsdlFileAsString.indexOf("endpoint ") <= 0) {
				// old version needs conversion using the Woden converter tool

				Convert convert = new Convert();
				// the converted WSDL is written to the temporary directory and then replaces the original file,
				// so that Woden can read it from the file system afterwards
				try {
					// Conversion runs whenever "endpoint " is missing or sits at index 0. The
					// returned name is resolved against the temp directory, and the result then
					// overwrites the original file, so the reader below always reads the same
					// path.
					String newFileName = convert.convertFile(null, wsdlFile.getAbsolutePath(), tempPath.toAbsolutePath().toString(), true, true);
					Path pathOfConversionResult = Paths.get(tempPath.toAbsolutePath().toString(), newFileName);
					
					byte[] contentOfConversionResult = Files.readAllBytes(pathOfConversionResult);
					Files.write(wsdlFile.toPath(), contentOfConversionResult);
				} catch (WSDLException ex) {
					ex.printStackTrace();
					throw new ModelAccessException("could not convert WSDL file of version 1.0/1.1 to version 2.0", ex);
				}
				catch (Throwable th) {
					th.printStackTrace();
					throw new ModelAccessException("could not convert WSDL file of version 1.0/1.1 to version 2.0", th);
				}
			}

			WSDLFactory factory = WSDLFactory.newInstance();
			WSDLReader reader = factory.newWSDLReader();
			// switch on validation
			reader.setFeature("http://ws.apache.org/woden/features/validation", true);
			// read a WSDL file
			Description description = reader.readWSDL(wsdlFile.getAbsolutePath());

			// If no description is returned, the result stays empty.
			if (description != null) {
				final Map<String, XsdFile> xsdFiles = new HashMap<String, XsdFile>();

				WsdlFile wsdlFileForResult = new WsdlFile(description);
				wsdlFileForResult.setName(shortNameOfWsdlFile);

				result.add(wsdlFileForResult);

				final DescriptionElement descriptionElement = description.toElement();
				final TypesElement typesElementOfDescElement = descriptionElement.getTypesElement();
				final Schema[] schemas = typesElementOfDescElement.getSchemas();

				for (final Schema schema : schemas) {
					collectNestedSchemaExternals(wsdlFileForResult, wsdlFileForResult, schema.getSchemaDefinition(), xsdFiles);
				}

				result.addAll(wsdlFileForResult.getAllXsdFiles());
			}


		} catch (IOException ex) {
			throw new ModelAccessException("an input/output problem occurred during processing of generator input for a generator that uses the WSDL model access", ex);
		} catch (org.apache.woden.WSDLException ex) {
			throw new ModelAccessException("a problem has been found in the WSDL/XSD files, fault code:" + ex.getFaultCode() + ", location:" + ex.getLocation(), ex);
		}

		return result;
	}

	private void collectNestedSchemaExternals(WsdlFile wsdlFile, AbstractFile wsdlOrXsdFile, XmlSchema schemaDefinition, Map<String, XsdFile> xsdFiles) {

		final List<XmlSchemaExternal> schemaExternals = schemaDefinition.getExternals();

		for (final XmlSchemaExternal schemaExternal : schemaExternals) {

			// skip schemas that are referenced by a remote location (http/https) or by no location
			if (isNotAFile(schemaExternal))	continue;

			// XSD files are keyed by their exact location string. A schema reached from several
			// files is therefore one shared object, added to the list of each file that references
			// it.
			XsdFile xsdFile = xsdFiles.get(schemaExternal.getSchemaLocation());
			if (xsdFile == null) {
				xsdFile = new XsdFile();
				xsdFile.setXmlSchema(schemaExternal.getSchema());
				xsdFile.setSchemaLocation(schemaExternal.getSchemaLocation());
				xsdFiles.put(schemaExternal.getSchemaLocation(), xsdFile);
				xsdFile.setWsdlFile(wsdlFile);
				// set name (without path and extension of file)
				String schemaLocation = xsdFile.getSchemaLocation();
				// If there is no slash, lastIndexOf returns -1, so the whole location is used,
				// e.g. "a/b/c.xsd" gives "c.xsd".
				int startOfFileNameWithExtension = schemaLocation.lastIndexOf("/");
				String fileNameWithExtension = schemaLocation.substring(startOfFileNameWithExtension + 1);
				// Only the last extension is dropped, e.g. "common.types.xsd" gives "common.types".
				String shortName = fileNameWithExtension.replaceFirst("[.][^.]*$", "");
				xsdFile.setName(shortName);

				// go deeper in nesting level of xsd files, once per file, so that files that
				// reference each other do not recurse without end
				collectNestedSchemaExternals(wsdlFile, xsdFile, schemaExternal.getSchema(), xsdFiles);
			}
			wsdlOrXsdFile.getXsdFiles().add(xsdFile);
		}

	}

	/**
	 * Helper method to determine whether the XML schema of the {@link XmlSchemaExternal} is referenced remotely.
	 * The protocol part at the begin of the schema location (http, https) is used to determine that we have an
	 * external reference (not a local file).
	 * 
	 * @param schemaExternal the XML schema to be checked
	 * @return {@code true} if the schema location is a remote one or empty, {@code false} otherwise
	 */
	private boolean isNotAFile(XmlSchemaExternal schemaExternal) {
		
		// An import by namespace only has an empty location and names no file. Only the exact
		// lowercase prefixes "http:" and "https:" count as remote. Any other location is treated
		// as a local file.
		return schemaExternal.getSchemaLocation().isEmpty() || schemaExternal.getSchemaLocation().startsWith("http:") || schemaExternal.getSchemaLocation().startsWith("https:");
		
	}
}
