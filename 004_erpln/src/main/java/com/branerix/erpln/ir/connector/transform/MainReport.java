/*
 * Transforms a main report into a Cognos main-report data file plus one regular dataset per
 * sub-report. It parses the main report XML named by the datafile, reads the sub-report file name
 * from the first ROW, and parses that file. Each REPORT element in it is serialised back to bytes
 * and transformed by RegularReport with its own derived Datafile. When a sub-report with a
 * ReportLocation transforms successfully, its PDF is rendered into images of the main data file,
 * or an error image is added if the PDF cannot be created. Errors collected on the main datafile
 * override the result, and the datafile is always stored in the cache.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.soap.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for transforming MainReport to cognos DataFile type
 *
 */
public class MainReport extends AbstractReport {

	/**
	 * Element and attribute names in the report XML. DOM getElementsByTagName and getNamedItem
	 * match them with exact case.
	 */
	private static final String REPORT_ELEMENT = "REPORT";
	private static final String ROW_TAG = "ROW";
	private static final String DATA_FILE_ELEMENT = "datafile";
	private static final String NAME_ATTR = "NAME";
	private static final String CODE_ATTR = "CODE";
	private static final String GUID_ATTR = "GUID";
	private static final String PROPERTY_ELEMENT = "PROPERTY";
	private static final String PROPERTIES_ELEMENT = "PROPERTIES";
	private static final String REPORT_LOCATION_TAG = "ReportLocation";
	
	private static Logger logger = ESAPI.getLogger(MainReport.class);

	/**
	 * Constructor
	 * @param dataFile
	 * 			original main report data file
	 * @param dataFileCache
	 * 			data file cache
	 * @param destination
	 *            the destination folder path
	 */
	public MainReport(Datafile dataFile, RetentionMap<String, Datafile> dataFileCache, String destination) {
		super(dataFile, dataFileCache, destination);
	}

