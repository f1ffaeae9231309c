package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.MonitorService_PortType;
import com.cognos.developer.schemas.bibus._3.MonitorService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.MoveOptions;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.cognos.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;
import com.cognos.developer.schemas.bibus._3.UserPreferenceVar;
import com.cognos.developer.schemas.bibus._3.XmlEncodedXML;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.ir.connector.ConnectorUtil;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.soap.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Cognos implementation of IReportServer. One instance holds a single set of SOAP stubs that share
 * the logon biBusHeader, so it serves one session at a time. The deployment path and properties
 * manager are static and shared by all instances.
 */
public class CognosReportServer implements IReportServer {
	
	// Static Strings
	public static final String ADMIN_FOLDER = "/adminFolder"; //$NON-NLS-1$
    public static final String PUBLIC_FOLDERS_PATH = "/content"; //$NON-NLS-1$
    
	// Constants
	private static final int UPPER_RANGE = 0x30;
	private static final int LOWER_RANGE = 0x37;
	private static final int LENGTH_USERNAME_STRING = 10;
	private static final int SERVICE_TIMEOUT = 0; // No timeout
	private static final String CANNOT_READ_DEPLOYMENT_PATH = "Cannot read deployment path from configuration file.";
	private static final String DEPLOY_PATH_XPATH_EXPRESSION = "//crn:parameter[@name=\"deploymentPath\"]/crn:value/text()";
	private static final String PACKAGEREPORT_PATH_TEMPLATE = "%s/package[@name='%s']/report[@name='report']";
	private static final String FOLDER_START = "/folder[@name='";
	private static final String FOLDER_END = "']";
	private static final String NOTHING = "nothing";
	private static final String NOWHERE = "nowhere";
	private static final String PARAMETER_TAG = "parameter";
    private static final String CONFIGURATION_FOLDER = "configuration";
    private static final String CONFIGURATION_FILE = "cogstartup.xml";
    private static final String USERPREF_CONTENT_LOCALE = "contentLocale";
    private static final String EN_ZW_LOCALE = "en-zw";
    private static final String BIBUS_NAMESPACE_URI = "http://developer.cognos.com/schemas/bibus/3/";
    private static final String BIBUS_HEADER = "biBusHeader";
    
    @SuppressWarnings("nls")
	private static Logger logger = ESAPI.getLogger(CognosReportServer.class);
			
	// Member variables
	private static String reportServerDeployPath = null;	
	private ContentManagerService_PortType cmService;
	private ReportService_PortType reportService;
	private MonitorService_PortType mService;
	private static C4WSPropertiesManager propManager;

	private final String reportServerPath;
	
	/**
	 * Connect to the report server.
	 * 
	 * @param endpointUrl
	 * @throws IRException
	 */
	@Deprecated
	public CognosReportServer(String endpointUrl, String reportServerPath) throws IRException {
		// reportServerPath is used only to locate the Cognos configuration file for the deployment
		// path.
		this.reportServerPath = reportServerPath;
		connectToReportServer(endpointUrl);
	}
	
	public CognosReportServer(String endpointUrl) throws IRException {
		this(endpointUrl, null);
	}
	
