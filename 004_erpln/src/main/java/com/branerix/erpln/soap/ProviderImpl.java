package com.branerix.erpln.soap;

import com.garrarix.b3.boi1.BoiException;
import com.garrarix.b3.boi1.BusinessObject;
import com.garrarix.b3.boi1.BusinessObjectManager;
import com.garrarix.b3.boi1.Iterator;
import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IIteratorMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.c4ws.util.ConnectionHelper;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.bdeclient.JcaBdeResultException;
import com.branerix.erpln.soap.boi.BoiExplorer;
import com.branerix.erpln.soap.conversion.IMessageConverter;
import com.branerix.erpln.soap.conversion.IXslRepository;
import com.branerix.erpln.soap.conversion.MessageConverter;
import com.branerix.erpln.soap.conversion.XslRepository;
import com.branerix.erpln.soap.servlet.ServletConnectionImpl;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.WebServiceContextDelegate;
import com.sun.xml.ws.server.InvokerTube;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * the JAX-WS service provider.
 *
 */
@ServiceMode(value = Service.Mode.PAYLOAD)
@WebServiceProvider
public class ProviderImpl implements Provider<Source> {

	private static Logger LOG = ESAPI.getLogger(ProviderImpl.class);

	private final static String NAMESPACE_BDE = "http://www.branerix.com/businessinterface/";

	private final static String NAMESPACE_BOI = "http://www.branerix.com/boi_interface/";

	/** pattern to match the PathInfo of the request, e.g. "/BP0001/erp_01" */
	private static final Pattern PATHINFO_PATTERN = Pattern.compile("/(\\w+)(/(\\w+))?");

	/**
	 * message converter
	 */
	private IMessageConverter m_messageConverter;

	/**
	 * XSL repository
	 */
	private IXslRepository m_xslRepository;