	/**
	 * Transform a main report to cognos data file. This method collects
	 * information of a main report and each of its sub-reports, and renders
	 * the PDF of every sub-report with a report location into images of the
	 * main report data file.
	 * 
	 * @return ResultMessage the result message which may contain possible error code and
	 *         description
	 */
	@Override
	public ResultMessage transform() {
		// Uses the same name pattern as the fields dataset: destination "/out" and datafile "main"
		// give "/out/main-f".
		MainReportDataFile mainReportDataFile = new MainReportDataFile(destinationLocation + "/" + dataFile.getName()
				+ "-f");
		ResultMessage resultMessage = mainReportDataFile.create();
		try {
			PDFDocument pdfDoc = null;

			String origFile = dataFile.getOriginatingFileName();
			InputStream instMainReport = getInputStream(origFile);
			Document doc;
			Element node;
			try {
				// Parsed with the project's secure builder factory; the stream is closed in
				// finally even when parsing fails.
				doc = XMLUtil.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(instMainReport);
				node = doc.getDocumentElement();
			} finally {
				instMainReport.close();
			}

			NodeList nList = node.getElementsByTagName(ROW_TAG);

			// Only the first ROW is read, and the first child text of its first datafile element
			// names the sub-report file. If any of these is missing, a NullPointerException is
			// caught below and reported as DATA_FILE_NOT_TRANSFERRED.
			Element element = (Element) nList.item(0);
			String subReportFile = element.getElementsByTagName(DATA_FILE_ELEMENT).item(0).getFirstChild().getNodeValue();

			InputStream instSubReport =  getInputStream(subReportFile);
			try {
				doc = XMLUtil.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(instSubReport);
			} finally {
				instSubReport.close();
			}
			Element docuNode = doc.getDocumentElement();
			// getElementsByTagName returns every REPORT descendant in document order, nested ones
			// included.
			NodeList subReportsList = docuNode.getElementsByTagName(REPORT_ELEMENT);
			for (int subreportElement = 0; subreportElement < subReportsList.getLength(); subreportElement++) {
				Node subReportNode = subReportsList.item(subreportElement);
				String reportCode = getNodeAttributeValue(subReportNode, CODE_ATTR);
				String reportGuid = getNodeAttributeValue(subReportNode, GUID_ATTR);
				// An empty location, meaning no ReportLocation property, skips PDF rendering for
				// this sub-report.
				String reportLocation = getReportLocation(((Element) subReportNode).getElementsByTagName(
						PROPERTIES_ELEMENT).item(0));
				
			
			// The node is serialised back to XML bytes so that RegularReport can parse it from a
			// stream.
			Source xmlSource = new DOMSource(subReportNode);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Result outputTarget = new StreamResult(outputStream);
			XMLUtil.getSecureTransformerFactory().newTransformer().transform(xmlSource, outputTarget);
			InputStream subreportIs = new ByteArrayInputStream(outputStream.toByteArray());
			
			// Runtime files are named CODE_GUID and others just CODE; for example, code "SR1" and
			// GUID "abc" give "SR1_abc".
			Datafile subreportDatafile = new Datafile(dataFile.isRuntimeFile() ? reportCode+"_"+reportGuid :reportCode);
			// The name comes from XML attributes, so its -f path must resolve inside the
			// destination. Otherwise the exception ends the loop and the outer catch reports
			// DATA_FILE_NOT_TRANSFERRED.
			if (!isInsideFolder(new File(destinationLocation + "/"),
					new File(destinationLocation + "/" + subreportDatafile.getName() + "-f"))) {
				throw new IllegalArgumentException("Invalid sub-report name '" + subreportDatafile.getName() + "'.");
			}
			subreportDatafile.setOriginatingFileName(subReportFile);

			// Records the full -f path that this sub-report's fields dataset is written to.
			subreportDatafile.getPropertyCache().addProperty("DatafileName",
					destinationLocation + "/" + subreportDatafile.getName() + "-f");
			subreportDatafile.setIrEndpoint(dataFile.getIrEndpoint());
			subreportDatafile.setCredentials(dataFile.getIrCredentials());
			
			subreportDatafile.setConnection(dataFile.getConnection());
			subreportDatafile.setTargetFilePath(destinationLocation);
			subreportDatafile.setDestinationURL(dataFile.getDestinationURL());
			// Sub-reports use "." as the decimal separator when the main datafile has a US locale,
			// and "," otherwise.
			subreportDatafile.getPropertyCache().addProperty("DecimalSeparator", dataFile.isUSLocale() ? "." : ",");
			
			// Each sub-report's result replaces the previous one, and only a result whose code is
			// OK goes on to PDF handling.
			resultMessage = new RegularReport(subreportIs, subreportDatafile, dataFileCache, destinationLocation).transform();			
			if (resultMessage.getCode() == IRMessage.OK.messageCode() ) {
			
				if (!reportLocation.isEmpty()) {
					// Create pdf document from PDF file
					pdfDoc = new PDFDocument(subreportDatafile, reportLocation, destinationLocation);
					resultMessage = pdfDoc.create();
					if(resultMessage.getCode() == IRMessage.OK.messageCode()){
						// Rendering adds the PDF pages as images to the main data file; when the
						// PDF could not be created, an error image takes their place.
						resultMessage = pdfDoc.renderToImages(mainReportDataFile);
					} else {
						pdfDoc.addErrorImage(mainReportDataFile);						
					}					
					// Sub-report errors are copied to the main datafile, and that later turns the
					// result into ERROR_DURING_RENDER.
					for (String error : subreportDatafile.getErrors()) {						
						dataFile.addError(error);
					}
				}
			}
		}
			// When nothing was thrown, the flush result becomes the result before the error check
			// below.
			resultMessage = mainReportDataFile.flush();
		} catch (Exception e) {
			String origFileName = dataFile.getOriginatingFileName();
			resultMessage = new ResultMessage(IRMessage.DATA_FILE_NOT_TRANSFERRED, origFileName);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
		} 

		// report errors collected during rendering in the result message
		List<String> errors = dataFile.getErrors();
		// Any collected error replaces the result, even an OK one, with ERROR_DURING_RENDER
		// carrying the comma-joined messages.
		if(!errors.isEmpty()){
			String errorMessage = StringUtils.join(errors, ", ");
			resultMessage = new ResultMessage(IRMessage.ERROR_DURING_RENDER, errorMessage);			
		}
		// Store datafile in retention map
		dataFileCache.put(dataFile.getName(), dataFile);
		if(logger.isInfoEnabled()){
	        logger.info(Logger.EVENT_SUCCESS, String.format("Main report datafile '%s' stored in datafile cache", dataFile
	                .getOriginatingFileName()));
		}
			// Added after the datafile was put into the cache.
			dataFile.getPropertyCache().addProperty("LanguageISO", "en-us");

		
		return resultMessage;
	}
	
	/** 
	 * Search for Report Location in Properties node and 
	 * return value which is child node
	 * @param propertiesNode
	 * @return ReportLocation node value
	 * 
	 */
	private String getReportLocation(Node propertiesNode){
		// The first PROPERTY whose NAME equals ReportLocation, ignoring case, supplies its whole
		// text content. If none matches, "" is returned.
		String reportLocation = "";
		NodeList propertyList = ((Element) propertiesNode).getElementsByTagName(PROPERTY_ELEMENT);
		for (int propertyElement = 0; propertyElement < propertyList.getLength(); propertyElement++) {
			Node reportProperty = propertyList.item(propertyElement);
			if (getNodeAttributeValue(reportProperty, NAME_ATTR).equalsIgnoreCase(REPORT_LOCATION_TAG)) {
				reportLocation = reportProperty.getTextContent();
			break;
			}
		}
		return reportLocation;		
	}
	
	/**
	 * Helper method which looks for specified attribute in node 
	 * and returns its value, if not found returns empty string
	 * @param nNode
	 * @param nodeName
	 * @return attribute value, if not found empty string 
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// Same containment check as in InforIRHandler: canonical paths with a trailing
			// separator, and false on IOException.
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns "" when the attribute is absent, so callers such as getReportLocation never call
	 * equalsIgnoreCase on null.
	 */
	private String getNodeAttributeValue(Node nNode, String nodeName){
		String reportCode = "";		
		Node nNodeCode = nNode.getAttributes().getNamedItem(nodeName);
		if(nNodeCode != null)
			reportCode = nNodeCode.getNodeValue();
		return reportCode;
	}
}
