/*
 * Renders a report from a cached data file and writes the output to the backend filesystem. doPost
 * parses the XML body, reads six values from the first renderRequest element and passes them to
 * renderReport, which returns a ResultMessage that doPost wraps in a renderResponse element.
 * renderReport finds the data file in the RetentionMap under the servlet context attribute
 * "datafiles", logs on to a Cognos report server, renders the report and writes the bytes through
 * the data file's own backend connection. It logs off in a finally block.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.soap.XMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * RenderReport is a servlet interface to render a report for a cached data file and write the result to the
 * backend filesystem.
 */
public class RenderReport extends AbstractConnector {

	/**
	 * In order to remove a compiler warning.
	 */
	private static final long serialVersionUID = 1L;
	private static Logger logger = ESAPI.getLogger(RenderReport.class);

	public RenderReport() {
		super();
	}

	// Process the HTTP Post request
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
    								throws ServletException, IOException {
        ResultMessage result;

		// A missing session cookie is only logged; the request is still processed.
		if (! request.isRequestedSessionIdFromCookie()) {
			logger.error(Logger.EVENT_FAILURE, "\"/render\" was invoked without JSESSIONID cookie");
		}
		
		try {

			// Initialize processing of the POST request
			DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			InputSource is = new InputSource(request.getInputStream());
			
			// Load and parse the whole XML request into memory
			Document doc = builder.parse(is);
			
			// Extract all parameters from the XML request
			Element element = (Element) doc.getElementsByTagName("renderRequest").item(0);
			String datafile = getNodeValue(element, "datafile");
			String reportPath = getNodeValue(element, "reportPath");
			String format = getNodeValue(element, "format");
			String destinationFileName = getNodeValue(element, "destinationFileName");
			String endpoint = getNodeValue(element, "endpoint");
			String credentials = getNodeValue(element, "credentials");

	        // Do the actual render
	        result = renderReport(datafile, reportPath, format, destinationFileName, endpoint, credentials);
		} catch (Exception ex) {
	        // Any parse or extraction failure ends here, including a missing renderRequest
	        // element, and is reported as INVALID_OR_MISSING_XML with the exception text.
	        result = new ResultMessage(IRMessage.INVALID_OR_MISSING_XML, ex.getMessage());
			logger.error(Logger.EVENT_FAILURE, result.getLogDescription(), ex);
		}

        // Construct XML response
        response.setContentType("text/xml; charset=UTF-8");
        // The response is written in every case, so the caller always receives a result fragment,
        // whether OK or an error.
        try (PrintWriter out = response.getWriter()) {
            out.write("<renderResponse>");
            out.write(result.asXmlFragment());
            out.write("</renderResponse>");
        }
	}
	
	public ResultMessage renderReport(String dataFileName, String reportName, String format, String destinationFileName,
																String irEndpoint, String irCredentials) {
		ResultMessage resultMessage = new ResultMessage(IRMessage.OK);

		// Get the cached data files from the servlet context
		ServletContext servletContext = getServletContext();
		// The map is shared through the servlet context, so data files cached by earlier requests
		// can be found here by name.
		@SuppressWarnings("unchecked")
		RetentionMap<String, Datafile> datafiles = (RetentionMap<String, Datafile>) servletContext
																				.getAttribute("datafiles");

		Datafile datafile = datafiles.get(dataFileName);

		if (datafile != null) {
			IReportServer reportServer = null;
			try {
				reportServer = new CognosReportServer(irEndpoint);
				// Connect and authenticate to Report Server
				if (reportServer.logon(irCredentials)) {
					// Errors are cleared first so that only errors from this render count; errors
					// left from an earlier render of the same cached file would otherwise fail
					// this one.
					datafile.clearErrors();
					// Render the report to a byte array
					byte[] renderedReport = reportServer.renderReport(datafile, reportName, format);
					List<String> errors = datafile.getErrors();
					// Collected errors win over output: the exception is thrown even if bytes were
					// rendered, so nothing is written.
					if (!errors.isEmpty()) {
						String errorMessage = StringUtils.join(errors, ", ");
						throw new IRException(IRMessage.ERROR_DURING_RENDER, errorMessage);
					}
					if (renderedReport != null) {
						if (logger.isInfoEnabled()) {
							logger.info(Logger.EVENT_UNSPECIFIED,
									IRMessage.WRITING_RENDERED_REPORT.getLogMessage(destinationFileName));
						}
						// The stream comes from the backend connection stored with the data file,
						// and try-with-resources closes it after the write.
						try (OutputStream destStream = datafile.getConnection().openForWrite(destinationFileName, false)) {
							destStream.write(renderedReport);
						}
					}
				}
			}
			catch (IRException e) {
				resultMessage.setIRException(e);
				logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
			}
			catch (IOException ioe) {
				resultMessage.setIRMessage(IRMessage.CANNOT_WRITE_RENDERED_REPORT, destinationFileName);
				logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ioe);
			}
			catch (ResourceException e) {
				resultMessage.setIRMessage(IRMessage.CANNOT_EXPORT_REPORT, reportName);
				logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
			}
			finally {
				// Logoff from Report Server only if credentials were given
				if ((reportServer != null) && StringUtils.isNotBlank(irCredentials)) {
					try {
						reportServer.logoff();
					}
					catch (IRException e) {
						// Nothing really needed here
					}
				}
			}
		}
		else {
			// An unknown data file name is reported without contacting the report server.
			resultMessage.setIRMessage(IRMessage.DATA_FILE_NOT_FOUND, dataFileName);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription());
		}

		return resultMessage;
	}

}
