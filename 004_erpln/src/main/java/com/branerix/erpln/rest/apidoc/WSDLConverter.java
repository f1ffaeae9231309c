/*
 * Converts the text of a WSDL into an OpenAPI 2.0 specification object that describes one JSON
 * POST endpoint for each supported WSDL operation. convert() parses the text into a DOM once. It
 * reads the WSDL definition from that DOM and extracts the embedded XSD into an
 * XmlSchemaCollection through an XSLT, and both results are kept in fields that the later steps
 * read. The specification is built by walking the port type's operations first, which records the
 * request and response type names in usedTypes. Only after that are those types and a fixed set of
 * filter and message types turned into definitions. XSD types are mapped to JSON schemas
 * recursively, with attributes named '@name' and simple content named '$', and XSD constructs it
 * cannot map are logged and left out.
 */
package com.branerix.erpln.rest.apidoc;

import com.branerix.erpln.rest.apidoc.openapi.Definitions;
import com.branerix.erpln.rest.apidoc.openapi.Info;
import com.branerix.erpln.rest.apidoc.openapi.OperationParameter;
import com.branerix.erpln.rest.apidoc.openapi.PathItem;
import com.branerix.erpln.rest.apidoc.openapi.Paths;
import com.branerix.erpln.rest.apidoc.openapi.Reference;
import com.branerix.erpln.rest.apidoc.openapi.Response;
import com.branerix.erpln.rest.apidoc.openapi.Responses;
import com.branerix.erpln.rest.apidoc.openapi.ResponsesDefinitions;
import com.branerix.erpln.rest.apidoc.openapi.Schema;
import com.branerix.erpln.rest.apidoc.openapi.SecurityDefinitions;
import com.branerix.erpln.rest.apidoc.openapi.SecurityRequirement;
import com.branerix.erpln.rest.apidoc.openapi.SecurityScheme;
import com.branerix.erpln.rest.apidoc.openapi.Specification;
import com.branerix.erpln.rest.apidoc.openapi.Tag;
import com.branerix.erpln.soap.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAllMember;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaChoiceMember;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaFractionDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaPatternFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeList;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeUnion;
import org.apache.ws.commons.schema.XmlSchemaTotalDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaWhiteSpaceFacet;
import org.apache.ws.commons.schema.constants.Constants;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;

/**
 * Each instance holds the state of one conversion. The setters must be called before convert(),
 * which fills wsdlDefinition, schemaCollection, bdeName and usedTypes for the private builders to
 * read.
 */
public class WSDLConverter {