	/**
	 * Invoke the web service. This method is called by Java WS for every request.
	 *
	 */
	@Override
	public Source invoke( Source requestSource ) {

		// Declared outside the try so the fault handler can put detail elements in the request's
		// namespace. It stays "" if parsing fails first.
		String namespaceURI = "";
		// Declared outside the try so the finally block can close it whatever happens.
		Connection connection = null;

		try {

			LOG.debug(Logger.EVENT_UNSPECIFIED,"invoke()");

			Document document	= XMLUtil.SourceToDocument( requestSource );
			Element request		= document.getDocumentElement();

			if( LOG.isDebugEnabled() ) {
				LOG.debug(Logger.EVENT_UNSPECIFIED,"SOAP (Content) Request: " + XMLUtil.XmlToString(request) );
			}

			namespaceURI = request.getNamespaceURI();
			// A non-namespaced request is normalised to "" so the startsWith tests and the fault
			// QNames below work.
			if( namespaceURI == null ) {
				namespaceURI = "";
			}

			String boName = namespaceURI;
			// The BO name is the last namespace segment, e.g. ".../businessinterface/SalesOrder"
			// gives "SalesOrder". With no '/', the whole URI is kept.
			int index = boName.lastIndexOf('/');
			if( index >= 0 ) {
				boName = boName.substring(index+1);
			}

		  	// Any namespace other than the two LN prefixes is treated as a foreign message that
		  	// must be converted to BDE.
		  	boolean conversionRequired = 
		  		!namespaceURI.startsWith(NAMESPACE_BDE) &&
		  		!namespaceURI.startsWith(NAMESPACE_BOI);

	        String methodName = request.getLocalName();

	        if( conversionRequired ) {
	        	LOG.debug(Logger.EVENT_UNSPECIFIED,"Received non-LN Request \"" + methodName + "\", namespace: " + namespaceURI);
	        }
	        else {
	        	LOG.debug(Logger.EVENT_UNSPECIFIED,"Received Request for " + boName + " : method " + methodName);
	        }

			Packet requestPacket = InvokerTube.getCurrentPacket();
			WebServiceContextDelegate delegate = requestPacket.webServiceContextDelegate;
			// The cast requires the servlet transport; any other delegate fails here and is
			// reported as a SOAP fault.
			ServletConnectionImpl con = (ServletConnectionImpl)delegate;
			ServletContext context = con.getContext();
			// The result is discarded; the call only ensures an HTTP session exists.
			con.getRequest().getSession();
			ConnectionFactoryImpl connectionFactory = (ConnectionFactoryImpl)context.getAttribute("com.branerix.erpln.soap.connectionFactory");
			if (connectionFactory == null){
				throw new Exception("no JCA connection factory");
			}

			// the path info holds the service name, optionally followed by the connection point;
			// a differing service name of the connection takes precedence
	  		String pathInfo = con.getPathInfo();
	  		// "/BP0001/erp_01" gives service "BP0001" and connection point "erp_01". "/BP0001"
	  		// leaves the connection point null. A path that does not match leaves both null.
	  		Matcher matcher = PATHINFO_PATTERN.matcher(pathInfo);

	  		String connectionPoint = null;
			String service = null;
	  		if( matcher.matches() ) {
		  		service = matcher.group(1);
		  		connectionPoint = matcher.group(3);
	  		}
	  		
	  		// The connection's service name replaces the path's only when a connection point is
	  		// given and that name is longer than one character and differs.
	  		if( connectionPoint != null ) {
				String connectionServiceName = con.getServiceName();
				if( connectionServiceName.length() > 1 && !connectionServiceName.equals(service)) {
					if( LOG.isDebugEnabled() ) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Service name (%1s) differs from BDE/BOI name (%2s)", connectionServiceName, service));
					}
					service = connectionServiceName;
				}
	  		}
			
			// Opened before conversion and the call, and released in the finally block.
			connection = ConnectionHelper.getSOAPConnection(connectionPoint, con.getRequest(), requestPacket.getMessage());
			
	        if( conversionRequired ) {
				// The converter is built on the first converted request and reused afterwards.
				initMessageConverter(context);
	        	request     	= convertRequest(request, service);
	        	// After conversion, the BO name comes from the service and the method from the
	        	// converted root, not from the original request.
	        	boName 			= MessageConverter.getBdeName(service);
	        	methodName 		= request.getLocalName();
	        }

	        // The response root keeps the original request namespace even when conversion took
	        // place.
	        String tag = methodName + "Response";

	        // to become the 'body' of the SOAP response (unless we have to convert, see below)
	        Element response    = XMLUtil.createElement( tag,  namespaceURI );

	        // Converted requests always go through BDE, whatever their original namespace.
	        if( namespaceURI.startsWith(NAMESPACE_BDE) || conversionRequired) {

	        	// BDE: get XML subelement, feed that to the BDE manager and return its result as child of the response
	        	invokeBDE(boName, methodName, request, response, connection);

	        }
	        else if( namespaceURI.startsWith(NAMESPACE_BOI) ) {

	        	boolean ignoreMetadata = AdditionalSettings.isIgnoreMetadata(service);
	        	invokeBOI(boName, methodName, request, response, connection, ignoreMetadata);
	        }

	        if( conversionRequired ) {
	        	// Converted back with the same service, so the client gets its own format.
	        	response = convertResponse(response, service);
	        }

	        if( LOG.isDebugEnabled() ) {
		        LOG.debug(Logger.EVENT_SUCCESS,"SOAP (Content) Response: " + XMLUtil.XmlToString(response) );
	        }

	        return new DOMSource(response);

		} catch( Throwable t ) {

 
			LOG.error(Logger.EVENT_FAILURE, "Error in Provider invoke", t);

			SOAPFault fault = null;

			try {

				SOAPFactory factory = SOAPFactory.newInstance();

				String message = t.getMessage();
				// report as server error (not as client error)
				fault = factory.createFault( message, new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"));

				Detail detail = fault.addDetail();

				if( t instanceof BoiException ) {
					
					// t.getMessage() may be null, leaving the element empty.
					SOAPElement child = detail.addChildElement( new QName(namespaceURI, "BoiException") );
					child.setTextContent(message); 
				}
				else if( t instanceof JcaBdeResultException ) {

					SOAPElement result = detail.addChildElement( new QName(namespaceURI, "Result") );
					Document doc = fault.getOwnerDocument();
					Element resultElement = ((JcaBdeResultException)t).getResultElement();
					// The result belongs to another document, so it is imported into the fault's
					// document before its children are moved.
					Node copyResult = doc.importNode(resultElement, true);

					Node nextChild;  
					for (Node resultChild = copyResult.getFirstChild(); resultChild != null; resultChild = nextChild) {  

						// The next sibling is saved first, because appendChild removes the node
						// from the copy and breaks getNextSibling.
						nextChild = resultChild.getNextSibling();  
						result.appendChild(resultChild); 
					} 
					
				}
				else {
					
					// add error messages to detail, one per item in hierarchy of exceptions
					Document doc = fault.getOwnerDocument();
					
					// Each exception in the cause chain adds one "Exception" element, outermost
					// first. Causes without a message add nothing.
					while( t != null ) {
					
						String data = t.getMessage();
						if( data != null ) {
							SOAPElement child = detail.addChildElement( new QName(namespaceURI, "Exception") );
							child.appendChild(doc.createTextNode(data));
						}

						t = t.getCause();
					}
				} 
	
			} catch( Exception e ) {

				LOG.fatal(Logger.EVENT_FAILURE, "Failed to create SOAP Fault element", e);
				throw new WebServiceException(t);
			}

			// JAX-WS turns this into the SOAP fault response.
			throw new SOAPFaultException( fault );

		} finally {

			// Runs on success and on fault. A close failure is only logged, so it cannot replace
			// the response or the fault.
			if( connection != null ) {
				LOG.debug(Logger.EVENT_UNSPECIFIED,"Closing JCA connection");
				try {
					connection.close();
				} catch (ResourceException e) {
					LOG.debug(Logger.EVENT_FAILURE, "Close failed: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Get the C4 properties object. This object configures the
	 * behavior of the SOAP proxy.
	 * 
	 * @return the C4 properties
	 */
	private static C4WSProperties getC4WSProperties(ServletContext context) {

		C4WSPropertiesManager c4wsPropertiesManager = (C4WSPropertiesManager)context.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");

		// Null when no properties manager is registered in the servlet context.
		return ( c4wsPropertiesManager != null ) ? c4wsPropertiesManager.getProperties() : null;
	}

	/**
	 * Verify the credentials of a request that reads a WSDL from LN (cloud mode), as for a SOAP
	 * call: with the cloud environment's baanlogin_ssl activation, its OAuth 1.0a signature is
	 * checked by the context's Authenticator.
	 *
	 * @throws ResourceException when the request is not authorized
	 */
	public static void validateOAuth1(ServletConnectionImpl connection) throws ResourceException {
		new ConnectionHelper(ConnectionHelper.Context.SOAP, null, null, connection.getRequest(), null, null).getConnectionSpec();
	}

	/**
	 * Apply the user, company, tenant and client language that the HTTP headers of a request give
	 * (as for a SOAP call) to a connection spec.
	 *
	 * @throws ResourceException when the request is not authorized
	 */
	public static void applyHttpHeaders(ConnectionSpecImpl spec, ServletConnectionImpl connection) throws ResourceException {
		ConnectionSpecImpl applied = new ConnectionHelper(ConnectionHelper.Context.SOAP, null, null, connection.getRequest(), null, null).getConnectionSpec();
		spec.setUser(applied.getUser());
		spec.setPassword(applied.getPassword());
		spec.setCompany(applied.getCompany());
		spec.setTenant(applied.getTenant());
		spec.setClientLanguage(applied.getClientLanguage());
		spec.setClientLocale(applied.getClientLocale());
	}

	/**
	 * Protect any special characters in the supplied string
	 * so it can be safely included in an XML document.  The
	 * protection is provided by replacing '&', '<', '>', control
	 * characters and non-ASCII characters with character references.
	 *
	 * @param	originalUnprotectedString			The original string to be protected.
	 *
	 * @return	The protected string if source string had to be modified (because there were special characters),
	 *			otherwise the original unprotected string (not a modified copy!) is returned.
	 *
	 */
	public static String protectSpecialCharacters( String originalUnprotectedString )
	{

		// If it is a null pointer, return null;
		if ( originalUnprotectedString == null )
			return null;

		// If we encounter any characters that need special handling, we will have to part with our original string and use this one instead
		boolean anyCharactersProtected = false;
		// Everything below 32 (tab and newline included) and above 126 becomes a decimal
		// reference, e.g. "a<b" becomes "a&#60;b" and 'é' becomes "&#233;". Unchanged input is
		// returned as the same instance.
		StringBuffer stringBuffer = new StringBuffer();

		// Parse the entire string looking for any characters
		// with special meaning.
		for ( int i = 0;  i < originalUnprotectedString.length();  ++i )
		{
			// Get the character and act based on what it contains.
			char ch = originalUnprotectedString.charAt(i);
			switch ( ch )
			{
			case '&':
			case '<':
			case '>':

				// Add escape sequence to buffer.
				stringBuffer.append( "&#" + (int) ch + ";" );
				// We did something
				anyCharactersProtected = true;
				break;

			default:

				boolean controlCharacter			=   ch < 32;
				boolean unicodeButNotAscii			=   ch > 126;
				boolean characterWithSpecialMeaningInXML	= ((ch == '<') || (ch == '&') || (ch == '>'));

				if (characterWithSpecialMeaningInXML || unicodeButNotAscii || controlCharacter) {

					// Add escape sequence to buffer.
					stringBuffer.append( "&#" + (int) ch + ";" );
					// We did something
					anyCharactersProtected = true;

				} else {
					// Add no escape sequence to buffer. Just copy the character
					stringBuffer.append(ch);
				}

				break;
			}
		}

		// Save protected characters in string.
		if (!anyCharactersProtected)
			return originalUnprotectedString;
		return stringBuffer.toString();
	}

	/**
	 * execute BDE call.
	 *
	 * @param boName
	 * @param methodName
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void invokeBDE(String boName, String methodName, Element request, Element response, Connection connection) throws Exception
	{
		// Only the first child element is sent to BDE; any further siblings are ignored.
		Element bdeData = XMLUtil.getFirstChildElement(request);
		if( bdeData == null ) {
			throw( new Exception("no BDE data in request"));
		}

		JcaBdeManager manager = new JcaBdeManager(connection,true);
		Element result = manager.doBdeCall(boName, methodName, bdeData);
		// The result is owned by another document and must be imported before it can be appended.
		Node importedNode = response.getOwnerDocument().importNode(result, true );
		response.appendChild(importedNode);
	}

	/**
	 * execute BOI call.
	 *
	 * @param boName
	 * @param methodName
	 * @param request
	 * @param response
	 * @throws Exception when request cannot be processed by BOI
	 */
	private void invokeBOI(String boName, String methodName, Element request, Element response, Connection connection, boolean ignoreMetadata) throws Exception {

		// determine from boName the class name to be used
		String className = BoiExplorer.getInstance().getClassName(boName);
		if( className == null ) {
			throw( new Exception("Unknown BOI name " + boName) );
		}
		
		// get metadata, needed for receiving the request variables
		// if necessary convert request into BO instances

		Class<?> cls = Class.forName(className);
		Method retrieveMetadataMethod = cls.getMethod("retrieveMetadata");
		// retrieveMetadata is invoked with a null target, so the class needs a public static
		// no-argument method of that name.
		Object metaDataObj = retrieveMetadataMethod.invoke(null);

		IManagerMetadata managerMetadata = (IManagerMetadata)metaDataObj;

		// find the method of the service
		IManagerMethodMetadata[] methods = managerMetadata.getMethods2();
		IManagerMethodMetadata method = null;
		// The first method with a matching name wins; methods sharing a name are not told apart.
		for( int i=0; i<methods.length; i++ ) {
			if( methods[i].getName().equals(methodName) ) {
				method = methods[i];
				break;
			}
		}
		if( method == null ) {
			throw( new Exception("Unknown method " + methodName));
		}

		// Create an instance from the class
		// instance of concrete subclass of BOM, taking parameter-less constructor
		Constructor<?> constructor = cls.getConstructor();
		Object obj = constructor.newInstance();
		if( !(obj instanceof BusinessObjectManager) ) {
			throw( new Exception("'" + cls.toString() + "' is not a BusinessObjectManager"));
		}
		BusinessObjectManager boiManager = (BusinessObjectManager)obj;

		// now for all (input) parameters copy XML values into BO or primary instances

		IParameterMetadata[] parametersMetadata = method.getParameters();
		Element parameterElement = XMLUtil.getFirstChildElement(request);
		List<Object> parameters = new ArrayList<Object>();
		// Each non-OUT parameter consumes the next child element, in order; OUT parameters consume
		// none. Parameters (IN, OUT, IN) therefore need exactly two child elements.
		for( int i=0; i<parametersMetadata.length; i++ ) {
			IParameterMetadata parameterMetadata = parametersMetadata[i];
			if( !parameterMetadata.getScope().equals(IParameterMetadata.SCOPE_OUT) ) {

				// so this is an "input" value
				IObjectMetadata parameterType = parameterMetadata.getType();

				if( parameterElement == null ) {
					// The expected count includes OUT parameters, so it can exceed the number of
					// elements actually needed.
					throw (new Exception("Invalid number of parameters, expected " + parametersMetadata.length));
				}

				// then, based on the type of the parameter, add the
				// appropriate object to the list
				if( parameterType.isPrimal() ) {

					// easy, just get text content of current element

					String parameterValue = parameterElement.getTextContent();
					parameters.add(parameterValue);
				}
				else {

					// we have only primal and BO types, and then this must be a BO type

					// fill BO instance with content of the current parameter
					IBusinessObjectMetadata boMetadata = parameterType.getBusinessObjectMetadata();
					BusinessObject bo = (BusinessObject)boMetadata.newInstance();
					bo.setXMLContent(parameterElement, ignoreMetadata);

					parameters.add(bo);
				}

				parameterElement = XMLUtil.getNextSiblingElement(parameterElement);
			}
		}
		// Child elements left over after all input parameters are an error too.
		if( parameterElement != null ) {
			throw (new Exception("Invalid number of parameters"));
		}

		// now execute the method, get result
		boiManager.attachConnection(connection);
		Object result = null;
		try {
			result = method.invokeWithStrings(boiManager, parameters.toArray());
		}
		catch( InvocationTargetException ite ) {
			// The exception is unwrapped so a BoiException reaches the fault handler as itself and
			// gets its own detail element. Other Throwables are wrapped.
			Throwable t = ite.getTargetException();
			if( t instanceof Exception) {
				throw( (Exception)t );
			}
			throw( new Exception(t) );
		}
		// Reached only when the call returns normally.
		boiManager.detachConnection();

		// now based on the metadata type adapt the result into BO types
		Document responseDoc = response.getOwnerDocument();

		IParameterMetadata returnMetadata = method.getReturnType();
		IObjectMetadata returnType = returnMetadata.getType();
		// A null BO result leaves the response empty.
		if( returnType instanceof IBusinessObjectMetadata ) {

			if( result != null ) {
				BusinessObject bo = (BusinessObject)result;
				Element returnElement = bo.getXMLContent(responseDoc);
				response.appendChild(returnElement);
			}
		}
		else if( returnType instanceof IIteratorMetadata ) {

			IBusinessObjectMetadata itemMetadata = ((IIteratorMetadata)returnType).getBusinessObjectType();
			// The list element is always added, even when empty, e.g. proxy "Customer" gives
			// "CustomerList". Any other return type raises an error.
			String iteratorName = itemMetadata.getProxyName() + "List";

			Element iteratorElement = responseDoc.createElement(iteratorName);
			response.appendChild(iteratorElement);
			if( result != null ) {
				Iterator iter = (Iterator)result;
				while( iter.hasMoreElements() ) {
					BusinessObject bo = iter.nextElement();
					Element returnElement = bo.getXMLContent(responseDoc);
					iteratorElement.appendChild(returnElement);
				}
			}
		}
		else {
			throw( new Exception("Internal error"));
		}
	}

	/**
	 * Convert the incoming request of a "normal" web service client into a message of the BDE backend
	 *
	 * @param request
	 * @param service
	 * @return the converted request, or the original request if conversion was unsuccessful
	 */
	private Element convertRequest(Element request, String service) {

		// Conversion must be performed

		LOG.debug(Logger.EVENT_UNSPECIFIED, "Trying to convert non-LN request into BDE request");

		// A null result means conversion failed, and the BDE call then proceeds with the unchanged
		// request.
		Document document = m_messageConverter.convert(request, service);

		if (document!=null)
			return document.getDocumentElement();

		LOG.debug(Logger.EVENT_FAILURE, "Conversion was unsuccessful. Request has not been changed.");
		// Return original document
		return request;

}

/**
 * Convert response from BDE environment into a message that non-LN clients
 * can understand
 *
 * @param response
 * @param service
 * @return the converted response, or the original response if conversion was unsuccessful
 */
private Element convertResponse(Element response, String service) {

	// Conversion must be performed

	LOG.debug(Logger.EVENT_UNSPECIFIED,"Converting BDE response into non-LN response" );

	Document document = m_messageConverter.convert(response, service);
	if (document!=null)
		return document.getDocumentElement();

	LOG.debug(Logger.EVENT_FAILURE, "Conversion was unsuccessful. Response has not been changed.");

	return response;
}

/**
* Initialize the message converter
* @param context
*/
private void initMessageConverter(ServletContext context) {

	// Built once per provider instance and reused for later requests.
	if (m_messageConverter==null) {

		C4WSProperties c4wsProperties = getC4WSProperties(context);

		String configFolder = c4wsProperties.getConfigFolder();
		// The XSL files are read from the "wsdl" subfolder of the configured folder.
		File xslFolder = new File(configFolder, "wsdl");

		m_xslRepository = XslRepository.getOrCreateInstance(xslFolder);
		m_messageConverter = new MessageConverter(m_xslRepository);
	}

}
}
