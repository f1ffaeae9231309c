package com.branerix.erpln.soap.conversion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface to convert between SOAP and ERP LN XML  
 */
public interface IMessageConverter {

	/**
	 * Convert elements of a xml document (generally the request body) from  SOAP
	 * to ERP LN format.
	 * 
	 * @param source Document which requires to be converted.
	 * @param solanaService full ERP LN bde name
	 * @return converted document, or null if for some reasons it could not be converted
	 */
	public Document convert(Element source, final String solanaService);
}