	/**
	 * Logon as anonymous or registered user. There can be only 1 connection to the report server, since
	 * we change the header. So it will not be possible to logon with multiple sessions (threads).
	 * 
	 * @param credentials
	 * @return
	 * @throws IRException
	 */
	@Override
	public boolean logon(String credentials) throws IRException {

		String userId = null;
		boolean succes = false;

		if (credentials != null && !credentials.isEmpty()) {
			// get username
			int posUserId = credentials.indexOf("<username>") + LENGTH_USERNAME_STRING;
			// The credentials must hold both username tags, with the closing tag after the opening
			// one, or the substring range is wrong.
			userId = credentials.substring(posUserId, credentials.indexOf("</username>"));
			int posPWId = credentials.indexOf("<password>");
			// Logon to Cognos
			XmlEncodedXML xmlCredentials = new XmlEncodedXML();
			// The credential string is passed through ConnectorUtil.getDecodedWord only when a
			// password tag is present; otherwise it goes to Cognos exactly as given.
			if (posPWId >= 0) {
				xmlCredentials.set_value(ConnectorUtil.getDecodedWord(credentials, UPPER_RANGE, LOWER_RANGE));
			} else {
				xmlCredentials.set_value(credentials);
			}
			// logon
			try {
				cmService.logon(xmlCredentials, new SearchPathSingleObject[] {});
				// All services should use the same header values - header should be the same for all (IR is stateless)
				SOAPHeaderElement temp = ((Stub) cmService)
						.getResponseHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER);
				// Any failure from here on, such as a missing response header, ends in the catch
				// below as CANNOT_LOGON_REPORT_SERVER.
				BiBusHeader cmBiBusHeader = (BiBusHeader) temp
						.getValueAsType(new QName(BIBUS_NAMESPACE_URI, BIBUS_HEADER));
				// Set the content locale in the user preferences to en-zw.
				UserPreferenceVar[] userPreferences = cmBiBusHeader.getUserPreferenceVars();
				// Only the first contentLocale entry is changed. Without such an entry the header
				// is forwarded unchanged.
				for (UserPreferenceVar preference : userPreferences) {
				    if (USERPREF_CONTENT_LOCALE.equals(preference.getName())) {
				        preference.setValue(EN_ZW_LOCALE);
                        break;
					}
				}
				
				((Stub) cmService).setHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER,
						cmBiBusHeader);
				((Stub) mService).setHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER,
						cmBiBusHeader);

