package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.soap.XMLUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * InstallInitialFolders is a servlet interface to initialize the IR with the minimum neccessary folders and
 * subfolders.
 */
public class InstallInitialFolders extends AbstractConnector {
	
	/**
	 * In order to remove a compiler warning.
	 */
	private static final long serialVersionUID = 1L;
	private static Logger logger = ESAPI.getLogger(InstallInitialFolders.class);

	public InstallInitialFolders() {
	}

	// Process the HTTP Post request
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
								throws ServletException, IOException {
        ResultMessage result;

		try {

			// Initialize processing of the POST request
			DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			InputSource is = new InputSource(request.getInputStream());
			
			// Load and parse the whole XML request into memory
			Document doc = builder.parse(is);
			
			// Extract all parameters from the XML request
			Element element = (Element) doc.getElementsByTagName("installInitialFolders").item(0);
			String endpoint = getNodeValue(element, "endpoint");
			String credentials = getNodeValue(element, "credentials");

	        result = installInitialFolders(endpoint, credentials);
	        
	    }
	    catch (Exception ex) {
	        result = new ResultMessage(IRMessage.INVALID_OR_MISSING_XML, ex.getMessage());
			logger.error(Logger.EVENT_FAILURE, result.getLogDescription(), ex);
		}

        // Construct XML response
        response.setContentType("text/xml; charset=UTF-8");
        try(PrintWriter out = response.getWriter()) {
            out.write("<installInitialFoldersResponse>");
            out.write(result.asXmlFragment());
            out.write("</installInitialFoldersResponse>\n");
        }
    }

	public ResultMessage installInitialFolders(String irEndpoint, String irCredentials) {
        ResultMessage resultMessage = new ResultMessage(IRMessage.OK);

		try {
			// Initialize connection to the Report Server
			IReportServer reportServer = new CognosReportServer(irEndpoint);
			
			// Attempt to connect and authenticate to the Report Server:
	        boolean loggedOn = reportServer.logon(irCredentials);
	        try {
	        	if (loggedOn) {
	        		// Connection and authentication succeeded, install initial folders
	        		reportServer.installInitialFolders();
	        	}
	        }
	        finally {
				// Logoff from Report Server only if credentials were given
				if (irCredentials != null && ! irCredentials.isEmpty()) {
					reportServer.logoff();
				}
	        }
	    }
	    catch (IRException e) {
	    	resultMessage.setIRException(e);
	    	logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
		}

        return resultMessage;

	}
}
