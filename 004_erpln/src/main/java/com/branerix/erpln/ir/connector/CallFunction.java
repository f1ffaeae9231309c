/*
 * Handles POSTs that run a back-end library function for a cached datafile and return its XML
 * result. The body is read as bytes and parsed. Then datafile, dll, method and the serialized
 * constructor element are taken from the callRequest element. callFunction looks up the Datafile
 * in the RetentionMap stored in the servlet context, sends the request to executeBaanDll on that
 * datafile's connection, and strips the XML declaration from the reply. Every outcome, success or
 * failure, ends in a callResponse document built by constructResponseMessage.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Servlet implementation class CallFunction
 */
public class CallFunction extends AbstractConnector {
  private static final long serialVersionUID = 1L;
  private static Logger logger = ESAPI.getLogger(CallFunction.class);
  /**
   * Escapes the user-facing message text before it is put into the response XML.
   */
  private static Encoder encoder = ESAPI.encoder();

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // A missing session cookie is only logged; the call still goes ahead.
    if (!request.isRequestedSessionIdFromCookie()) {
      logger.error(Logger.EVENT_FAILURE, "\"/call\" was invoked without JSESSIONID cookie");
    }

    byte[] xmlData;
    InputStream sis = request.getInputStream();

    // The raw bytes are kept so that the parser, not the request charset, decides the encoding
    // from the document itself.
    try (BufferedInputStream bis = new BufferedInputStream(sis)) {
      xmlData = IOUtils.toByteArray(bis);
    }

    ResultMessage resultMessage = new ResultMessage(IRMessage.OK);
    String callResult = "";
    String xmlResponse = "";
    // Starts empty so a response can still be built when parsing fails before the method name is
    // read.
    String methodName = "";

    try {
      DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource(new ByteArrayInputStream(xmlData));
      Document doc = builder.parse(is);

      // With no callRequest element this is null, and the NullPointerException from getNodeValue
      // is reported by the outer catch as INVALID_OR_MISSING_XML.
      Element reqElement = (Element) doc.getElementsByTagName("callRequest").item(0);
      String datafile = getNodeValue(reqElement, "datafile");

      String libraryName = getNodeValue(reqElement, "dll");
      methodName = getNodeValue(reqElement, "method");
      String dllRequest = nodeToString(reqElement, "constructor");

      // Only a ResourceException becomes UNABLE_TO_EXECUTE_FUNCTION; any other exception from
      // callFunction reaches the outer catch and is reported as invalid XML.
      try {
        callResult = callFunction(datafile, libraryName, methodName, dllRequest);
      } catch (ResourceException re) {
        resultMessage.setIRMessage(IRMessage.UNABLE_TO_EXECUTE_FUNCTION, re.getMessage());
        logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), re);
      }
    } catch (Exception ex) {
      resultMessage.setIRMessage(IRMessage.INVALID_OR_MISSING_XML, ex.getMessage());
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }

    // Runs on every path, so the client always gets a callResponse, even after an error.
    xmlResponse = constructResponseMessage(resultMessage, methodName, callResult);

    response.setContentType("text/xml; charset=UTF-8");
    try (PrintWriter out = response.getWriter()) {
      out.write(xmlResponse);
    }
  }

  private String callFunction(String fileName, String libraryName, String methodName, String xmlReq) throws ResourceException {
    String callResult = "";

    ServletContext sc = getServletContext();
    @SuppressWarnings("unchecked")
    RetentionMap<String, Datafile> datafiles =
    (RetentionMap<String, Datafile>) sc.getAttribute(ConnectorConstants.DATAFILES);
    Datafile dataFile = datafiles.get(fileName);
    ConnectionImpl connection = dataFile.getConnection();

    // The request is sent as UTF-8 and the reply below is decoded as UTF-8.
    byte[] requestBytes = xmlReq.getBytes(StandardCharsets.UTF_8);

    // get bytes from underlying connection
    byte[] results = connection.executeBaanDll(requestBytes, new Vector<String>());
    String resultString = new String(results, StandardCharsets.UTF_8);

    // Remove XML declaration.
    callResult = resultString.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();

    if (logger.isInfoEnabled()) {
      logger.info(Logger.EVENT_SUCCESS,
          String.format("Back-end call for library %s and method %s succeeds.", libraryName, methodName));
    }
    return callResult;
  }

  /**
   * Only the message text is escaped; callResult is inserted as-is, as markup, and only when the
   * status is OK. A failure gives just status and message, for example
   * "<callResponse><status>code</status><message>text</message></callResponse>".
   */
  private String constructResponseMessage(ResultMessage resultMessage, String methodName,
      String callResult) {

    //@formatter:off
    String response = "<callResponse>"
      + "<status>" + resultMessage.getCode() + "</status>"
      + "<message>" + encoder.encodeForXML(resultMessage.getUserDescription()) + "</message>";

    if (resultMessage.getCode() == IRMessage.OK.messageCode()) {
      response += "<dllResponse>" + callResult + "</dllResponse>";
    }
    response += "</callResponse>";
    //@formatter:on

    return response;
  }
}
