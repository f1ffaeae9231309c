package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.resource.ResourceException;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@code ImportServlet} implements a servlet interface for transferring ZIP archives with reports from the
 * backend into the filesystem of the Report Server and importing them into the Report Server.
 */
public class ImportServlet extends AbstractConnector {
	
	/**
	 * In order to remove a compiler warning.
	 */
	private static final long serialVersionUID = 1L;
	
	// Content-type of the response
	private static final String CONTENT_TYPE = "text/xml;charset=UTF-8";
	
	// XML tags for transfer actions
	private static final String TAG_ACTION = "action";
	private static final String TAG_SRC_FILE = "srcFile";
	private static final String TAG_DEST_FOLDER = "destFolder";
	private static final String TAG_JCA_URI = "jcaUri";
	private static final String TAG_JCA_TICKET = "jcaTicket";
	private static final String TAG_ARCHIVE = "archive";
	
	// XML tags for deploy actions
	private static final String TAG_DEST_PATH = "destPath";
	private static final String TAG_IR_ADDRESS = "irAddress";
	private static final String TAG_IR_CREDENTIALS = "irCredentials";
	
	// Extensions
	private static final String ZIP_EXTENSION = ".zip";
	
	// Credential tags
	private static final String TAG_TENANT_ID = "tenantID";
	
	

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 	{
		
		ResultMessage message = new ResultMessage(IRMessage.OK);
		Element xmlRequest = parseXml(request, message);
		
		if (message.isSuccess()) {
			dispatchRequest(xmlRequest, message);
		}
		
		// Construct response
		response.setContentType(CONTENT_TYPE);
		try(PrintWriter writer = response.getWriter()) {
			writer.write("<response>");
			writer.write(message.asXmlFragment());
			writer.write("</response>\n");
		}
	}
	
	private Element parseXml(HttpServletRequest request, ResultMessage message) {
		Element result = null;
		
		try {
			// Initialize processing of the POST request
			DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			try (ServletInputStream inputStream = request.getInputStream()) {
				// Load and parse the whole XML request into memory
				Document document = builder.parse(inputStream);
				result = document.getDocumentElement();
			}
		}
		catch (Throwable t) {
			message.setIRMessage(IRMessage.ERROR_PARSE_XML_REQUEST, t.getClass().getSimpleName(), t.getMessage());
		}
		
		return result;
	}
	
