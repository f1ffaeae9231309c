package com.branerix.erpln.soap;

import com.branerix.erpln.soap.conversion.MessageConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.Element;

/**
 * Information about the actual endpoint as configured by the user.
 */
public class Endpoint {

	/**
	 * name of the endpoint
	 */
	private String m_name;

	/**
	 * name of the WSDL file
	 */
	private String m_wsdlFileName;

	/**
	 * name of the implementing servlet
	 */
	private String m_implementation;

	/**
	 * pattern of the accesspoint in the URL
	 */
	private String m_pattern;

	/**
	 * service name of the endpoint
	 */
	private String m_serviceName;

	/**
	 * port name of the endpoint
	 */
	private String m_portName;

	/**
	 * Constructs an empty endpoint. 
	 */
	public Endpoint() {

	}
	
	/**
	 * Constructs a new endpoint using the attributes of the specified element
	 *
	 * @param element
	 */
	public Endpoint(Element element) {
		
		// getAttribute returns an empty string for an absent attribute, so an endpoint built from
		// an element has no null fields.
		m_name 				= element.getAttribute("name");
		m_implementation 	= element.getAttribute("implementation");
		m_wsdlFileName 		= element.getAttribute("wsdl");
		m_serviceName 		= element.getAttribute("service");
		m_portName			= element.getAttribute("port");
		m_pattern			= element.getAttribute("url-pattern");
	}

	/**
	 * returns the name of the current endpoint
	 *
	 * @return String - name of the endpoint
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Returns the BDE name derived from the endpoint name.
	 * 
	 * @return the BDE name
	 */
	public String getBDEName() {
		return MessageConverter.getBdeName(m_name);
	}

	/**
	 * sets the name of the endpoint
	 *
	 * @param name
	 */
	public void setName(String name) {
		m_name = name;
	}
	
	public String getWsdlFileName() {
		return m_wsdlFileName;
	}

	/**
	 * @param wsdlFileName
	 */
	public void setWsdlFileName(String wsdlFileName) {
		this.m_wsdlFileName = wsdlFileName;
	}

	public String getImplementation() {
		return m_implementation;
	}

	/**
	 * @param implementation
	 */
	public void setImplementation(String implementation) {
		m_implementation = implementation;
	}

	public String getPattern() {
		return m_pattern;
	}

	/**
	 * @param pattern
	 */
	public void setPattern(String pattern) {
		m_pattern = pattern;
	}

	public String getServiceName() {
		return m_serviceName;
	}

	/**
	 * @param name
	 */
	public void setServiceName(String name) {
		m_serviceName = name;
	}

	public String getPortName() {
		return m_portName;
	}

	/**
	 * @param name
	 */
	public void setPortName(String name) {
		m_portName = name;
	}

	/**
	 * Gets the connection point. This is the 'label' of the connection to be used.
	 * The connection point is the part of the (URL decoded) url pattern after the last '/'.
	 * For example, if the pattern is '/BP0001/erp_01' the connection point is 'erp_01'.
	 * 
	 * @return the connection point
	 */
	public String getConnectionPoint() {
		
		String pattern = m_pattern;

		try {
			// Decoding happens before the split, so an encoded slash counts as a separator and '+'
			// turns into a space. UTF-8 is always supported, so the raw-pattern fallback does not
			// occur in practice.
			pattern = URLDecoder.decode(m_pattern, "UTF-8");
		}
		catch( UnsupportedEncodingException eex ){
			// ignore this error, pattern is already set
		}
		
		final int ix = pattern.lastIndexOf('/');
		// The test is ">= 0". So "/BP0001/erp_01" (slash at 7) gives "erp_01", and
		// "/erp_01" (only slash at 0) gives "erp_01" as well.
		if( ix >= 0 ) {
			return pattern.substring(ix+1);
		}
		return pattern;
	}
	
	public String getType() {
		
		// The service name is in QName "{namespace}local" form, hence the leading '{'. The service
		// name must be non-null here.
		if( m_serviceName.startsWith( "{http://www.branerix.com/businessinterface/" ) ) {
			return "BDE";
		}

		if( m_serviceName.startsWith( "{http://www.branerix.com/boi_interface/" ) ) {
			return "BOI";
		}
		
		return "?";
	}
	
	
}
