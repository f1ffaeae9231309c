/*
 * Handles a POSTed XML image request: it reads the first imageRequest element, builds an image
 * descriptor chosen by the numeric type code, has it store the image in the data folder, and
 * answers with an imageResponse holding status, user message and, on success, the image URL. It
 * depends on two servlet context attributes, the "datafiles" retention map and the data folder
 * path, both of which the transfer servlet in this document sets up. Every failure inside the
 * parse or store step is turned into a status code in the XML reply rather than an HTTP error.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.utils.oauth10.BaseUriUtil;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.ir.connector.images.AbstractImageDescriptor;
import com.branerix.erpln.ir.connector.images.AdditionalFile;
import com.branerix.erpln.ir.connector.images.ApplicationImage;
import com.branerix.erpln.ir.connector.images.BarcodeImage;
import com.branerix.erpln.ir.connector.images.CompanyLogo;
import com.branerix.erpln.ir.connector.images.EnumFile;
import com.branerix.erpln.ir.connector.images.SensitivityImage;
import com.branerix.erpln.ir.connector.images.SensitivityLabel;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.soap.XMLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class StoreImage extends AbstractConnector {
	private static final long serialVersionUID = 1L;

	private static Logger logger = ESAPI.getLogger(StoreImage.class);
	private static Encoder encoder = ESAPI.encoder();
	
	/**
	 * The request's "type" text is compared against these codes as strings, so "0" selects the
	 * company logo and "5" the barcode; any other value ends in UNSUPPORTED_IMAGE_FILE_TYPE.
	 */
	private static final String COMPANY_LOGO = "0";
	private static final String SENSITIVITY_IMAGE = "1";
	private static final String APPLICATION_IMAGE = "2";
	private static final String ENUM_IMAGE = "3";
	private static final String ADDITIONAL_FILE = "4";
	private static final String BARCODE = "5";

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String imageResult = "";
		String destinationURL = BaseUriUtil.getBaseUri(request);
		int indexOfStore = destinationURL.lastIndexOf("/store");
		if(indexOfStore > 0) {
			destinationURL = destinationURL.substring(0, indexOfStore + 1);
			// Starts as OK and is overwritten by the catch blocks, so the reply reports OK only
			// when nothing failed.
			ResultMessage resultMessage = new ResultMessage(IRMessage.OK);
	    	
	    	// A missing session cookie is only logged; the request still goes on.
	    	if(!request.isRequestedSessionIdFromCookie())
	    		logger.error(Logger.EVENT_FAILURE,"\"/store\" was invoked without JSESSIONID cookie");
	    	
			try {
				DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource is = new InputSource(request.getInputStream());
				Document doc = builder.parse(is);
				Element reqElement = (Element)doc.getElementsByTagName("imageRequest").item(0);			
				String datafile = getNodeValue(reqElement, "datafile");
				String type = getNodeValue(reqElement, "type");
				// Only backend DLL failures and IRExceptions get their own messages here; other
				// errors, such as a NumberFormatException from a non-numeric height, width or
				// value, fall through to the outer catch as INVALID_OR_MISSING_XML.
				try {
					imageResult = retrieveImage(datafile, type, reqElement, destinationURL);
				} catch(BaanDLLCallException e) {
					resultMessage.setIRMessage(IRMessage.UNABLE_TO_STORE_IMAGE, datafile, e.getMessage());
					logger.error(Logger.EVENT_FAILURE,resultMessage.getLogDescription(),e);
				} catch(IRException e) {
					resultMessage.setIRException(e);
					logger.error(Logger.EVENT_FAILURE,resultMessage.getLogDescription(),e);
				}
			} catch(Exception ex) {
				resultMessage.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, ex.getMessage());
				logger.error(Logger.EVENT_FAILURE,resultMessage.getLogDescription(),ex);
			}
			// Reached on success and on every caught failure; after a failure imageResult is still
			// the empty string.
			String xmlResponse = constructResponseMessage(resultMessage, imageResult);
			response.setContentType("text/xml; charset=UTF-8");
	    	try (PrintWriter out = response.getWriter()) {
		    	out.write(xmlResponse);
		    }
		}
		else {
			// A base URI without "/store", or with it at index 0, gets no XML reply at all.
			throw new ServletException("URL for 'StoreImage' request is incorrect");
		}
	}
	
	/**
	 * Looks up the cached Datafile by name in the retention map shared through the servlet
	 * context; the name comes straight from the request.
	 */
	private Datafile getDataFile(String fileName) {
		ServletContext sc = getServletContext();
		RetentionMap<String, Datafile> datafiles = (RetentionMap<String, Datafile>)sc.getAttribute("datafiles");
		return datafiles.get(fileName);
	}
	
	private String retrieveImage(String dataFileName, String type, Element reqElement, String destinationURL) throws IRException, BaanDLLCallException, IOException {
		String imageURL = "";
		ServletContext sc = getServletContext();
		// The same data folder path the transfer servlet recorded, so images land beside the
		// transferred data files.
		String targetFilePath = (String)sc.getAttribute("com.branerix.erpln.ir.dataFolder");
		// These variables are only relevant for specific image types, and so
		// may be undefined
		String packageCode = getNodeValue(reqElement, "package");
		String moduleCode = getNodeValue(reqElement, "module");
		String additinalFileName = getNodeValue(reqElement, "name");
		String imageGuid = getNodeValue(reqElement, "guid");
		String domain = getNodeValue(reqElement, "domain");
		String value = getNodeValue(reqElement, "value");
		String parameters = getNodeValue(reqElement, "parameters");
		String height = getNodeValue(reqElement, "height");
		String width = getNodeValue(reqElement, "width");
		
		AbstractImageDescriptor imgDescr = null;
		Datafile dataFile = getDataFile(dataFileName);
		
		// A descriptor is created for the selected type; fields it does not need are read anyway
		// and simply ignored.
		switch(type) {
			case COMPANY_LOGO:
				imgDescr = new CompanyLogo(dataFile);
				break;
			case SENSITIVITY_IMAGE:
				// The sensitivity image gets an empty label map here; height and width must parse
				// as integers.
				Map<String, SensitivityLabel> sl = new HashMap<String, SensitivityLabel>(0);
				imgDescr = new SensitivityImage(dataFile, sl, Integer.valueOf(height), Integer.valueOf(width));
				break;
			case APPLICATION_IMAGE:
				imgDescr = new ApplicationImage(dataFile, imageGuid);
				break;
			case ENUM_IMAGE:
				// For enum images the value is parsed as an integer, while the barcode case below
				// passes it on as text.
				imgDescr = new EnumFile(dataFile, domain, Integer.valueOf(value));
				break;
			case ADDITIONAL_FILE:
				imgDescr = new AdditionalFile(dataFile, packageCode, moduleCode, additinalFileName);
				break;
			case BARCODE:
				imgDescr = new BarcodeImage(dataFile, value, parameters);
				break;
			default:
				throw new IRException(IRMessage.UNSUPPORTED_IMAGE_FILE_TYPE, type);
		}
		
		// The descriptor stores the image under the data folder; its return value becomes the
		// content of the url element.
		imageURL = imgDescr.storeImage(targetFilePath, destinationURL);
		if(logger.isDebugEnabled())
			logger.debug(Logger.EVENT_SUCCESS, String.format("Custom Function call to store an image of type '%s' succeeds.", type));
		return imageURL;
	}
	
	/**
	 * The user message is XML-encoded; the url element is added only when the code equals the OK
	 * code, matching the earlier empty imageResult on failure.
	 */
	private String constructResponseMessage(ResultMessage resultMessage, String imageResult) {
    	String response = "<imageResponse>"
				+ "<status>" + resultMessage.getCode() + "</status>"
				+ "<message>" + encoder.encodeForXML(resultMessage.getUserDescription()) + "</message>";
    	if(resultMessage.getCode() == IRMessage.OK.messageCode())
    		response += "<url>"+imageResult+"</url>";
		response += "</imageResponse>";
		return response;
	}
}
