/*
 * Receives a transferRequest XML, fetches the named data file from the backend over a JCA
 * connection, transforms it into the data folder, and replies with status, message and, on
 * success, the HTTP session ID. Several pieces of state live in the servlet context and are shared
 * with other servlets: the backend connection table, the "datafiles" retention map and a Timer,
 * all created together on the first call, plus the data folder path, which is fixed by an init
 * parameter or by the first accepted request. After a successful transfer a single retention cache
 * checker is scheduled on that Timer. An "-i" information file with the web service URL and
 * session ID is then written next to the data file.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.utils.oauth10.BaseUriUtil;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.ir.connector.connection.RetentionCacheChecker;
import com.branerix.erpln.ir.connector.transform.DatafileTransformer;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.Validator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The TransferFile servlet connects to the backend (via JCA) and retrieves the
 * data file specified.  Its contents are stored in the data folder.
 * 
 * The data file is stored in the data folder under the destination file name
 * with "-f" appended.  An "-i" file is saved alongside it, with the XML
 * containing the WebService URL and the session ID of this invocation. 
 *
 */
public class TransferFile extends AbstractConnector {
	private static final long serialVersionUID = 1L;
	private static Logger logger = ESAPI.getLogger(TransferFile.class);
	private static Validator validator = ESAPI.validator();

	/**
	 * Static, so one checker serves all instances; it stays null until the first successful
	 * transfer creates it.
	 */
	private static RetentionCacheChecker cacheChecker;

    public static RetentionCacheChecker getCacheChecker() {
    	return cacheChecker;
    }
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		String imageURL = BaseUriUtil.getBaseUri(request).replaceFirst("/transfer", "/image");
		String webserviceURL = BaseUriUtil.getBaseUri(request);
		int endIndex = webserviceURL.lastIndexOf("/transfer");
		// If "/transfer" is absent or at index 0, the full base URI is kept as the web service
		// URL.
		if(endIndex > 0)
			webserviceURL = webserviceURL.substring(0, endIndex);
		// Creates a session if needed; its ID goes both into the reply and into the "-i" file.
		HttpSession httpSession = request.getSession(true);
	    String sessionID = httpSession.getId();
	    if(logger.isDebugEnabled()) {
		    if(httpSession.isNew()) {
		        logger.debug(Logger.EVENT_UNSPECIFIED, "Starting new HttpSession with ID "+sessionID);
		    }
	    	else if(request.isRequestedSessionIdFromCookie())
	    		logger.debug(Logger.EVENT_UNSPECIFIED, "Reusing HttpSession ID from cookie: "+sessionID);
	    	else 
	    		logger.warning(Logger.EVENT_UNSPECIFIED, "Reusing existing HttpSession -- no matching cookie in request");
	    }
    	// Locking the context keeps two concurrent first requests from each creating the shared
    	// objects; the connection table's presence marks all three as already created.
    	synchronized(sc) {
    	Hashtable<String, ConnectionImpl> bshellConnections = (Hashtable<String, ConnectionImpl>)sc.getAttribute("bshellConnections");
    	if(bshellConnections == null) {
    		sc.setAttribute("bshellConnections", new Hashtable<String, ConnectionImpl>());
    		sc.setAttribute("datafiles", new RetentionMap<String, Datafile>());
    		sc.setAttribute("scheduledTasks", new Timer());
    	}
    	}

    	ResultMessage resultMessage = new ResultMessage(IRMessage.OK);
    	String xmlResponse = "";
		
