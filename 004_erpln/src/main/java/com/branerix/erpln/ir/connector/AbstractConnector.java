/*
 * Shared servlet base that reads request bodies, hands out and closes back-end connections, keeps
 * archive paths inside a folder, and turns DOM nodes into strings; the CallFunction and
 * ExportServlet servlets build on it. The connection methods need the servlet context to already
 * hold a connection table under "bshellConnections" and a Timer under "scheduledTasks". They pass
 * both, with the caller's URI and ticket, to a new ConnectionCacheHelper that serves or closes the
 * cached connection. getNodeValue and nodeToString read the first element with a given tag name
 * below a request element.
 */
package com.branerix.erpln.ir.connector;

import com.branerix.erpln.ir.connector.connection.ConnectionCacheHelper;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Timer;
import java.util.regex.PatternSyntaxException;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AbstractConnector extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static Logger logger = ESAPI.getLogger(AbstractConnector.class);

  /**
   * Reads the body one byte at a time through a buffer until end of stream, so the whole body is
   * held in memory before it is decoded.
   */
  public String getXmlContent(HttpServletRequest request) throws IOException {
    ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
    InputStream sis = request.getInputStream();

    BufferedInputStream bis = new BufferedInputStream(sis);
    int b;
    while ((b = bis.read()) != -1) {
      xmlData.write(b);
    }
    // Decodes with the charset the request declares, and with UTF-8 when it declares none.
    String charset = request.getCharacterEncoding();
    return xmlData.toString(charset != null ? charset : "UTF-8");
  }

  /**
   * Fails with CANNOT_OPEN_CONNECTION if either context attribute is missing, before any helper is
   * built; errors from the helper are logged and rethrown as IRException.
   */
  public ConnectionImpl getBackendConnection(String jcaUri, String jcaTicket) throws IRException {
    ServletContext sc = getServletContext();
    @SuppressWarnings("unchecked")
    Hashtable<String,ConnectionImpl> bshellConnections =
        (Hashtable<String,ConnectionImpl>) sc.getAttribute("bshellConnections");

    if (bshellConnections == null) {
      logger.error(Logger.EVENT_FAILURE, "BShell connections not found in servletContext");
      throw new IRException(IRMessage.CANNOT_OPEN_CONNECTION);
    }
    Timer timer = (Timer) sc.getAttribute("scheduledTasks");
    if (timer == null) {
      logger.error(Logger.EVENT_FAILURE, "timer not found in servletContext");
      throw new IRException(IRMessage.CANNOT_OPEN_CONNECTION);
    }

    // A new helper is built on every call, but it works on the shared table and timer, so any
    // caching happens in those objects.
    ConnectionCacheHelper connectionCacheHelper =
        new ConnectionCacheHelper(bshellConnections, timer, jcaUri, jcaTicket);

    ConnectionImpl bshellConnection = null;
    try {
      bshellConnection = connectionCacheHelper.getConnection();
    } catch (PatternSyntaxException e) {
      logger.error(Logger.EVENT_FAILURE, IRMessage.MALFORMED_URI.getLogMessage(), e);
      throw new IRException(IRMessage.MALFORMED_URI);
    } catch (ResourceException re) {
      logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_OPEN_CONNECTION.getLogMessage(), re);
      throw new IRException(IRMessage.CANNOT_OPEN_CONNECTION);
    }

    return bshellConnection;
  }

  /**
   * The file of an archive (its name plus extension) in folder.
   *
   * @throws IOException when the archive name resolves outside of the folder
   */
  protected java.io.File archiveInFolder(String folder, String archiveName, String extension) throws IOException {
    java.io.File archive = new java.io.File(folder, archiveName + extension);
    // Canonical paths resolve ".." and symbolic links before the prefix test: folder "/data" with
    // name "../etc/x" and ".zip" gives "/etc/x.zip", which is rejected. Path.startsWith compares
    // whole name elements, so "/database/x.zip" does not count as inside "/data".
    if (!archive.getCanonicalFile().toPath().startsWith(new java.io.File(folder).getCanonicalFile().toPath())) {
      throw new IOException("Archive name '" + archiveName + "' resolves outside of folder '" + folder + "'");
    }
    return archive;
  }

  /**
   * Never throws: a missing context attribute is only logged, and the close is attempted only when
   * both attributes exist and the helper reports a connection present.
   */
  public void closeBackendConnection(String jcaUri, String jcaTicket) {
    ServletContext sc = getServletContext();
    @SuppressWarnings("unchecked")
    Hashtable<String,ConnectionImpl> bshellConnections =
        (Hashtable<String,ConnectionImpl>) sc.getAttribute("bshellConnections");
    if (bshellConnections == null) {
      logger.error(Logger.EVENT_FAILURE, "BShell connections not found in servletContext");
    }
    Timer timer = (Timer) sc.getAttribute("scheduledTasks");
    if (timer == null) {
      logger.error(Logger.EVENT_FAILURE, "timer not found in servletContext");
    }
    if (timer != null && bshellConnections != null) {
      ConnectionCacheHelper connectionCacheHelper =
          new ConnectionCacheHelper(bshellConnections, timer, jcaUri, jcaTicket);
      if (connectionCacheHelper.isPresent()) {
        connectionCacheHelper.closeConnection();
      }
    }
  }

  // Returns "" when tag is not found or when the tag does not contain data.
  public String getNodeValue(Element element, String tagName) {
    String nodeValue = "";
    // Takes the first match in document order at any depth below element; getTextContent joins the
    // text of every descendant, so nested markup comes back as plain text.
    Node namedItem = element.getElementsByTagName(tagName).item(0);
    if (null != namedItem) {
      nodeValue = namedItem.getTextContent();
    }
    return nodeValue;
  }

  // Returns the XML string for the given tag.
  public String nodeToString(Element element, String tagName) throws IRException {
    Node node = element.getElementsByTagName(tagName).item(0);
    try {
      return domNodeToString(node);
    } catch (TransformerException te) {
      logger.error(Logger.EVENT_FAILURE,
          IRMessage.UNABLE_TO_PARSE_DLL_REQUEST.getLogMessage(te.getMessage()), te);
      throw new IRException(IRMessage.UNABLE_TO_PARSE_DLL_REQUEST, te.getMessage());
    }
  }

  /**
   * Serializes with an identity transformer from the secure factory.
   */
  public String domNodeToString(Node node) throws TransformerException {
    StringWriter sw = new StringWriter();
    Transformer t =
        XMLUtil.getSecureTransformerFactory().newTransformer();
    // Leaving out the XML declaration lets the result be used as a fragment inside a larger
    // message.
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(node), new StreamResult(sw));
    return sw.toString();
  }
}