	/**
	 * Checked exception thrown by convert() when the WSDL text cannot be parsed into XML, cannot
	 * be read as WSDL, or its schema cannot be extracted. The underlying failure is kept as the
	 * cause.
	 */
	public static class WSDLConversionException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new WSDLConversionException
		 *
		 * @param message
		 *            a String that describes the exception
		 * @param cause
		 *            the original exception that is being wrapped
		 */
		public WSDLConversionException( String message, Throwable cause )
		{
			super( message, cause );
		}
	}

	/**
	 * Logger shared by all instances; the factory setup and notSupported report through it.
	 */
	private static final Logger LOG = ESAPI.getLogger(WSDLConverter.class);

	/**
	 * Fixed values written into every generated specification: the API version, the single tag
	 * given to every operation, and format strings. In those formats the %s slots receive the BDE
	 * name, or the operation name followed by the BDE name.
	 */
	private static final String DEFAULT_API_VERSION = "1.0";
	private static final String DEFAULT_TAG = "Operations";
	private static final String DEFAULT_TAG_DESCRIPTION = "Invoke BDE functionality";
	private static final String API_DEESCRIPTION = "API for the **%s** BDE";
	private static final String METHOD_DESCRIPTION = "Invoke the **%s** method of the **%s** BDE";

	/**
	 * JSON schema type and format names that trySetSchemaType and the schema builders assign when
	 * they map XSD types.
	 */
	private static final String MIME_TYPE_JSON = "application/json";
	private static final String JSON_TYPE_ARRAY = "array";
	private static final String JSON_TYPE_INTEGER = "integer";
	private static final String JSON_TYPE_NUMBER = "number";
	private static final String JSON_TYPE_OBJECT = "object";
	private static final String JSON_TYPE_STRING = "string";
	private static final String JSON_FORMAT_BYTE = "byte";
	private static final String JSON_FORMAT_DATETIME = "date-time";
	private static final String JSON_FORMAT_DATE = "date";
	private static final String JSON_FORMAT_INT32 = "int32";
	private static final String JSON_FORMAT_INT64 = "int64";

	private static final String SECURITY_SCHEME_BASIC = "basic";
	private static final String SECURITY_SCHEME_OAUTH1 = "oauth1";
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

	/**
	 * Operation names that addPaths skips, so no path is generated for them even when the port
	 * type declares them.
	 */
	private static final List<String> UNSUPPORTED_METHODS = Arrays.asList( new String[]
			{
					"SubscribeList",
					"SubscribeEvent",
					"UnSubscribeEvent",
					"OnEvent",
					"SupportsProcessingScope",
					"SupportsReferentialIntegrity",
					"CreateRef",
					"DeleteRef"
			});

	/**
	 * Element names dropped from the properties built for xsd:all, xsd:sequence and xsd:choice, so
	 * they never appear in a generated JSON schema.
	 */
	private static final List<String> UNSUPPORTED_PROPERTIES = Arrays.asList( new String[]
			{
					"iteratorID",
					"iteratorFetchSize"
			});

	/**
	 * Hand-written JSON schemas for the filter and message types, keyed by the local name under
	 * which addGenericTypes adds each one to the definitions. isGenericType uses the same keys, so
	 * a WSDL type with one of these local names in the definitions' namespace gets this fixed
	 * schema, or a $ref to it, instead of a conversion of its XSD. The entries refer to each other
	 * through '#/definitions/...' references.
	 */
	private static final Map<String, String> GENERIC_BDE_TYPE_DEFINITIONS = new HashMap<String, String>();
	static {
		GENERIC_BDE_TYPE_DEFINITIONS.put( "FilterType", "{"
				+ "\"description\":\"Filter for limiting the amount of returned data\n\nSupply either a **LogicalExpression** or a **ComparisonExpression**\","
				+ "\"properties\":{"
				+ "\"LogicalExpression\":{\"$ref\":\"#/definitions/LogicalExpressionType\"},"
				+ "\"ComparisonExpression\":{\"$ref\":\"#/definitions/ComparisonExpressionType\"}"
				+ "}}" );

		// Recursive: a logical expression holds arrays of further logical or comparison
		// expressions, so filters nested to any depth fit this one definition.
		GENERIC_BDE_TYPE_DEFINITIONS.put( "LogicalExpressionType", "{"
				+ "\"description\":\"Combines two expressions using the 'and' or 'or' operator. The order of the properties in the JSON object is important: first the 'logicalOperator', next the left and right expression. If both expressions are of the same type, they need to be supplied in an array.\","
				+ "\"properties\":{"
				+ "\"logicalOperator\":{"
				+ "\"type\":\"string\","
				+ "\"enum\":[\"and\",\"or\"]"
				+ "},"
				+ "\"LogicalExpression\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/LogicalExpressionType\"}},"
				+ "\"ComparisonExpression\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/ComparisonExpressionType\"}}"
				+ "}}" );

		// Its attributeName items refer to filterAttributeListDT, which is not in this map.
		// addTypes adds that name to usedTypes so the reference resolves to a definition converted
		// from the WSDL's own schema.
		GENERIC_BDE_TYPE_DEFINITIONS.put( "ComparisonExpressionType", "{"
				+ "\"description\":\"Expression for comparing an attribute value to another attribute value, or to a fixed value, or to an empty value. The order of the properties in the JSON object is important: first the 'comparisonOperator', next the 'attributeName' to be tested, finally the 'attributeName' or 'instanceValue' or 'emptyValue' to be tested against. When comparing an attribute to another attribute, both 'attributeName' values need to be supplied in an array.\","
				+ "\"properties\":{"
				+ "\"comparisonOperator\":{"
				+ "\"type\":\"string\","
				+ "\"enum\":[\"le\",\"lt\",\"ge\",\"gt\",\"ne\",\"eq\",\"like\"]"
				+ "},"
				+ "\"attributeName\":{"
				+ "\"type\":\"array\","
				+ "\"items\":{"
				+ "\"$ref\":\"#/definitions/filterAttributeListDT\""
				+ "}"
				+ "},"
				+ "\"emptyValue\":{"
				+ "\"type\":\"null\""
				+ "},"
				+ "\"instanceValue\":{"
				+ "\"type\":\"string\""
				+ "}"
				+ "}}" );

		// Differs from DetailMessage only in listing '@ID' as required. Both nest DetailMessage
		// arrays under MessageDetails, so message details can go any number of levels deep.
		GENERIC_BDE_TYPE_DEFINITIONS.put( "InformationMessage", "{"
				+ "\"properties\":{"
				+ "\"@ID\":{\"type\":\"string\", \"description\":\"Required 'ID' of the message\"},"
				+ "\"messageIndex\":{\"type\":\"integer\"},"
				+ "\"messageType\":{\"type\":\"string\",\"enum\":[\"Error\",\"Warning\",\"Information\"]},"
				+ "\"messageText\":{\"type\":\"string\"},"
				+ "\"messageSource\":{\"type\":\"string\"},"
				+ "\"MessageDetails\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/DetailMessage\"}},"
				+ "\"messageCorrectiveAction\":{\"type\":\"string\"},"
				+ "\"messageAdditionalHelpText\":{\"type\":\"string\"},"
				+ "\"messageAdditionalHelpURI\":{\"type\":\"string\"},"
				+ "\"MessageReference\":{"
				+ "\"properties\":{"
				+ "\"messageReferenceType\":{\"type\":\"string\"},"
				+ "\"messageReferenceInfo\":{\"description\":\"Object matching the 'messageReferenceType'\"}"
				+ "}"
				+ "}" // Property "MessageReference"
				+ "},"
				+ "\"required\":[\"@ID\"]"
				+ "}" );

		GENERIC_BDE_TYPE_DEFINITIONS.put( "DetailMessage", "{"
				+ "\"properties\":{"
				+ "\"@ID\":{\"type\":\"string\", \"description\":\"Optional 'ID' of the message\"},"
				+ "\"messageIndex\":{\"type\":\"integer\"},"
				+ "\"messageType\":{\"type\":\"string\",\"enum\":[\"Error\",\"Warning\",\"Information\"]},"
				+ "\"messageText\":{\"type\":\"string\"},"
				+ "\"messageSource\":{\"type\":\"string\"},"
				+ "\"MessageDetails\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/DetailMessage\"}},"
				+ "\"messageCorrectiveAction\":{\"type\":\"string\"},"
				+ "\"messageAdditionalHelpText\":{\"type\":\"string\"},"
				+ "\"messageAdditionalHelpURI\":{\"type\":\"string\"},"
				+ "\"MessageReference\":{"
				+ "\"properties\":{"
				+ "\"messageReferenceType\":{\"type\":\"string\"},"
				+ "\"messageReferenceInfo\":{\"description\":\"Object matching the 'messageReferenceType'\"}"
				+ "}"
				+ "}" // Property "MessageReference"
				+ "}"
				+ "}" );
	}

	/**
	 * Factories shared by all instances and created once when the class loads, in the static block
	 * below.
	 */
	private static TransformerFactory transformerFactory;

	private static WSDLFactory wsdlFactory;

	static {
		// A failure of either factory is logged rather than thrown, so the class still loads and
		// the affected field stays null.
		try {
			wsdlFactory = WSDLFactory.newInstance();
		} catch (WSDLException e)
		{
			LOG.error(Logger.EVENT_FAILURE, "Error when creating WSDLFactory", e);
		}
		try
		{
			// parseSchemaFromWsdlDocument uses this factory to compile the schema-extraction
			// stylesheet.
			transformerFactory = XMLUtil.getSecureTransformerFactory();
		}
		catch (TransformerFactoryConfigurationError e)
		{
			LOG.error(Logger.EVENT_FAILURE, "Error when creating TransformerFactory", e);
		}
	}

	/**
	 * Local parts of the built-in XSD type names. trySetSchemaType first checks the XML Schema
	 * namespace and then compares only these local names.
	 */
	private static final String SIMPLE_TYPE_ANYSIMPLETYPE = Constants.XSD_ANYSIMPLETYPE.getLocalPart();
	private static final String SIMPLE_TYPE_ANYTYPE = Constants.XSD_ANYTYPE.getLocalPart();
	private static final String SIMPLE_TYPE_ANYURI = Constants.XSD_ANYURI.getLocalPart();
	private static final String SIMPLE_TYPE_BASE64 = Constants.XSD_BASE64.getLocalPart();
	private static final String SIMPLE_TYPE_BOOLEAN = Constants.XSD_BOOLEAN.getLocalPart();
	private static final String SIMPLE_TYPE_BYTE = Constants.XSD_BYTE.getLocalPart();
	private static final String SIMPLE_TYPE_DATE = Constants.XSD_DATE.getLocalPart();
	private static final String SIMPLE_TYPE_DATETIME = Constants.XSD_DATETIME.getLocalPart();
	private static final String SIMPLE_TYPE_DECIMAL = Constants.XSD_DECIMAL.getLocalPart();
	private static final String SIMPLE_TYPE_DOUBLE = Constants.XSD_DOUBLE.getLocalPart();
	private static final String SIMPLE_TYPE_FLOAT = Constants.XSD_FLOAT.getLocalPart();
	private static final String SIMPLE_TYPE_HEXBIN = Constants.XSD_HEXBIN.getLocalPart();
	private static final String SIMPLE_TYPE_INT = Constants.XSD_INT.getLocalPart();
	private static final String SIMPLE_TYPE_INTEGER = Constants.XSD_INTEGER.getLocalPart();
	private static final String SIMPLE_TYPE_LANGUAGE = Constants.XSD_LANGUAGE.getLocalPart();
	private static final String SIMPLE_TYPE_LONG = Constants.XSD_LONG.getLocalPart();
	private static final String SIMPLE_TYPE_NEGATIVEINTEGER = Constants.XSD_NEGATIVEINTEGER.getLocalPart();
	private static final String SIMPLE_TYPE_NONNEGATIVEINTEGER = Constants.XSD_NONNEGATIVEINTEGER.getLocalPart();
	private static final String SIMPLE_TYPE_NONPOSITIVEINTEGER = Constants.XSD_NONPOSITIVEINTEGER.getLocalPart();
	private static final String SIMPLE_TYPE_NORMALIZEDSTRING = Constants.XSD_NORMALIZEDSTRING.getLocalPart();
	private static final String SIMPLE_TYPE_POSITIVEINTEGER = Constants.XSD_POSITIVEINTEGER.getLocalPart();
	private static final String SIMPLE_TYPE_STRING = Constants.XSD_STRING.getLocalPart();
	private static final String SIMPLE_TYPE_TOKEN = Constants.XSD_TOKEN.getLocalPart();

	/**
	 * Input text, kept as given until convert() parses it.
	 */
	private String wsdlString;

	/**
	 * Set by convert() together with schemaCollection and read by every builder below, so none of
	 * the private methods can run before convert() has set both.
	 */
	private Definition wsdlDefinition;

	private XmlSchemaCollection schemaCollection;

	/**
	 * Local part of the WSDL definitions' QName, set in createSpecification. It is used for the
	 * title, the descriptions and the first segment of each path.
	 */
	private String bdeName;

	/**
	 * When non-null, every path ends in '/{backend}' and every operation gets a matching path
	 * parameter whose description shows this value as an example.
	 */
	private String connectionpoint;

	/**
	 * Optional; when left null the specification gets no basePath entry, and the same holds for
	 * hostAndPort and the host entry.
	 */
	private String basePath;

	private String hostAndPort;

	/**
	 * Names of the XSD Simple/Complex Types referenced by the WSDL messages,
	 * to be converted to OpenAPI 2.0 definitions
	 */
	private Set<QName> usedTypes = new HashSet<QName>();

	/**
	 * Creates a new WSDLConverter.
	 *
	 * @param wsdlString
	 *            A string containing the text of the WSDL that
	 *            will be converted to an OpenAPI 2.0 specification.
	 */
	public WSDLConverter( String wsdlString )
	{
		this.wsdlString = wsdlString;
	}

	/**
	 * Sets the connection point for the OpenAPI specification
	 *
	 * @param connectionpoint The name of the connectionpoint for the LN backend. (Defined as "ERP Server" in C4WS.)
	 */
	public void setConnectionpoint( String connectionpoint )
	{
		// Read only while convert() builds the specification, so it must be set before that call
		// to take effect. The same holds for setBasePath and setHostAndPort.
		this.connectionpoint = connectionpoint;
	}

	/**
	 * Sets the basePath for the OpenAPI specification.
	 *
	 * @param basePath the basePath for this API.
	 */
	public void setBasePath( String basePath )
	{
		this.basePath = basePath;
	}

	/**
	 * Sets the host and port for the OpenAPI specification.
	 *
	 * @param hostAndPort the host and optional port in the format &lt;host&gt;[:&lt;port&gt;]
	 */
	public void setHostAndPort( String hostAndPort )
	{
		this.hostAndPort = hostAndPort;
	}

	/**
	 * Converts the "wsdlString" passed to the constructor to an OpenAPI 2.0 specification.
	 *
	 * @return an OpenAPI 2.0 specification.
	 *
	 * @throws WSDLConversionException
	 *             when the text cannot be converted
	 */
	public Specification convert() throws WSDLConversionException
	{
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Start conversion");
		Document wsdlDoc;
		try
		{
			// The text is parsed only once, and the same DOM feeds both the WSDL reader and the
			// schema extraction. Any parse failure is wrapped with its cause.
			wsdlDoc = XMLUtil.StringToDocument(wsdlString);
		}
		catch (Exception e) {
			throw new WSDLConversionException("WSDL string could not be converted to XML Document", e);
		}
		// The order matters: createSpecification reads wsdlDefinition and schemaCollection, so
		// both must be set before it runs.
		wsdlDefinition = parseWsdlDocument(wsdlDoc);
		schemaCollection = parseSchemaFromWsdlDocument( wsdlDoc );
		Specification openAPISpec = createSpecification();
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Conversion completed successfully");
		return openAPISpec;
	}

	private Definition parseWsdlDocument( Document wsdlDoc ) throws WSDLConversionException {
		// Each call makes a new reader from the shared factory. The reader is given only the DOM
		// and no base URI.
		WSDLReader reader = WSDLConverter.wsdlFactory.newWSDLReader();
		try
		{
			return reader.readWSDL( null, wsdlDoc );
		}
		catch (WSDLException e)
		{
			throw new WSDLConversionException("WSDL Document could not be parsed", e);
		}
	}

	private XmlSchemaCollection parseSchemaFromWsdlDocument( Document wsdlDoc ) throws WSDLConversionException {
		XmlSchemaCollection collection = null;
		collection = new XmlSchemaCollection();
		// Loads the stylesheet extractSchema.xsl from the classpath next to this class and runs it
		// over the WSDL DOM. The DOMResult's node is the extracted schema document, which the
		// collection then reads.
		try ( InputStream xsltStream = this.getClass().getResourceAsStream( "extractSchema.xsl" ); )
		{
			Transformer transformer = transformerFactory.newTransformer( new StreamSource( xsltStream ) );
			DOMResult domResult = new DOMResult();
			transformer.transform( new DOMSource( wsdlDoc ), domResult );
			Document schemaDoc = (Document)domResult.getNode();
			collection.read(schemaDoc);
		}
		catch ( IOException e )
		{
			// no close() of file on exception req'd: Java7 try-with-resources closes 'xsltStream file' automatically
			LOG.error(Logger.EVENT_FAILURE, "Unexpected error", e);
		}
		catch (TransformerException e)
		{
			// A failed transform is wrapped and ends the conversion, whereas an I/O error from the
			// stylesheet stream is only logged.
			throw new WSDLConversionException("XSD could not be extracted from WSDL Document", e);
		}
		// Reached both after success and after a logged I/O error; in the second case the
		// collection is returned as it stands.
		return collection;
	}

	private Specification createSpecification() {
		// addPaths later looks up the port type under this same QName.
		QName qName = wsdlDefinition.getQName();
		bdeName = qName.getLocalPart();
		Specification spec = new Specification();
		Info info = spec.createInfo( bdeName, DEFAULT_API_VERSION );
		info.setDescription( String.format( API_DEESCRIPTION, bdeName ) );
		// Every operation both consumes and produces JSON.
		spec.setConsumes( MIME_TYPE_JSON );
		spec.setProduces( MIME_TYPE_JSON );
		if ( this.basePath != null )
		{
			spec.setBasePath( this.basePath );
		}
		if ( this.hostAndPort != null )
		{
			spec.setHost( this.hostAndPort );
		}
		spec.setTags( new Tag( DEFAULT_TAG, DEFAULT_TAG_DESCRIPTION ) );
		// addPaths must run before addTypes. createPathItem records each request and response type
		// in usedTypes, and addTypes converts only the types recorded there.
		Paths paths = spec.createPaths();
		addPaths( paths );
		Definitions definitions = spec.createDefinitions();
		addTypes( definitions );
		// Adds the shared errorResponse that the '500' entry of every operation refers to.
		ResponsesDefinitions responsesDefinitions = spec.createResponsesDefinitions();
		addGenericResponses( responsesDefinitions );
		return spec;
	}

	private void addGenericResponses( ResponsesDefinitions definitions )
	{
		// An object schema with an empty property map, so any JSON object matches. Each operation
		// points here through '#/responses/errorResponse'.
		Response response = new Response( "Error response/result" );
		Schema objectSchema = new Schema();
		objectSchema.setType( JSON_TYPE_OBJECT );
		objectSchema.setProperties( Collections.EMPTY_MAP );
		response.setSchema( objectSchema );
		definitions.addDefinition( "errorResponse", response );
	}

	@SuppressWarnings( "unused" )
	private void addStandardSecurityEntries( Specification specification )
	{
		SecurityDefinitions securityDefinitions = specification.createSecurityDefinitions();
		SecurityScheme basicScheme = SecurityScheme.createBasicSecurityScheme( "HTTP Basic Authentication. "
				+ "Supply LN username/password." );
		SecurityScheme oauth1Scheme = SecurityScheme.createApiKeySecurityScheme(
				HTTP_HEADER_AUTHORIZATION,
				SecurityScheme.In.header,
				"OAuth 1.0a Authentication. Supply the OAuth data in the \"Authorization\" header." );
		securityDefinitions.addSecurityScheme( SECURITY_SCHEME_BASIC, basicScheme );
		securityDefinitions.addSecurityScheme( SECURITY_SCHEME_OAUTH1, oauth1Scheme );
		SecurityRequirement basicReq = new SecurityRequirement();
		basicReq.addScheme( SECURITY_SCHEME_BASIC );
		SecurityRequirement oauth1Req = new SecurityRequirement();
		oauth1Req.addScheme( SECURITY_SCHEME_OAUTH1 );
		specification.setSecurity( basicReq, oauth1Req );
	}

	private void addTypes( Definitions definitions )
	{
		// The generic types are added first. usedTypes then gets filterAttributeListDT in the
		// target namespace, because ComparisonExpressionType refers to it and no operation records
		// it.
		addGenericTypes( definitions );
		usedTypes.add( new QName( wsdlDefinition.getTargetNamespace(), "filterAttributeListDT" ) );
		// Only the top-level request and response types become definitions here. The types they
		// use are inlined by createSchema, except generic types, which become references.
		// usedTypes is a HashSet, so the order in which definitions are added is not fixed.
		for ( QName typeName : usedTypes )
		{
			if ( isGenericType( typeName ) )
			{
				// skip Generic Types, we have already added them
				continue;
			}
			XmlSchemaType type = schemaCollection.getTypeByQName( typeName );
			// The definition is keyed by the local part only, which matches the
			// '#/definitions/<localPart>' form that createReference produces.
			definitions.addDefinition( typeName.getLocalPart(), createSchema( type ) );
		}
	}

	private boolean isGenericType( QName typeName ) {
		// A type counts as generic only when its namespace equals the namespace of the
		// definitions' QName and its local part is a key of GENERIC_BDE_TYPE_DEFINITIONS. A null
		// name or any other namespace gives false. For example, FilterType in that namespace is
		// generic, but FilterType in another namespace is converted from its XSD.
		if ( typeName != null && wsdlDefinition.getQName().getNamespaceURI().equals( typeName.getNamespaceURI() ) )
		{
			String name = typeName.getLocalPart();
			return GENERIC_BDE_TYPE_DEFINITIONS.containsKey( name );
		}
		return false;
	}

	private void addGenericTypes( Definitions definitions )
	{
		for ( Map.Entry<String, String> entry : GENERIC_BDE_TYPE_DEFINITIONS.entrySet() )
		{
			// Each stored JSON string is turned into a Schema through the string constructor.
			definitions.addDefinition( entry.getKey(), new Schema(entry.getValue()) );
		}
	}

	private void addPaths( Paths paths )
	{
		// Only the port type whose QName equals the definitions' QName is used; the operations of
		// any other port type get no path.
		PortType portType = (PortType) wsdlDefinition.getPortTypes().get( wsdlDefinition.getQName() );
		List<Operation> operations = portType.getOperations();
		for ( Operation op : operations )
		{
			String name = op.getName();
			if ( UNSUPPORTED_METHODS.contains( name ) )
			{
				continue;
			}
			// The path is '/<bdeName>/<operation>'. For example, BDE 'Customer' with operation
			// 'Show' gives '/Customer/Show', or '/Customer/Show/{backend}' when a connection point
			// is set.
			StringBuilder path = new StringBuilder( "/" )
					.append( bdeName ).append( "/" ).append( op.getName() );
			if ( this.connectionpoint != null )
			{
				path.append( "/{backend}" );
			}
			paths.addItem( path.toString(), createPathItem( op ) );
		}
	}

	private PathItem createPathItem( Operation operation ) {
		PathItem item = new PathItem();
		String operationName = operation.getName();
		// Each WSDL operation becomes a single POST operation named after it, tagged with
		// DEFAULT_TAG and described with the operation and BDE names.
		com.branerix.erpln.rest.apidoc.openapi.Operation apiOperation = item.newOperation(
				com.branerix.erpln.rest.apidoc.openapi.Operation.Method.post, operationName );
		apiOperation.setTags( DEFAULT_TAG );
		apiOperation.setDescription( String.format( METHOD_DESCRIPTION, operationName, bdeName ) );

		Message inputMessage = operation.getInput().getMessage();
		// The request part is looked up under the message's own local name, so the message and its
		// part are expected to share a name. The body parameter is always required. Its schema
		// wraps the part's type in an object with one property of that name, e.g.
		// {"ShowRequest":{"$ref":"#/definitions/ShowRequestType"}}.
		String requestName = inputMessage.getQName().getLocalPart();
		Part requestPart = inputMessage.getPart( requestName );
		javax.xml.namespace.QName requestTypeName = requestPart.getTypeName();
		OperationParameter requestParam = new OperationParameter(OperationParameter.Location.body, requestName);
		requestParam.setRequired( true );
		if (requestTypeName != null ) // can be null
		{
			// Recording the type here is what later makes addTypes emit a definition for it. When
			// the part has no type name, the parameter gets no schema and nothing is recorded.
			this.usedTypes.add( requestTypeName );
			Schema requestSchema = new Schema();
			requestSchema.setType( JSON_TYPE_OBJECT );
			requestSchema.addProperty(requestName, createReference( requestTypeName ) );
			requestParam.setSchema( requestSchema );
		}

		if ( this.connectionpoint != null )
		{
			// The "backend" path parameter is added to the operation whenever a connectionpoint is set
			OperationParameter backendParam = new OperationParameter( OperationParameter.Location.path, "backend" );
			backendParam.setType( JSON_TYPE_STRING );
			backendParam.setDescription( "Name of the connectionpoint for the LN backend. (Defined as"
					+ " \"ERP Server\" in C4WS.)\n_Example: \"" + this.connectionpoint + "\"._");
			// The backend path parameter is listed before the body parameter.
			apiOperation.setParameters( backendParam, requestParam );
		}
		else
		{
			apiOperation.setParameters( requestParam );
		}

		Message outputMessage = operation.getOutput().getMessage();
		String responseName = outputMessage.getQName().getLocalPart();
		// The response part is looked up the same way, under the output message's local name.
		// Without a type name the '200' response has only its description.
		Part responsePart = outputMessage.getPart( responseName );
		javax.xml.namespace.QName responseTypeName = responsePart.getTypeName();
		Response okResponse = new Response( "Successful response" );
		if ( responseTypeName != null ) // can be null
		{
			this.usedTypes.add( responseTypeName );
			Schema responseSchema = new Schema();
			responseSchema.setType( JSON_TYPE_OBJECT );
			responseSchema.addProperty( responseName, createReference( responseTypeName ) );
			okResponse.setSchema( responseSchema );
		}
		// Every operation shares the same error response by reference instead of getting its own
		// copy.
		Reference errorResponse = new Reference( "#/responses/errorResponse" );

		Responses responses = apiOperation.createResponses();
		responses.addResponse( "200", okResponse );
		responses.addResponse( "500", errorResponse );
		return item;
	}

	private Schema createSchema( XmlSchemaType type ) {
		Schema schema = null;

		// Generic types are never inlined; a $ref to their fixed definition is returned instead. A
		// type that is neither simple nor complex gives null.
		if ( isGenericType( type.getQName() ) )
		{
			schema = createReference( type.getQName() );
		}
		else if ( type instanceof XmlSchemaSimpleType )
		{
			schema = createSchemaForSimpleType( (XmlSchemaSimpleType)type );
		}
		else if ( type instanceof XmlSchemaComplexType )
		{
			schema = createSchemaForComplexType( (XmlSchemaComplexType)type );
		}
		return schema;
	}

	private Schema createReference( QName typeName ) {
		Schema schema = new Schema();
		// Only the local part is used; for example, {ns}FilterType becomes
		// '#/definitions/FilterType'.
		schema.setReference( "#/definitions/" + typeName.getLocalPart() );
		return schema;
	}

	private Schema createSchemaForComplexType( XmlSchemaComplexType type ) {
		Schema schema = null;
		// The particle is tested first. The content model is consulted only when the particle is
		// none of the listed kinds, for example when the complex type has no particle at all.
		XmlSchemaParticle particle = type.getParticle();
		XmlSchemaContentModel contentModel = type.getContentModel();
		if ( particle instanceof XmlSchemaSequence )
		{
			schema = createSchemaForSequence( (XmlSchemaSequence)particle );
		}
		else if ( particle instanceof XmlSchemaChoice )
		{
			schema = createSchemaForChoice( (XmlSchemaChoice)particle );
		}
		else if ( particle instanceof XmlSchemaElement )
		{
			schema = createSchemaForElement( (XmlSchemaElement)particle );
		}
		else if ( particle instanceof XmlSchemaAny )
		{
			schema = new Schema("{\"description\":\"Any type of object is allowed\"}");
		}
		else if ( particle instanceof XmlSchemaAll )
		{
			schema = createSchemaForAll( (XmlSchemaAll)particle );
		}
		else if ( particle instanceof XmlSchemaGroupRef )
		{
			// notSupported only logs, so schema stays null here, and likewise for complexContent.
			notSupported("<xsd:group ref=...> within <xsd:complexType>");
		}
		else if ( contentModel instanceof XmlSchemaSimpleContent )
		{
			schema = createSchemaForSimpleContent( (XmlSchemaSimpleContent)contentModel );
		}
		else if ( contentModel instanceof XmlSchemaComplexContent )
		{
			notSupported("<xsd:complexContent> within <xsd:complexType>");
		}
		if (schema != null)
		{
			// Attributes are added as '@'-named properties next to the element properties of the
			// same schema.
			if ( ! type.getAttributes().isEmpty() )
			{
				addAttributePropertiesToSchema( schema, type.getAttributes() );
			}
		}
		// A particle with maxOccurs of 2 or more turns the whole type into an array of the built
		// schema, e.g. {type: array, items: {properties...}}.
		if ( particle != null && particle.getMaxOccurs() > 1L )
		{
			schema = wrapInArray( schema );
		}
		return schema;
	}

	private void addAttributePropertiesToSchema( Schema schema, List<XmlSchemaAttributeOrGroupRef> attributes ) {
		// Only plain attributes are handled. Each one is mapped through its type; for example,
		// attribute 'ID' of type xsd:string becomes property '@ID' with type string. A declared
		// default value is copied onto the property schema.
		for ( XmlSchemaAttributeOrGroupRef attribute : attributes )
		{
			if ( attribute instanceof XmlSchemaAttribute )
			{
				// NB: In the WSDL the name of an attribute is NOT preceded by the '@' that
				// is used in the JSON encoded using "badgerfish convention"
				String name = "@" + ((XmlSchemaAttribute)attribute).getName();
				QName schemaTypeName = ((XmlSchemaAttribute)attribute).getSchemaTypeName();
				XmlSchemaType schemaType = schemaCollection.getTypeByQName( schemaTypeName );
				// Going through createSchema means that an attribute of a generic type becomes a
				// reference rather than an inlined schema.
				Schema attributeSchema = createSchema( schemaType );
				String defaultValue = ((XmlSchemaAttribute)attribute).getDefaultValue();
				if ( defaultValue != null )
				{
					attributeSchema.setDefault( defaultValue );
				}
				schema.addProperty( name, attributeSchema );
			}
			else
			{
				notSupported("<xsd:attributeGroup ref=...> within <xsd:complexType>");
			}
		}
	}

	private Schema createSchemaForSimpleContent(XmlSchemaSimpleContent contentModel) {
		// Maps simple content using the badgerfish convention: the text value goes under '$' and
		// the attributes under '@name'. For example, an extension of xsd:decimal with attribute
		// 'currency' gives the properties '$' {type number, format decimal} and '@currency'. An
		// extension or restriction without attributes, or any other kind of content, returns an
		// empty schema.
		Schema schema = new Schema();
		XmlSchemaContent content = contentModel.getContent();
		if ( content instanceof XmlSchemaSimpleContentExtension )
		{
			XmlSchemaSimpleContentExtension extension = (XmlSchemaSimpleContentExtension)content;
			List<XmlSchemaAttributeOrGroupRef> attributes = extension.getAttributes();
			if ( ! attributes.isEmpty() )
			{
				XmlSchemaType baseSchemaType = schemaCollection.getTypeByQName( extension.getBaseTypeName() );
				Schema baseSchema = createSchema( baseSchemaType );
				schema.addProperty( "$", baseSchema );
				addAttributePropertiesToSchema( schema, attributes );
			}
		}
		else if ( content instanceof XmlSchemaSimpleContentRestriction )
		{
			XmlSchemaSimpleContentRestriction restriction = (XmlSchemaSimpleContentRestriction)content;
			List<XmlSchemaAttributeOrGroupRef> attributes = restriction.getAttributes();
			if ( ! attributes.isEmpty() )
			{
				XmlSchemaType baseSchemaType = schemaCollection.getTypeByQName( restriction.getBaseTypeName() );
				Schema baseSchema = createSchema( baseSchemaType );
				// For a restriction, the facets are applied to the base type's schema before it
				// becomes the '$' property.
				addFacetsToSchema( baseSchema, restriction.getFacets() );
				schema.addProperty( "$", baseSchema );
				addAttributePropertiesToSchema( schema, attributes );
			}
		}
		return schema;
	}

	private Schema wrapInArray( Schema schema ) {
		// New wrapper schema; the given schema becomes its items without changes.
		Schema arraySchema = new Schema();
		arraySchema.setType( JSON_TYPE_ARRAY );
		arraySchema.setItems( schema );
		return arraySchema;
	}

	private Schema createSchemaForAll( XmlSchemaAll allElement) {
		// Built like a sequence but with no required list. Properties keep the xsd:all order
		// through the LinkedHashMap, and a repeated name keeps its first position but takes the
		// last value.
		Schema schema = new Schema();
		Map<String, Schema> properties = new LinkedHashMap<String, Schema>();
		schema.setProperties( properties );
		List<XmlSchemaAllMember> items = allElement.getItems();
		for ( XmlSchemaAllMember item : items )
		{
			if ( item instanceof XmlSchemaElement )
			{
				XmlSchemaElement element = (XmlSchemaElement)item;
				String elementName = element.getName();
				if ( UNSUPPORTED_PROPERTIES.contains( elementName ) )
				{
					continue;
				}
				Schema elementSchema = createSchemaForElement( element );
				properties.put( elementName, elementSchema );
			}
			else if ( item instanceof XmlSchemaAny )
			{
				notSupported("<xsd:any> within <xsd:all>");
			}
			else if ( item instanceof XmlSchemaGroup )
			{
				notSupported("<xsd:group> within <xsd:all>");
			}
			else if ( item instanceof XmlSchemaGroupRef )
			{
				notSupported("<xsd:group ref=...> within <xsd:all>");
			}
		}
		return schema;
	}

	private Schema createSchemaForElement( XmlSchemaElement element )
	{
		Schema schema = null;
		// An element with a resolved type is converted through createSchema; otherwise a
		// placeholder schema is built.
		XmlSchemaType schemaType = element.getSchemaType();
		if ( schemaType == null )
		{
			// SchemaType itself is "null" - _create_ one from the name
			QName schemaTypeName = element.getSchemaTypeName();
			// For example, an unresolved type name tns:Foo yields a schema with description 'Foo',
			// and an element with no type name at all gives 'unknown'.
			String description = schemaTypeName != null ? schemaTypeName.getLocalPart() : "unknown";
			schema = new Schema();
			schema.setDescription( description );
		}
		else
		{
			schema = createSchema( schemaType );
		}
		// The default is set before any array wrapping, so for a repeated element it ends up on
		// the item schema.
		if ( element.getDefaultValue() != null )
		{
			schema.setDefault( element.getDefaultValue() );
		}
		// A maxOccurs of 2 or more makes the property an array of the element schema.
		if ( element.getMaxOccurs() > 1L )
		{
			schema = wrapInArray( schema );
		}
		return schema;
	}

	private Schema createSchemaForSequence(XmlSchemaSequence sequence)
	{
		Schema schema = new Schema();
		List<XmlSchemaSequenceMember> items = sequence.getItems();
		// maintain order of the properties by using a LinkedHashMap instead of HashMap!
		Map<String, Schema> properties = new LinkedHashMap<String, Schema>();
		// Names collected here become the schema's 'required' list once the loop has finished.
		List<String> requiredProperties = new ArrayList<String>();
		schema.setProperties( properties );
		for ( XmlSchemaSequenceMember item : items )
		{
			if ( item instanceof XmlSchemaElement )
			{
				XmlSchemaElement element = (XmlSchemaElement)item;
				String elementName = element.getName();
				if ( UNSUPPORTED_PROPERTIES.contains( elementName ) )
				{
					continue;
				}
				Schema elementSchema = createSchemaForElement( element );
				properties.put( elementName, elementSchema );
				// Only elements with minOccurs exactly 1 are listed as required, so an element
				// with minOccurs 0 stays optional.
				if ( element.getMinOccurs() == 1L )
				{
					requiredProperties.add( elementName );
				}
			}
			else if ( item instanceof XmlSchemaAny )
			{
				notSupported("<xsd:any> within <xsd:sequence>");
			}
			else if ( item instanceof XmlSchemaChoice )
			{
				// A nested choice contributes its properties but no required names, since any one
				// of its alternatives may be absent.
				Schema nested = createSchemaForChoice( (XmlSchemaChoice)item );
				for ( Map.Entry<String, Schema> entry : nested.getProperties().entrySet() )
				{
					properties.put( entry.getKey(), entry.getValue() );
				}
			}
			else if ( item instanceof XmlSchemaGroup )
			{
				notSupported("<xsd:group> within <xsd:sequence>");
			}
			else if ( item instanceof XmlSchemaGroupRef )
			{
				notSupported("<xsd:group ref=...> within <xsd:sequence>");
			}
			else if ( item instanceof XmlSchemaSequence )
			{
				// merge the nested sequence into this one
				Schema nested = createSchemaForSequence( (XmlSchemaSequence)item );
				// The properties and required names of a nested sequence are merged in, which
				// flattens the nesting. A name that is already present keeps its position and
				// takes the nested schema.
				for ( Map.Entry<String, Schema> entry : nested.getProperties().entrySet() )
				{
					properties.put( entry.getKey(), entry.getValue() );
				}
				for ( String required : nested.getRequired() )
				{
					requiredProperties.add( required );
				}
			}
		}
		// An empty list is set when nothing is required.
		schema.setRequired( requiredProperties );
		return schema;
	}

	/**
	 * Produces an object whose properties are all of the alternatives, so the XSD rule that
	 * exactly one appears is not expressed. Nested choices and sequences are flattened into the
	 * same property map, and a nested sequence's required names are dropped.
	 */
	private Schema createSchemaForChoice(XmlSchemaChoice choice) {
		Schema schema = new Schema();
		List<XmlSchemaChoiceMember> items = choice.getItems();
		// maintain order of the properties by using a LinkedHashMap instead of HashMap!
		Map<String, Schema> properties = new LinkedHashMap<String, Schema>();
		schema.setProperties( properties );
		for ( XmlSchemaChoiceMember item : items )
		{
			if ( item instanceof XmlSchemaElement )
			{
				XmlSchemaElement element = (XmlSchemaElement)item;
				String elementName = element.getName();
				if ( UNSUPPORTED_PROPERTIES.contains( elementName ) )
				{
					continue;
				}
				Schema elementSchema = createSchemaForElement( element );
				properties.put( elementName, elementSchema );
			}
			else if ( item instanceof XmlSchemaAny )
			{
				notSupported("<xsd:any> within <xsd:choice>");
			}
			else if ( item instanceof XmlSchemaChoice )
			{
				Schema nested = createSchemaForChoice( (XmlSchemaChoice)item );
				for ( Map.Entry<String, Schema> entry : nested.getProperties().entrySet() )
				{
					properties.put( entry.getKey(), entry.getValue() );
				}
			}
			else if ( item instanceof XmlSchemaGroup )
			{
				notSupported("<xsd:group> within <xsd:choice>");
			}
			else if ( item instanceof XmlSchemaGroupRef )
			{
				notSupported("<xsd:group ref=...> within <xsd:choice>");
			}
			else if ( item instanceof XmlSchemaSequence )
			{
				// merge the properties of the nested sequence
				Schema nested = createSchemaForSequence( (XmlSchemaSequence)item );
				for ( Map.Entry<String, Schema> entry : nested.getProperties().entrySet() )
				{
					properties.put( entry.getKey(), entry.getValue() );
				}
			}
		}
		// do not set "required" here - "required" covers AND semantics - we need OR semantics here
		return schema;
	}

	private Schema createSchemaForSimpleType( XmlSchemaSimpleType type ) {
		Schema schema = new Schema();
		QName typeQName = type.getQName();
		// A named built-in type maps directly. Otherwise, and also for anonymous types that have
		// no QName, the type's content decides the schema.
		boolean set = trySetSchemaType( schema, typeQName );
		if ( ! set )
		{
			XmlSchemaSimpleTypeContent content = type.getContent();
			if ( content instanceof XmlSchemaSimpleTypeRestriction )
			{
				XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction)content;
				// For a restriction, the base type must itself be a built-in XSD type; for
				// example, a restriction of xsd:string with maxLength 30 gives {type string,
				// maxLength 30}. A restriction of another user-defined simple type is only logged
				// and leaves the schema empty.
				typeQName = restriction.getBaseTypeName();
				set = trySetSchemaType( schema, typeQName );
				if ( set )
				{
					addFacetsToSchema( schema, restriction.getFacets() );
				}
				else
				{
					notSupported("Simple Type with QName " + typeQName.toString() );
				}
			}
			else if ( content instanceof XmlSchemaSimpleTypeList )
			{
				// Lists and unions are only logged and leave the schema empty.
				notSupported("<xsd:list>");
			}
			else if ( content instanceof XmlSchemaSimpleTypeUnion)
			{
				notSupported("<xsd:union>");
			}
		}
		return schema;
	}

	private void addFacetsToSchema( Schema schema, List<XmlSchemaFacet> facets ) {
		// Enumeration values are gathered and set once after the loop. Facets that are not mapped
		// onto schema fields are collected for the description instead.
		List<String> enumValues = new ArrayList<String>();
		List<String> unsupportedFacets = new ArrayList<String>();
		for ( XmlSchemaFacet facet : facets )
		{
			if ( facet instanceof XmlSchemaEnumerationFacet )
			{
				enumValues.add( String.valueOf( facet.getValue() ) );
			}
			else if ( facet instanceof XmlSchemaMaxExclusiveFacet )
			{
				// Bounds go through asNumber, so a facet value '10' becomes Long 10 and '2.5'
				// becomes Double 2.5.
				schema.setMaximum( asNumber( facet.getValue() ) );
				schema.setExclusiveMaximum( true );
			}
			else if ( facet instanceof XmlSchemaMaxInclusiveFacet )
			{
				schema.setMaximum( asNumber( facet.getValue() ) );
				// NB: no setExclusiveMaximum( false ) needed here: 'false' is default
			}
			else if ( facet instanceof XmlSchemaMinExclusiveFacet )
			{
				schema.setMinimum( asNumber( facet.getValue() ) );
				schema.setExclusiveMinimum( true );
			}
			else if ( facet instanceof XmlSchemaMinInclusiveFacet )
			{
				schema.setMinimum( asNumber( facet.getValue() ) );
				// NB: no setExclusiveMinimum( false ) needed here: 'false' is default
			}
			else if ( facet instanceof XmlSchemaFractionDigitsFacet )
			{
				// fractionDigits, length, totalDigits and whiteSpace are not mapped onto schema
				// fields here and are described in text instead.
				unsupportedFacets.add( "fractionDigits = " + asNumber( facet.getValue() ) );
			}
			else if ( facet instanceof XmlSchemaLengthFacet )
			{
				unsupportedFacets.add( "length = " + asNumber( facet.getValue() ) );
			}
			else if ( facet instanceof XmlSchemaMaxLengthFacet )
			{
				Number value = asNumber( facet.getValue() );
				// Length facets are stored as int through intValue.
				schema.setMaxLength( value.intValue() );
			}
			else if ( facet instanceof XmlSchemaMinLengthFacet )
			{
				Number value = asNumber( facet.getValue() );
				schema.setMinLength( value.intValue() );
			}
			else if ( facet instanceof XmlSchemaTotalDigitsFacet )
			{
				unsupportedFacets.add( "totalDigits = " + asNumber( facet.getValue() ) );
			}
			else if ( facet instanceof XmlSchemaPatternFacet )
			{
				schema.setPattern( String.valueOf( facet.getValue() ) );
			}
			else if ( facet instanceof XmlSchemaWhiteSpaceFacet )
			{
				unsupportedFacets.add("whitespace = " + String.valueOf( facet.getValue() ) );
			}
		}
		if ( ! enumValues.isEmpty() )
		{
			schema.setEnum( enumValues );
		}
		if ( ! unsupportedFacets.isEmpty() )
		{
			// Any existing description is kept as the first line. For example, an xsd:token base
			// (description 'token') with length 5 and whiteSpace collapse gives
			// 'token\nRestrictions: length = 5 ; whitespace = collapse'.
			String desc = schema.getDescription();
			StringBuilder builder = new StringBuilder();
			if ( desc != null )
			{
				builder.append( desc ).append( "\n" );
			}
			builder.append( "Restrictions: " );
			// The first flag keeps a separator from appearing before the first restriction.
			boolean first = true;
			for ( String restriction : unsupportedFacets )
			{
				if ( first )
				{
					first = false;
				}
				else
				{
					builder.append( " ; " );
				}
				builder.append( restriction );
			}
			schema.setDescription( builder.toString() );
		}
	}

	private Number asNumber( Object value )
	{
		// Number values are returned as they are. Strings are tried as a Long first, so that
		// integral bounds stay integral, and then as a Double. Any other value, or a string that
		// parses as neither, such as 'abc', gives null.
		if ( value instanceof Number )
		{
			return (Number)value;
		}
		else if ( value instanceof String )
		{
			String stringValue = (String)value;
			try
			{
				return Long.valueOf( stringValue );
			}
			catch( NumberFormatException e1 )
			{
				try
				{
					return Double.valueOf( stringValue );
				}
				catch( Exception e2 )
				{
					return null;
				}
			}
		}
		else
		{
			return null;
		}
	}

	private boolean trySetSchemaType( Schema schema, QName typeName )
	{
		// Maps a built-in XSD type name onto a JSON type and format and reports whether it did. It
		// returns false for null, for names outside the XML Schema namespace and for built-ins not
		// listed, and in those cases leaves the schema untouched.
		if ( typeName == null )
		{
			return false;
		}
		// defined in http://www.w3.org/2001/XMLSchema.xsd
		if ( typeName.getNamespaceURI().equals( "http://www.w3.org/2001/XMLSchema" ) )
		{
			String name = typeName.getLocalPart();
			// string and boolean keep the XSD name, which is also the JSON type name.
			if ( name.equals( SIMPLE_TYPE_STRING ) ||
					name.equals( SIMPLE_TYPE_BOOLEAN ) )
			{
				schema.setType( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_TOKEN ) ||
					name.equals( SIMPLE_TYPE_NORMALIZEDSTRING ) ||
					name.equals( SIMPLE_TYPE_LANGUAGE ) )
			{
				// Token-like strings, and below also binary encodings and anyURI, become plain
				// strings with the XSD name as description.
				schema.setType( JSON_TYPE_STRING );
				schema.setDescription( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_INTEGER ) ||
					name.equals( SIMPLE_TYPE_INT ) )
			{
				// integer and int both map to int32, long maps to int64 and byte to format byte.
				schema.setType( JSON_TYPE_INTEGER );
				schema.setFormat( JSON_FORMAT_INT32 );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_LONG ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				schema.setFormat( JSON_FORMAT_INT64 );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_BYTE ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				schema.setFormat( JSON_FORMAT_BYTE );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_POSITIVEINTEGER ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				// Sign-restricted integers become bounds around zero. positiveInteger has minimum
				// 0 exclusive, so the smallest value is 1, while nonNegativeInteger has minimum 0
				// inclusive.
				schema.setMinimum( 0 );
				schema.setExclusiveMinimum( true );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_NEGATIVEINTEGER ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				schema.setMaximum( 0 );
				schema.setExclusiveMaximum( true );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_NONNEGATIVEINTEGER ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				schema.setMinimum( 0 );
				schema.setExclusiveMinimum( false );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_NONPOSITIVEINTEGER ) )
			{
				schema.setType( JSON_TYPE_INTEGER );
				schema.setMaximum( 0 );
				schema.setExclusiveMaximum( false );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_FLOAT ) ||
					name.equals( SIMPLE_TYPE_DOUBLE ) ||
					name.equals( SIMPLE_TYPE_DECIMAL) )
			{
				schema.setType( JSON_TYPE_NUMBER );
				// The XSD name is used as the format, so decimal yields type number with format
				// 'decimal'.
				schema.setFormat( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_BASE64 ) ||
					name.equals( SIMPLE_TYPE_HEXBIN ) )
			{
				schema.setType( JSON_TYPE_STRING );
				schema.setDescription( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_DATE ) )
			{
				schema.setType( JSON_TYPE_STRING );
				schema.setFormat( JSON_FORMAT_DATE );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_DATETIME ) )
			{
				schema.setType( JSON_TYPE_STRING );
				schema.setFormat( JSON_FORMAT_DATETIME );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_ANYURI ) )
			{
				schema.setType( JSON_TYPE_STRING );
				schema.setDescription( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_ANYTYPE ) )
			{
				// anyType and anySimpleType leave the type unset, so any value matches.
				schema.setDescription( name );
				return true;
			}
			else if ( name.equals( SIMPLE_TYPE_ANYSIMPLETYPE ) )
			{
				schema.setDescription( name );
				return true;
			}
		}
		return false;
	}

	private void notSupported( String message )
	{
		// Only logs and returns, so the conversion goes on; the unsupported construct is missing
		// from the result, or the caller's schema stays null.
		String errorMessage = String.format( "WSDLConverter does not support the XSD structure: '%s'", message );
		LOG.error( Logger.EVENT_FAILURE, errorMessage );
	}

	/**
	 *
	 * @param args contains the input WSDL file, and optionally, the output JSON file
	 */
	public static void main(String[] args)
	{
		String inputFile = null;
		String outputFile = null;
		PrintStream outStream = System.out;
		boolean argsOK = true;
		// The first argument must name an existing file. An optional second argument names the
		// output file; without it the output goes to standard output.
		if ( args.length > 0 )
		{
			inputFile = args[0];
			File file = new File( inputFile );
			if ( ! file.exists() )
			{
				argsOK = false;
			}
		}
		if ( argsOK && args.length > 1 )
		{
			outputFile = args[1];
			try
			{
				outStream = new PrintStream( outputFile );
			}
			catch ( FileNotFoundException e )
			{
				argsOK = false;
			}
		}
		// Missing arguments, a missing input file or an output file that cannot be opened all
		// print the usage text and exit with status 1.
		if ( args.length == 0 || ! argsOK )
		{
			System.err.println( "Usage: java com.branerix.erpln.rest.apidoc.WSDLConverter WSDLfile [JSONfile]\n" );
			System.err.println( "  WSDLfile = path to WSDL to be converted" );
			System.err.println( "  JSONfile = (optional) output file for conversion result" );
			System.exit( 1 );
		}

		try
		{
			// The WSDL is read as UTF-8, and the whole specification is printed as one JSON
			// string.
			byte[] bytes = Files.readAllBytes( java.nio.file.Paths.get( inputFile ) );
			String wsdlString = new String( bytes, StandardCharsets.UTF_8 );
			WSDLConverter converter = new WSDLConverter( wsdlString );
			Specification specification = converter.convert();
			outStream.println( specification.toJSONString() );
			// Closes the output stream, which is System.out when no output file was given.
			outStream.close();
		}
		catch ( Exception e )
		{
			// Conversion errors are printed, and the process ends with exit status 1.
			e.printStackTrace();
			System.exit( 1 );
		}
	}

}
