package com.branerix.erpln.rest.apidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDLConverterTest {

	private static final File EXAMPLE_WSDL = new File( "../004_erpln/src/main/webapp/WEB-INF/wsdl/SalesOrder.wsdl" );

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String exampleWsdl() throws Exception
	{
		return new String( Files.readAllBytes( EXAMPLE_WSDL.toPath() ), StandardCharsets.UTF_8 );
	}

	private static JSONObject at( Object json, String... names )
	{
		Object node = json;
		for ( String name : names )
		{
			node = ( (Map<?, ?>)node ).get( name );
			assertNotNull( name, node );
		}
		return (JSONObject)node;
	}

	@Test
	public void mainWritesTheOpenApiSpecificationOfAWsdlFile() throws Exception
	{
		File json = folder.newFile( "SalesOrder.json" );
		WSDLConverter.main( new String[] { EXAMPLE_WSDL.getPath(), json.getPath() } );
		JSONObject spec = (JSONObject)JSONValue.parse( new String( Files.readAllBytes( json.toPath() ), StandardCharsets.UTF_8 ) );

		assertEquals( "2.0", spec.get( "swagger" ) );
		assertEquals( "SalesOrder", at( spec, "info" ).get( "title" ) );
		JSONObject show = at( spec, "paths", "/SalesOrder/Show", "post" );
		assertEquals( "Show", show.get( "operationId" ) );
		JSONObject body = (JSONObject)( (JSONArray)show.get( "parameters" ) ).get( 0 );
		assertEquals( "body", body.get( "in" ) );
		assertEquals( "#/definitions/ShowRequestType", at( body, "schema", "properties", "ShowRequest" ).get( "$ref" ) );
		assertEquals( "#/responses/errorResponse", at( show, "responses", "500" ).get( "$ref" ) );
		assertNotNull( at( spec, "responses", "errorResponse" ) );
		assertNotNull( at( spec, "definitions", "InformationMessage" ) );
	}

	@Test
	public void schemaTypesFacetsArraysAndAttributesAreConverted() throws Exception
	{
		WSDLConverter converter = new WSDLConverter( exampleWsdl() );
		converter.setConnectionpoint( "erp_01" );
		converter.setBasePath( "/c4ws/rest" );
		converter.setHostAndPort( "127.0.0.1:8080" );
		JSONObject spec = (JSONObject)JSONValue.parse( converter.convert().toJSONString() );

		assertEquals( "/c4ws/rest", spec.get( "basePath" ) );
		JSONArray parameters = (JSONArray)at( spec, "paths", "/SalesOrder/List/{backend}", "post" ).get( "parameters" );
		assertEquals( "backend", ( (JSONObject)parameters.get( 0 ) ).get( "name" ) );
		assertEquals( "path", ( (JSONObject)parameters.get( 0 ) ).get( "in" ) );

		JSONObject order = at( spec, "definitions", "ShowRequestType", "properties", "DataArea", "properties", "SalesOrder" );
		JSONObject properties = at( order, "properties" );
		JSONObject number = at( properties, "orderNumber" );
		assertEquals( "string", number.get( "type" ) );
		assertEquals( 9L, number.get( "maxLength" ) );
		assertEquals( "[A-Z0-9]*", number.get( "pattern" ) );
		assertEquals( "date", at( properties, "orderDate" ).get( "format" ) );
		assertEquals( "decimal", at( properties, "amount" ).get( "format" ) );
		assertEquals( "none", at( properties, "@action" ).get( "default" ) );
		assertEquals( "array", at( properties, "Line" ).get( "type" ) );
		assertEquals( "int64", at( properties, "Line", "items", "properties", "quantity" ).get( "format" ) );
		assertEquals( Arrays.asList( "orderNumber" ), order.get( "required" ) );

		JSONObject control = at( spec, "definitions", "ListRequestType", "properties", "ControlArea" );
		assertTrue( "iteratorFetchSize is not offered", !at( control, "properties" ).containsKey( "iteratorFetchSize" ) );
		assertNull( "a sequence without required elements writes no required list", control.get( "required" ) );
		assertEquals( "#/definitions/FilterType", at( control, "properties", "Filter" ).get( "$ref" ) );
		List<?> enumValues = (List<?>)at( spec, "definitions", "filterAttributeListDT" ).get( "enum" );
		assertEquals( 2, enumValues.size() );
	}

	@Test( expected = WSDLConverter.WSDLConversionException.class )
	public void textThatIsNoXmlIsRefused() throws Exception
	{
		new WSDLConverter( "no wsdl" ).convert();
	}
}
