package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;

public class GetProperties extends AbstractConnector {
	private static final long serialVersionUID = 1L;
	private static Logger logger = ESAPI.getLogger(GetProperties.class);
	private static Encoder encoder = ESAPI.encoder();

	/**
	 * Returns the properties for a data file
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// A missing session cookie is only logged; the request is still served.
		if (!request.isRequestedSessionIdFromCookie()) {
			logger.error(Logger.EVENT_FAILURE, "\"/properties\" was invoked without JSESSIONID cookie");
		}
		ServletContext sc = getServletContext();
		String datafile = "";
		String properties = "";
		ResultMessage resultMessage = new ResultMessage(IRMessage.OK);
		
		String xmlReq = getXmlContent(request);
		/*
		 * Find the datafile from within the request
		 */
		int endpos = xmlReq.lastIndexOf("</datafile>");
		
		// With no closing tag, or one at index 0, the name stays "". The cache lookup then fails
		// and the response reports UNABLE_TO_GET_PROPERTIES.
		if (endpos > 0) {
			xmlReq = xmlReq.substring(0, endpos);	// eliminate "</datafile>"
			// find the first ">" starting from the end of the xml request until the '<' of the <datafile> tag
			endpos = xmlReq.lastIndexOf(">");
			datafile = endpos > 0 ? xmlReq.substring(endpos + 1) : "";	// the data file name starts one char after the ">"
		}
		RetentionMap<String, Datafile> dataFileCache = (RetentionMap<String, Datafile>) sc.getAttribute("datafiles");
		
		try {
			// A name not in the cache yields null, which getCachedProperties turns into an
			// IRException. Properties then stay "".
			properties = getCachedProperties(dataFileCache.get(datafile));
		} catch (IRException e) {
			resultMessage.setIRMessage(IRMessage.UNABLE_TO_GET_PROPERTIES, datafile);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
		} // try
		String xmlResponse = constructResponseMessage(resultMessage, properties);
		/*
		 * Transfer of response message
		 */
		response.setContentType("text/xml; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.write(xmlResponse);
		out.close();
	} // doPost

	/**
	 * Return the properties belonging to the datafile.
	 */
	private String getCachedProperties(Datafile datafile) throws IRException {
		String result = "";
		if (null != datafile) {
			Iterator<Map.Entry<String, String>> iterator = datafile.getPropertyCache().getProperties().properties
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Keys go into an attribute and values into element text, so each uses its own
				// encoder before raw concatenation.
				result += "<property name='" + encoder.encodeForXMLAttribute(entry.getKey()) + "'>"
						+ encoder.encodeForXML(entry.getValue()) + "</property>";
			}
		} else {
			throw new IRException(IRMessage.UNABLE_TO_GET_PROPERTIES, "<null>");
		}
		return result;
	}

	/**
	 * Constructs the XML response message for /properties.
	 * The response contains an xml document with the encoded properties.
	 * 
	 */
	private String constructResponseMessage(ResultMessage resultMessage, String callResult) {
		String response = "<propertiesResponse>"
				+ "<status>" + resultMessage.getCode() + "</status>"
				+ "<message>" + encoder.encodeForXML(resultMessage.getUserDescription()) + "</message>";
		// The properties element is added only for status OK. Failures carry only status and
		// message.
		if (resultMessage.getCode() == IRMessage.OK.messageCode()) {
			response += "<properties>" + callResult + "</properties>";
		} // if
		response += "</propertiesResponse>";
		return response;
	} // constructResponseMessage

}