	private void dispatchRequest(Element xmlRequest, ResultMessage message) {
		if (xmlRequest == null) {
			message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, "XML request is missing");
		}
		else {
			String action = getTextValue(xmlRequest, TAG_ACTION);
			if (action == null) {
				message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML,
						"XML request does not contain an '" + TAG_ACTION + "' element");
			}
			else if (action.equalsIgnoreCase("transfer")) {
				doTransfer(xmlRequest, message);
			}
			else if (action.equalsIgnoreCase("deploy")) {
				doDeploy(xmlRequest, message);
			}
			else {
				message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML,
						"XML request contains unknown action: '" + action + "'");
			}
		}
	}
	
	private String getTextValue(Element xmlRequest, String name) {
		Node namedNode = xmlRequest.getElementsByTagName(name).item(0);
		if (namedNode instanceof Element) {
			return namedNode.getTextContent();
		}
		return null;
	}
	
	private String checkRequiredElements(Element xmlRequest, String... parameters) {
		String error = null;
		ArrayList<String> missing = new ArrayList<String>();
		
		for (String parameter : parameters) {
			String value = getTextValue(xmlRequest, parameter);
			if ((value == null) || value.isEmpty()) {
				missing.add(parameter);
			}
		}
		
		if (missing.size() > 0) {
			StringBuilder builder = new StringBuilder("XML request does not contain required ");
			builder.append(missing.size() == 1 ? "parameter:" : "parameters:");
			
			for (String parameter : missing) {
				builder.append(" '").append(parameter).append("'");
			}
			
			error = builder.toString();
		}
		
		return error;
	}
	
	private void doTransfer(Element xmlRequest, ResultMessage message) {
		// Verify XML request has all parameters
		String error = checkRequiredElements(xmlRequest, TAG_DEST_FOLDER, TAG_JCA_URI, TAG_JCA_TICKET, TAG_SRC_FILE);
		if (error != null) {
			message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, error);
			return;
		}
		
		// Get parameters
		String destFolder = getTextValue(xmlRequest, TAG_DEST_FOLDER);
		String jcaUri = getTextValue(xmlRequest, TAG_JCA_URI);
		String jcaTicket = getTextValue(xmlRequest, TAG_JCA_TICKET);
		
		validateDestFolder(destFolder, message);
		if (! message.isSuccess()) {
			return;
		}
		
        // Attempt to connect to the backend:
        try {
        	// Get the connection to the backend
        	ConnectionImpl connection = getBackendConnection(jcaUri, jcaTicket);
        	
        	// Process all source files
        	NodeList srcFiles = xmlRequest.getElementsByTagName(TAG_SRC_FILE); 
            StringBuilder errorMessage = new StringBuilder();
        	for (int i = 0; i < srcFiles.getLength(); i++) {
        		Element source = (Element) srcFiles.item(i);
        		
                // Get source file and target name for the archive
            	String srcName = source.getTextContent();
    			String archiveName = source.getAttribute(TAG_ARCHIVE);
    			
    			if ((archiveName == null) || archiveName.isEmpty()) {
    				// Create error message if target archive name is missing
    				message.setIRMessage(IRMessage.TRANSFER_IRPACK_FAILED);    				
    				errorMessage.append("\n").append("Target archive name missing for source file '").append(srcName)
    						.append("'");
    			}
        		else {
	    			try {
	    				copyArchiveFromBackend(srcName, archiveName, destFolder, connection);
	    			} catch (IOException | ResourceException e) {
	    				message.setIRMessage(IRMessage.TRANSFER_IRPACK_FAILED);
	    				errorMessage.append("\n").append(archiveName).append(": ").append(e.getMessage());
	    			}
        		}
        	}

    		if (!message.isSuccess()) {
    			message.setLogDescription(errorMessage.substring(1));
    		}

        	closeBackendConnection(jcaUri, jcaTicket);
        }
        catch (IRException ex) {
            // Could not open the connection
            message.setIRMessage(IRMessage.TRANSFER_IRPACK_FAILED);
    		message.setLogDescription("Failed to open connection to JCA URI '" + jcaUri + "'");
        }
		
	}

	private void validateDestFolder(String folderName, ResultMessage message) {
    	File folder = new File(folderName);
    	
    	try {
        	if (folder.isDirectory()) {
        		// Means folder exists and is really a folder:
        		if (! folder.canWrite()) {
        			message.setIRMessage(IRMessage.CANNOT_WRITE_FOLDER, folderName);
        		}
        	}
        	else if (folder.isFile()) {
        		// Specified destination name is an existing file, not a folder
        		message.setIRMessage(IRMessage.CANNOT_WRITE_FOLDER, folderName);
				message.setLogDescription("'" + folderName + "' is not a folder but a regular file.");
			}
    		else {
    			// Create the specified folder
    			if (! folder.mkdirs()) {
    				message.setIRMessage(IRMessage.CREATE_FOLDER_EXCEPTION, folderName);
    			}
    			else if (! folder.canWrite()) {
        			message.setIRMessage(IRMessage.CANNOT_WRITE_FOLDER, folderName);
				}
			}
    	}
		catch (Exception ex) {
			message.setIRMessage(IRMessage.ERROR_VALIDATING_FOLDER, ex.getClass().getSimpleName(), ex.getMessage());
		}
	}

	
	private void copyArchiveFromBackend(String srcFile, String destArchive, String destFolder,
			ConnectionImpl connection) throws IOException, ResourceException {

        // Specify destination file, which has to stay inside the destination folder
        File target = archiveInFolder(destFolder, destArchive, ZIP_EXTENSION);

		// Open input stream from the specified source file
        InputStream jcaStream = connection.openForRead(srcFile, false);
        
        // Transfer ZIP archive to the destination folder
        FileUtils.copyInputStreamToFile(jcaStream, target);
	}

	private void doDeploy(Element xmlRequest, ResultMessage message) {
		// Verify XML request has all parameters
		String error = checkRequiredElements(xmlRequest, TAG_ARCHIVE, TAG_DEST_PATH, TAG_IR_CREDENTIALS);
		if (error != null) {
			message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, error);
			return;
		}
				
		String archive = getTextValue(xmlRequest, TAG_ARCHIVE);
		String destPath = getTextValue(xmlRequest, TAG_DEST_PATH);
		String irAddress = getTextValue(xmlRequest, TAG_IR_ADDRESS);
		String credentialString = getTextValue(xmlRequest, TAG_IR_CREDENTIALS);
		String tenantID = getTenantID(credentialString);
		
		// Initialize connection to the Report Server
		IReportServer reportServer = null;
		try {
			reportServer = new CognosReportServer(irAddress);

		} catch (Exception ex) {
			message.setIRMessage(IRMessage.COMMUNICATION_FAILURE_REPORT_SERVER);
			return;
		}
		
        // Attempt to connect and authenticate with the IR:
        try {
            reportServer.logon(credentialString);
        } catch (IRException ex) {
            // Set message and abort
            message.setIRException(ex);
            return;
        }
        
        // Attempt to perform the import of the IR Pack in the specified archive
        try {
        	reportServer.importReport(archive, destPath, tenantID);
        }
        catch (IRException ex) {
            // Set message, logoff still follows
            message.setIRException(ex);
        }
        
        // Logout from the IR
        try {
            reportServer.logoff();
        } catch (IRException ex) {
            // Nothing really needed here
        }
	}

	private static String getTenantID(String credentials) {
		try {
			Element credentialElement = (Element) XmlUtil.convertStringToNode(credentials);
			Element tenantIdElement = (Element) credentialElement.getElementsByTagName(TAG_TENANT_ID).item(0);
			return tenantIdElement.getTextContent();
		} catch (Throwable t) {
			// Do nothing
		}
		return null;
	}
	
}
