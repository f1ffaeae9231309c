package com.branerix.erpln.soap.conversion;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Source of XSL stylesheets keyed by BDE name. getXSL may return a shared default stylesheet, so a
 * non-null result does not mean the name has its own file.
 */
public interface IXslRepository {

	/**
	 * Synchronizes the XSL documents in the repository with the folder contents.
	 */
	void synchronize();

	/**
	 * Get a XSL document
	 * 
	 * @param bde The Business Data Exchange name. This name is also the name of the stylesheet to read. The file itself will have
	 * 			the extension '.xsl'. The name of the BDE does not have to be a valid XML Name.
	 * @return stylesheet document, or the default if defined, otherwise null
	 */
	Document getXSL(String bde);

	/**
	 * Get a list of available XSL documents
	 * 
	 * @return list of BDEs
	 */
	List<String> getServices();
}
