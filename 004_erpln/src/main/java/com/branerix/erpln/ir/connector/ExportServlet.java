package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.resource.ResourceException;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet implementation class ExportServlet
 */
public class ExportServlet extends AbstractConnector {
  // CHECKSTYLE:OFF
  private static final long serialVersionUID = 1L;
  private static final int KB = 1024;
  private static final String CONTENT_TYPE = "text/xml;charset=UTF-8";

  private static final String TAG_ACTION          = "action";
  private static final String TAG_SRC_PACKAGE     = "srcPackage";
  private static final String TAG_SRC_FOLDER      = "srcFolder";

  private static final String TAG_DEST_PATH       = "destPath";
  private static final String TAG_JCA_URI         = "jcaUri";
  private static final String TAG_JCA_TICKET      = "jcaTicket";
  private static final String TAG_ARCHIVE         = "archive";

  private static final String TAG_IR_ADDRESS      = "irAddress";
  private static final String TAG_IR_CREDENTIALS  = "irCredentials";

  private static final String ZIP_EXTENSION       = ".zip";
  // CHECKSTYLE:ON

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    ResultMessage message = new ResultMessage(IRMessage.OK);
    Element xmlRequest = parseXml(request, message);
    if (message.isSuccess()) {
      dispatchRequest(xmlRequest, message);
    }