				succes = true;
			} catch (Exception e) {
				succes = false;
				logger.error(Logger.EVENT_FAILURE, String.format("Logon not successful as '%s'.", userId), e); //$NON-NLS-1$
				throw new IRException(IRMessage.CANNOT_LOGON_REPORT_SERVER, userId);

			}
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_SUCCESS, String.format("Logon successful as '%s'.", userId)); //$NON-NLS-1$
			}
		} else {
			// Null or empty credentials never reach Cognos and always count as a successful
			// anonymous logon.
			succes = true;
			logger.info(Logger.EVENT_SUCCESS, "Anonymous logon."); //$NON-NLS-1$
		}
		return succes;
	}

    /**
     * Export the report from Intelligent Reporting to LN Enterprise Reporting for the end users.
     * 
     * @param reportName Current name of the report.
     * @param reportFolder New name and path of the report.
     * @throws IRException 
     */
    @Override
	public void exportReport(String reportName, String reportFolder, boolean overwrite) throws IRException {
        Export cognosExporter = new Export(this);
        cognosExporter.exportPackage(reportName, reportFolder, overwrite);
    }

	/**
	 * Connect the C4WS to the connector so that we can interact with the report server
	 * using the Report Server's methods.
	 * 
	 * @throws IRException 
	 */
	public void connectToReportServer(String endPoint) throws IRException {
		
		ContentManagerService_ServiceLocator cmServiceLocator = new ContentManagerService_ServiceLocator();
		MonitorService_ServiceLocator mServiceLocator = new  MonitorService_ServiceLocator(); 
		ReportService_ServiceLocator reportServiceLocator = new  ReportService_ServiceLocator(); 

		try {
			// All three services use the same endpoint URL.
			cmService = cmServiceLocator.getcontentManagerService(new URL(endPoint));
			mService =  mServiceLocator.getmonitorService(new URL(endPoint));
			reportService = reportServiceLocator.getreportService(new URL(endPoint));
			
			((Stub)cmService).setTimeout(SERVICE_TIMEOUT);
			((Stub)mService).setTimeout(SERVICE_TIMEOUT);
			
		} catch (MalformedURLException e) {
			logger.error(Logger.EVENT_FAILURE, "Malformed endpoint URL.", e); //$NON-NLS-1$
			throw new IRException(IRMessage.COMMUNICATION_FAILURE_REPORT_SERVER);
		} catch (ServiceException e) {
			logger.error(Logger.EVENT_FAILURE, "Cannot connect to report server.", e); //$NON-NLS-1$
			throw new IRException(IRMessage.COMMUNICATION_FAILURE_REPORT_SERVER);
		}

    }

	/**
	 * Logoff from the connector only.
	 * 
 	 * @throws IRException 
	 */
    @Override
	public void logoff() throws IRException {
        
        try {
            cmService.logoff();
        } catch (RemoteException e) {
            logger.error(Logger.EVENT_FAILURE, "Cannot logoff from report server.", e); //$NON-NLS-1$
            throw new IRException(IRMessage.COMMUNICATION_FAILURE_REPORT_SERVER);
        }
    }

    /**
     * Install the necessary roles that LN Enterprise Reporting users needs to function
     * within IR/Cognos.
     * 
     * @throws IRException
     * @callgraph 
     */
    @Override
	public void installRoles() throws IRException {
        RoleInstallation roleInstallation = new RoleInstallation(cmService);
        roleInstallation.createLNRoles();
    }

    /**
     * Install the initial folders for users to function within IR/Cognos.
     * @throws IRException
     * @callgraph 
     */
    @Override
	public void installInitialFolders() throws IRException {
        InitialFoldersInstallation initialFoldersInstallation = new InitialFoldersInstallation(cmService);
        initialFoldersInstallation.createLNFolders();
    }

    /**
     * Unlike the monitor and report getters, this returns the stub without touching its header.
     */
    public ContentManagerService_PortType getContentManagementService() {
        return cmService;
    }


    /**
     * Get the Monitor Service for communication with Cognos Report Server
     */
    public MonitorService_PortType getMonitorService() {
    	return getMonitorService(false);
    }
    
    public ReportService_PortType getReportService() {
    	return getReportService(false);
    }

    public MonitorService_PortType getMonitorService(boolean isNewConversation) {
    	updateHeaderOfService((Stub)mService, isNewConversation);
        return mService;
    }
    
    public ReportService_PortType getReportService(boolean isNewConversation) {
    	updateHeaderOfService((Stub)reportService, isNewConversation);
        return reportService;
    }
    
    private void updateHeaderOfService(Stub service, boolean isNewConversation) {
    	// The service's own last response header is reused when it has one. Before the first call
    	// on that stub there is none, so the content manager's logon header is copied in instead,
    	// always with tracking and routing cleared.
    	BiBusHeader bibus = getHeaderObject(service.getResponseHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER), isNewConversation);
    	if (bibus == null) {
            BiBusHeader cmBibus = getHeaderObject(((Stub)cmService).getResponseHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER), true);
    		service.clearHeaders();
    		service.setHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER, cmBibus);
    	} else {
    		// Old headers are cleared first so the stub sends only one biBusHeader.
    		service.clearHeaders();
    		service.setHeader(BIBUS_NAMESPACE_URI, BIBUS_HEADER, bibus);
    	}
    }
    
    /**
     * Returns null when there is no source header or any step fails, including an untyped value.
     * The caller takes null to mean "fall back to the content manager header".
     */
    private static BiBusHeader getHeaderObject(SOAPHeaderElement sourceHeader, boolean isNewConversation) {
    	BiBusHeader bibus = null;
    	if (sourceHeader != null) {
    		try {
    			bibus = (BiBusHeader) sourceHeader.getValueAsType(new QName(BIBUS_NAMESPACE_URI, BIBUS_HEADER));
    			
    			if (isNewConversation) {
        			// Tracking and routing are dropped so the next request does not carry on the
        			// conversation state of the previous response.
        			bibus.setTracking(null);
        			bibus.setRouting(null);
    			}
    			
        	} catch (Exception e) {
        	}
    	}
    	return bibus;
    }

    /**
     * Read the deployment path from the configuration file.
     * 
     * @return string containing deployment folder.
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws XPathExpressionException
     */
    @SuppressWarnings("nls")
    private String readDeployPathFromConfigurationFile() throws SAXException, ParserConfigurationException, IOException, XPathExpressionException {
        // This depends on reportServerPath, which the single-argument constructor leaves null. Any
        // parse or XPath failure here reaches getDeploymentFolder as CANNOT_READ_DEPLOYMENT_PATH.
        String configFolderPath = reportServerPath + "/" + CONFIGURATION_FOLDER;
        String configFilePath = configFolderPath + "/" + CONFIGURATION_FILE;
        String deployPath = reportServerPath;
        DocumentBuilder builder;
        DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
        factory.setNamespaceAware(true);

        Document doc = null;
        XPathExpression expr = null;

        builder = factory.newDocumentBuilder();
        doc = builder.parse(configFilePath);

        doc.getDocumentElement().getElementsByTagName(PARAMETER_TAG);

        XPathFactory xFactory = XPathFactory.newInstance();
        XPath xpath = xFactory.newXPath();
        xpath.setNamespaceContext(new CognosConfigNamespaceContext());
        expr = xpath.compile(DEPLOY_PATH_XPATH_EXPRESSION);

        String deploymentPath = expr.evaluate(doc);
        

        File deploymentFolder = new File(deploymentPath);
        // A relative deployment path is resolved against the configuration folder URI. For an
        // existing folder "/opt/c10/configuration", toURI ends in a slash, so "../deployment"
        // resolves to "/opt/c10/deployment".
        if (!deploymentFolder.isAbsolute()) {
            URI configFolderURI = new File(configFolderPath).toURI();
            // The deployment path can be relative to the configuration folder, so get the absolute path
            deployPath = configFolderURI.resolve(deploymentPath).getPath();
        } else {
            deployPath = deploymentFolder.getAbsolutePath();
        }
        return deployPath;
    }
    
    
    /**
     * Import the report from the LN Enterprise Reporting import location.
     * 
     * @param reportName The name of the report.
     * @param reportPath The search path of the folder to import the report into.
     * @throws IRException
     */
    @Override
	public void importReport(String reportName, String reportPath) throws IRException {
    	importReport(reportName, reportPath, null);
    }

    @Override
	public void importReport(String reportName, String reportPath, String tenantID) throws IRException {
        Import importer = new Import(this);
        // The move is attempted only when the import reports OK. Any other result leaves the
        // package where the import put it.
        if (importer.importPackage(reportName, reportPath, tenantID) == IRMessage.OK) {
            // Move report to correct folder after import
            moveImportedReport(reportName, reportPath);
        }
    }

	/**
	 * Find the deploy folder. First try to read it from a Cognos configuration XML file.
	 * If that does not succeed throw an exception.
	 * 
	 * @return string containing the absolute report server deploy path
	 * @throws IRException IRMessage.CANNOT_READ_DEPLOYMENT_PATH
	 */
    @SuppressWarnings("nls")
	public String getDeploymentFolder() throws IRException {
        try {
            // The path is cached in a static field, so it is read once for all instances. A failed
            // read leaves it null, and the next call tries again.
            if (reportServerDeployPath == null) {
                reportServerDeployPath = readDeployPathFromConfigurationFile();
            }

        } catch (Exception e) {
            logger.error(Logger.EVENT_FAILURE, CANNOT_READ_DEPLOYMENT_PATH, e);
            throw new IRException(IRMessage.CANNOT_READ_DEPLOYMENT_PATH);
        }
        return reportServerDeployPath;
    }

    /**
     * Class that resolves namespace prefixes.
     */
    private class CognosConfigNamespaceContext implements NamespaceContext {
        private static final String XML_PREFIX = "xml"; //$NON-NLS-1$
        private static final String COGNOS_CONFIG_PREFIX = "crn"; //$NON-NLS-1$
        @SuppressWarnings("nls")
        private static final String COGNOS_CONFIG_SCHEMA_URL = "http://developer.cognos.com/schemas/crconfig/1/";

        /**
         * This method adds the namespace to the XPath expression. Therefore we reuse the prefix that
         * is in the XPath expression. Overhead is that we have to hardcode the uri and prefix.
         * 
         * {@inheritDoc}
         */
        @SuppressWarnings("nls")
        @Override
        public String getNamespaceURI(String prefix) {
            // Prefixes other than "crn" and "xml" map to the empty namespace URI.
            String uri = ""; //$NON-NLS-1$
            if (prefix.equals(COGNOS_CONFIG_PREFIX)) {
                uri = COGNOS_CONFIG_SCHEMA_URL;
            } else if (prefix.equals(XML_PREFIX)) {
                uri = XMLConstants.XML_NS_URI;
            }
            return uri;
        }

        /**
         * not yet implemented, what to you return when the QName does not exist?
         * 
         * {@inheritDoc}
         */
        @Override
		public String getPrefix(String uri) {
            throw new UnsupportedOperationException();
        }

        /**
         * not yet implemented, what to you return when the QName does not exist?
         * 
         * {@inheritDoc}
         */
        @Override
		public Iterator<?> getPrefixes(String uri) {
            throw new UnsupportedOperationException();
        }

    }
    
    /**
     * Render the report stored in the given data file.
     * 
     * @param dataFileName data file of the report to render.
     * @param reportName name of the report.
     * @param format output format of the report.
     * 
     * @return the rendered report.
     * @throws IRException
     */
    @Override
	public byte[] renderReport(Datafile dataFileName, String reportName, String format) throws IRException {
        Render cognosRenderer = new Render(this, dataFileName, reportName, format);

        return cognosRenderer.executeReport();
    }

	/**
	 * Move the imported report to the correct location. This report will be stored at 'reportPath/reportName'.
	 * But the preferred location is the 'reportPath'.
	 * 
	 * @param reportName package report name
	 * @param reportPath search path for the new location of the report
	 * 
	 * @throws IRException
	 */
	private void moveImportedReport(String reportName, String reportPath) throws IRException {
        String folderName = getLastFolderSearch(reportPath);
    	// The report is only moved when the last folder in reportPath has the same name as the
    	// report. For "/content/folder[@name='Sales']" and report "Sales", the source is
    	// "/content/folder[@name='Sales']/package[@name='Sales']/report[@name='report']", and it
    	// moves into that folder.
    	if (folderName.equals(reportName)) {
            String orgPath = String.format(PACKAGEREPORT_PATH_TEMPLATE, reportPath, reportName);
            moveReport(orgPath, reportPath);
    	}
	}
    
	private String getLastFolderSearch(String reportPath) {
		// reportPath must contain at least one "/folder[@name='" segment, with the last "']"
		// closing it. For "/content/folder[@name='A']/folder[@name='B']" the result is "B".
		int pos1 = reportPath.lastIndexOf(FOLDER_START);
		int pos2 = reportPath.lastIndexOf(FOLDER_END);
		return reportPath.substring(pos1 + FOLDER_START.length(), pos2);
	}

	/**
	 * Method for moving an object (report, package, query, group, folder) to desired location.
	 * 
	 * @param orgPath original search path for the object
	 * @param destPath search path for the destination location of the object
	 * @return	moveResults containing the storeId of the moved object.
	 * @throws IRException
	 */
	private String moveReport(String orgPath, String destPath) throws IRException {
		// source location
		StringProp orgSearchPath = new StringProp();				
		orgSearchPath.setValue(orgPath);
		
		// movable object (in this case a report)
		Report destReport = new Report();
		destReport.setSearchPath(orgSearchPath); // get from source location
		BaseClass[] bcMove = new BaseClass[1];
		bcMove[0] = destReport;
		
		// destination location
		SearchPathSingleObject destSearchPath = new SearchPathSingleObject();
		destSearchPath.set_value(destPath);
		
		return doMoveBC(bcMove,destSearchPath);
	}
	
    private String doMoveBC(BaseClass[] bcMove, SearchPathSingleObject moveTargetSearchPath)
	throws IRException {
        String moveResults = null;

        String dest = "";
        String bcName = "";
        if (bcMove == null) {
            bcName = NOTHING;
        } else {
            bcName = bcMove[0].getClass().getName();
        }
        if (moveTargetSearchPath == null) {
            dest = NOWHERE;
        } else {
            dest = moveTargetSearchPath.get_value();
        }

        if ((bcMove != null) && (moveTargetSearchPath != null)) {
            MoveOptions moveOptions = new MoveOptions();
            // With replace, an object of the same name already at the destination is overwritten
            // by the moved one.
            moveOptions.setUpdateAction(UpdateActionEnum.replace);

            try {
                BaseClass[] bcMoveResults = cmService.move(bcMove, moveTargetSearchPath, moveOptions);
                // A null or empty result is treated as a failed move, the same as a remote error.
                if ((bcMoveResults == null) || (bcMoveResults.length <= 0)) {
                    throw new IRException(IRMessage.CANNOT_MOVE_BC, bcName, dest);
                }

                // Only the store ID of the first moved object is returned.
                moveResults = bcMoveResults[0].getStoreID().getValue().get_value();
            } catch (RemoteException e) {
                logger.error(Logger.EVENT_FAILURE, "Report Server could not move a BaseClass object", e); //$NON-NLS-1$
                throw new IRException(IRMessage.CANNOT_MOVE_BC, bcName, dest);
            }
        } else {
            throw new IRException(IRMessage.CANNOT_MOVE_BC, bcName, dest);
        }
        return moveResults;
    }

	public static C4WSPropertiesManager getPropManager() {
		return propManager;
	}

	/**
	 * This is static, so setting it affects every instance. getPropManager returns null until it
	 * is set.
	 */
	public static void setPropManager(C4WSPropertiesManager propManager) {
		CognosReportServer.propManager = propManager;
	}

}