		try {
			DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(request.getInputStream());
			Document doc = builder.parse(is);
			Element element = (Element)doc.getElementsByTagName("transferRequest").item(0);

			String jcaURI = getNodeValue(element, "jcaURI");
			String jcaTicket = getNodeValue(element, "jcaTicket");
			String dataFileName = getNodeValue(element, "dataFileName");
			String endpoint = getNodeValue(element, "endpoint");
			String credentials = getNodeValue(element, "credentials");
			String destinationFileName = getNodeValue(element, "destinationFileName");
			String destFolder = getNodeValue(element, "destFolder");

			// Uses the ESAPI "FileName" rule with a 255 character limit and no null allowed; a
			// rejected name is logged at security level and nothing is written.
			if(!validator.isValidInput("TransferFile_destinationFileName", 
										destinationFileName,
										"FileName",
										255,
										false, false)) {
				logger.always(Logger.SECURITY_FAILURE, String.format("Attempt to use invalid file name: '%s'", destinationFileName));
				throw new IRException(IRMessage.SECURITY_ERROR, "Invalid destination file name in 'TransferFile' request");
			}
			
			String officialDataFolder = (String)sc.getAttribute("com.branerix.erpln.ir.dataFolder");
			String configuredDataFolder = sc.getInitParameter("dataFolder");
			// A data folder configured at installation is the official one; else the first request sets it
			if(officialDataFolder == null && configuredDataFolder != null && !configuredDataFolder.isEmpty())
				sc.setAttribute("com.branerix.erpln.ir.dataFolder", officialDataFolder = configuredDataFolder);
			// Once a folder is recorded, every later request must name exactly the same string or
			// it is refused as a security error.
			if(officialDataFolder == null) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format("Setting data folder to '%s'", destFolder));
				sc.setAttribute("com.branerix.erpln.ir.dataFolder", destFolder);
			} else if(!destFolder.equals(officialDataFolder)){
				logger.always(Logger.SECURITY_FAILURE, String.format("Attempting to change the data folder ('%s') to '%s'", officialDataFolder, destFolder));
				throw new IRException(IRMessage.SECURITY_ERROR, "Attempting to use a different data folder");
			}
			
			String transferFolder = destFolder;
			
			// "<tenantID>" is 10 characters, so a missing tag gives -1 + 10 = 9 and an empty
			// tenant; for "<tenantID>T1</tenantID>" the start is 10 and the substring is "T1".
			int posTenantID = credentials.indexOf("<tenantID>") + 10;
			String tenantID = posTenantID >= 10 ? credentials.substring(posTenantID, credentials.indexOf("</tenantID>")) : "";

			resultMessage = transferFile(jcaURI, jcaTicket, dataFileName, endpoint, credentials, transferFolder,
											destinationFileName, imageURL, tenantID);

			// Only success carries the session ID; any other code returns just status and message.
			if(resultMessage.getCode() == IRMessage.OK.messageCode()) {
				if(logger.isDebugEnabled())
					logger.debug(Logger.EVENT_SUCCESS, String.format("TransferFile was successful. 'datafile' report parameter = %s", destinationFileName));
				xmlResponse = "<transferResponse>"
						+ resultMessage.asXmlFragment()
						+ "<sessionID>"+sessionID+"</sessionID>"
						+ "</transferResponse>";
			}
			else {
				xmlResponse = createXmlResponse(resultMessage);
			}
			// Written whether or not the transfer succeeded; if this throws, the catch below
			// replaces the already built reply with the error.
			writeInformationFile(transferFolder, destinationFileName, webserviceURL, sessionID);
		} catch(IRException ex) {
			resultMessage.setIRException(ex);
			xmlResponse = createXmlResponse(resultMessage);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription());
		}
		catch(Exception ex) {
			// Any other exception, including XML parse errors, is reported as
			// INVALID_OR_MISSING_XML with the exception text.
			resultMessage.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, ex.getMessage());
			xmlResponse = createXmlResponse(resultMessage);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
		}
		response.setContentType("text/xml; charset=UTF-8");
	    try (PrintWriter out = response.getWriter()) {
    		out.write(xmlResponse);
	    }
	}
	
	/**
	 * Failure replies contain only the status and message fragment.
	 */
	private String createXmlResponse(ResultMessage result) {
		return String.format("<transferResponse>%s</transferResponse>", result.asXmlFragment());
	}

	private ResultMessage transferFile(String jcaUri, String jcaTicket, String dataFileName,
			String endpoint, String credentials,
			String destinationFolder,
			String destinationFileName,
			String imageURL,
			String tenantID) {
		if(logger.isInfoEnabled())
			logger.info(Logger.EVENT_UNSPECIFIED,
						String.format("TransferFile servlet called with jcaUri '%s', file to be stored in '%s'.",
										jcaUri, destinationFolder + "/" + destinationFileName));
		ServletContext servletContext = getServletContext();
        Timer timer = (Timer)servletContext.getAttribute("scheduledTasks");
		RetentionMap<String, Datafile> dataFileCache = (RetentionMap<String, Datafile>)servletContext.getAttribute("datafiles");
		DatafileTransformer dft;
		ResultMessage resultMessage =  new ResultMessage(IRMessage.OK);
		
		// The cache entry is keyed by the destination name, and its "DatafileName" property points
		// at the "-f" file, e.g. "dir/report-f".
		Datafile datafile = new Datafile(destinationFileName);
		datafile.setOriginatingFileName(dataFileName);
		datafile.getPropertyCache().addProperty("DatafileName", destinationFolder + "/" + destinationFileName + "-f");
		try {
			// IRExceptions from connecting or transforming are caught below and become this
			// method's result, so the caller always gets a ResultMessage back.
			ConnectionImpl bshellConnection = getBackendConnection(jcaUri, jcaTicket);
			datafile.setConnection(bshellConnection);
			datafile.setIrEndpoint(endpoint);
			datafile.setCredentials(credentials);
			datafile.setTargetFilePath(destinationFolder);
			datafile.setDestinationURL(imageURL);
			datafile.setTenantID(tenantID);
			dft = new DatafileTransformer(datafile, dataFileCache, destinationFolder);
			// The transformer's own ResultMessage replaces the OK default and decides whether the
			// checker is scheduled.
			resultMessage = dft.transform();
			
			// Set even when the transform failed: "." for a US locale, otherwise ",".
			datafile.getPropertyCache().addProperty("DecimalSeparator", 
										datafile.isUSLocale() ? "." : ",");

			if(resultMessage.getCode() == IRMessage.OK.messageCode()) {
				// Class lock because cacheChecker is static; only the first successful transfer
				// schedules it, with RETENTION_CHECKER_INTERVAL as both delay and period, and it
				// keeps that first folder and cache.
				synchronized(TransferFile.class) {
				if(cacheChecker == null) {
					cacheChecker = new RetentionCacheChecker(dataFileCache, destinationFolder);
					timer.schedule(cacheChecker, ConnectorConstants.RETENTION_CHECKER_INTERVAL, ConnectorConstants.RETENTION_CHECKER_INTERVAL);
					logger.info(Logger.EVENT_SUCCESS, "RetentionCacheChecker task scheduled.");
				}
				}
			}
		} catch(IRException e) {
			resultMessage.setIRException(e);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
		}
		return resultMessage;		
	}

	private void writeInformationFile(String destinationFolder, String destinationFileName,
			String webserviceURL, String jsessionId) throws IRException {
		// The info file sits beside the data file as "<destination name>-i".
		File file = new File(destinationFolder, destinationFileName + "-i");
		
		// The folder is checked for write access before anything is opened, giving
		// CANNOT_WRITE_FOLDER instead of an IOException.
		if(!file.getParentFile().canWrite())
			throw new IRException(IRMessage.CANNOT_WRITE_FOLDER, destinationFolder);

		// Written as UTF-8 to match the declared encoding in the XML header.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	        out.write("<info><webserviceURL>");
	        out.write(webserviceURL);
	        out.write("</webserviceURL><jsessionId>");
	        out.write(jsessionId);
	        out.write("</jsessionId></info>\n");
	        out.flush();
		} catch(IOException ex) {
			// Any write failure is reported as CANNOT_CREATE_FILE with the full file path.
			throw new IRException(IRMessage.CANNOT_CREATE_FILE, file.getPath());
		}
	}
}