    response.setContentType(CONTENT_TYPE);
    try (PrintWriter writer = response.getWriter()) {
      writer.write("<response>");
      writer.write(message.asXmlFragment());
      writer.write("</response>\n");
      writer.close();
    }
  }

  /**
   * Create a DOM element from the XML request
   *
   * @param request the servlet request instance
   * @param message object that is to be filled out with result of XML parsing (if any)
   * @return a DOM element or {@code null} if the XML could not be parsed
   */
  private Element parseXml(HttpServletRequest request, ResultMessage message) {
    Element result = null;
    try {
      DocumentBuilderFactory factory =
          XMLUtil.getSecureDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      try (ServletInputStream inputStream = request.getInputStream()) {
        Document document = builder.parse(inputStream);
        result = document.getDocumentElement();
      }
    } catch (Throwable t) {
      message.setIRMessage(IRMessage.ERROR_PARSE_XML_REQUEST,
          t.getClass().getSimpleName(), t.getMessage());
    }

    return result;
  }

  /**
   * Dispatch request to required action-specific method - or to error handler in case of error.
   *
   * @param xmlRequest the XML element corresponding to the incoming request.
   * @param message object that is to be filled out with result of XML parsing (if any)
   */
  private void dispatchRequest(Element xmlRequest, ResultMessage message) {
    if (xmlRequest == null) {
      message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, "XML request is missing");
      return;
    }

    String action = getTextValue(xmlRequest, TAG_ACTION);
    if (action == null) {
      message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, "XML request does not contain an 'action' element");
      return;
    }

    if (action.equalsIgnoreCase("createDeployment")) {
      doCreateDeployment(xmlRequest, message);
    } else if (action.equalsIgnoreCase("transfer")) {
      doTransfer(xmlRequest, message);
    } else {
      message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, "XML request contains unknown action: '" + action + "'");
    }
  }

  /**
   * Obtain the text value of an XML element.
   *
   * @param xmlRequest
   * @param name of element to retrieve the value of
   * @return the value corresponding to the element or {@code null}
   *         if that element could not be found in the XML request
   */
  private String getTextValue(Element xmlRequest, String name) {
    Node namedNode = xmlRequest.getElementsByTagName(name).item(0);
    if (namedNode instanceof Element) {
      return namedNode.getTextContent();
    }

    return null;
  }

  /**
   * Check for the presence of required elements
   * @param xmlRequest Element
   * @param parameters list of required parameters
   * @return {@code null} if all required parameter are present or an error message
   */
  private String checkRequiredElements(Element xmlRequest, String... parameters) {
    String error = null;

    ArrayList<String> missing = new ArrayList<>();
    for (String parameter : parameters) {
      String value = getTextValue(xmlRequest, parameter);
      if (value == null || value.isEmpty()) missing.add(parameter);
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

  /**
   * Implement transfer action.
   * <p>
   * Copy supplied .irpack zip file to supplied back-end folder.
   *
   * @param xmlRequest Element
   * @param message parse result message - if any (may be generated by previous actions in the current request)
   */
  private void doTransfer(Element xmlRequest, ResultMessage message) {
    // Check for the presence of required parameters
    String error = checkRequiredElements(xmlRequest,
        TAG_DEST_PATH, TAG_JCA_URI, TAG_JCA_TICKET, TAG_SRC_FOLDER, TAG_ARCHIVE);
    if (error != null) {
      message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, error);
      return;
    }

    // All required elements are present, capture their values.
    String destPath = getTextValue(xmlRequest, TAG_DEST_PATH);
    String jcaUri = getTextValue(xmlRequest, TAG_JCA_URI);
    String jcaTicket = getTextValue(xmlRequest, TAG_JCA_TICKET);
    String srcFolder = getTextValue(xmlRequest, TAG_SRC_FOLDER);
    String archiveName = getTextValue(xmlRequest, TAG_ARCHIVE);

    // Do the copy action
    if (message.isSuccess()) {
      try {
        ConnectionImpl connection = getBackendConnection(jcaUri, jcaTicket);
        try {
          // The archive has to stay inside the source folder
          archiveInFolder(srcFolder, archiveName, ZIP_EXTENSION);
          copyArchiveToBackend(new java.io.File(srcFolder, archiveName).getPath(), destPath, connection);
        } catch (IOException | ResourceException e) {
          message.setIRMessage(IRMessage.ARCHIVE_MISSING, archiveName);
          message.setLogDescription(archiveName + ": " + e.getMessage());
        }
      } catch (IRException ex) {
        message.setIRMessage(IRMessage.TRANSFER_IRPACK_FAILED);
        message.setLogDescription("Failed to open connection to JCA URI '" + jcaUri + "'");
      }
    }
  }

  /**
   * Copy supplied .irpack zip file to supplied back-end folder.
   *
   * @param srcArchive IRpack zip filename (without extension (.zip)
   * @param destFolder fully qualified back-end folder name
   * @param connection connection to the back-end system
   * @throws IOException
   * @throws ResourceException
   */
  private void copyArchiveToBackend(String srcArchive, String destFolder, ConnectionImpl connection)
      throws IOException, ResourceException {
    try (OutputStream destStream = connection.openForWrite(destFolder, false);
        FileInputStream inputStream = new FileInputStream(srcArchive + ZIP_EXTENSION)) {
      byte[] buf = new byte[KB];
      int len;
      while ((len = inputStream.read(buf)) > 0) {
        destStream.write(buf, 0, len);
      }
    }
  }

  /**
   * Implement createDeployment action.
   * <p>
   * Export one (or more) report(s) to .irpack file(s)
   *
   * @param xmlRequest Element
   * @param message parse result message - if any
   */
  private void doCreateDeployment(Element xmlRequest, ResultMessage message) {
    // Check for the presence of required parameters
    String error = checkRequiredElements(xmlRequest, TAG_SRC_PACKAGE, TAG_IR_ADDRESS, TAG_IR_CREDENTIALS);
    if (error != null) {
      message.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, error);
      return;
    }

    // All required elements are present, capture values, get ready for export.
    String irAddress = getTextValue(xmlRequest, TAG_IR_ADDRESS);
    String credentialString = getTextValue(xmlRequest, TAG_IR_CREDENTIALS);

    NodeList srcPackages = xmlRequest.getElementsByTagName(TAG_SRC_PACKAGE);

    StringBuilder errorMessage = new StringBuilder();
    IReportServer reportServer = null;
    try {
      reportServer = new CognosReportServer(irAddress);
    } catch (Exception ex) {
      message.setIRMessage(IRMessage.COMMUNICATION_FAILURE_REPORT_SERVER);
      return;
    }

    // Logon to the report server before starting export action
    try {
      reportServer.logon(credentialString);
    } catch (IRException ex) {
      message.setIRException(ex);
      return;
    }

    // Export all reports from the request
    for (int i = 0; i < srcPackages.getLength(); i++) {
      Element source = (Element) srcPackages.item(i);
      String reportFolder = source.getTextContent();
      String archiveName = source.getAttribute(TAG_ARCHIVE);
      if (archiveName != null && !archiveName.isEmpty()) {
        try {
          reportServer.exportReport(archiveName, reportFolder, true);
        } catch (IRException ex) {
          message.setIRException(ex);
        }
      } else {
        message.setIRMessage(IRMessage.TRANSFER_IRPACK_FAILED);
        errorMessage.append("\n").append("Target archive name is missing for report folder '").append(reportFolder).append("'");
      }
    }
    if (errorMessage.length() > 0) {
      message.setLogDescription(errorMessage.substring(1));
    }

    // Export completed - close session
    try {
      reportServer.logoff();
    } catch (IRException ex) {
      // ignore
    }
  }
}
