/*
 * Builds an in-memory XML dataset and writes it to a file. Its metadata declares one string column
 * for image URLs, and its data section gets one row per added URL. create() must run first,
 * because it builds the document and stores the data element in the fields that addRow() appends
 * to and that flush() writes out. create() and flush() report a failure as a ResultMessage
 * carrying the file name and log the exception rather than throwing it; addRow() has no such
 * guard.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.soap.XMLUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MainReportDataFile
{
  // =========================================================================
  // Members
  // =========================================================================
  private static Logger                 logger                  = ESAPI.getLogger(MainReportDataFile.class);
  /**
   * Only the root dataset element gets this namespace; the child elements are created without a
   * namespace through createElement.
   */
  private static final String           NAMESPACE_URI           = "http://developer.cognos.com/schemas/xmldata/1/";

  private static final String           METADATA_ELEMENT        = "metadata";
  private static final String           ITEM_ELEMENT            = "item";
  private static final String           DATASET_ELEMENT         = "dataset";
  private static final String           DATA_ELEMENT            = "data";
  private static final String           ROW_ELEMENT             = "row";
  private static final String           VALUE_ELEMENT           = "value";

  private static final String           ATTR_NAME               = "name";
  private static final String           ATTR_TYPE               = "type";

  /**
   * Name of the single metadata item, so every row written by addRow carries exactly one value for
   * it.
   */
  private static final String           ATTR_IMAGE_NAME         = "imageUrl";
  private static final String           ATTR_IMAGE_TYPE         = "xs:string";

  // =========================================================================
  // Instance Fields
  // =========================================================================
  private Document                      mainReportDocument;
  /**
   * Element that addRow appends rows to; it stays null until create() succeeds, so calling addRow
   * before that throws a NullPointerException.
   */
  private Element                       dataElement;
  /**
   * Target path for flush(), also quoted in the failure messages of both create and flush.
   */
  private final String                  fileName;

  // =========================================================================
  // Constructors
  // =========================================================================
  public MainReportDataFile(String fileName)
  {
    this.fileName = fileName;
  }

  // =========================================================================
  // Public Methods
  // =========================================================================
  /**
   * Creates the main report from the variables.
   * 
   * @return the result message of the action.
   */
  public ResultMessage create()
  {
    ResultMessage resultMessage = null;
    try
    {
      final DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      DOMImplementation impl = builder.getDOMImplementation();
      // A document with no root is created so that the namespaced dataset element can be appended
      // as the root next.
      mainReportDocument = impl.createDocument(null, null, null);

      final Element elDataset = mainReportDocument.createElementNS(NAMESPACE_URI, DATASET_ELEMENT);
      mainReportDocument.appendChild(elDataset);

      // First metadata
      Element metaDataElement = mainReportDocument.createElement(METADATA_ELEMENT);
      elDataset.appendChild(metaDataElement);

      // The metadata holds one item, named imageUrl and typed xs:string, which matches the single
      // value that each row receives.
      Element itemElement = mainReportDocument.createElement(ITEM_ELEMENT);
      itemElement.setAttribute(ATTR_NAME, ATTR_IMAGE_NAME);
      itemElement.setAttribute(ATTR_TYPE, ATTR_IMAGE_TYPE);
      metaDataElement.appendChild(itemElement);

      // Then data
      dataElement = mainReportDocument.createElement(DATA_ELEMENT);

      // The data element is appended empty; rows arrive later through addRow.
      elDataset.appendChild(dataElement);

      resultMessage = new ResultMessage(IRMessage.OK);

    }
    catch (Exception ex)
    {
      // Any failure, from factory setup to element creation, yields CANNOT_CREATE_DOC with the
      // file name; fields already set before the failure keep their values.
      resultMessage = new ResultMessage(IRMessage.CANNOT_CREATE_DOC, fileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }
    return resultMessage;
  }

  /**
   * Flushes the main report document to disk.
   * 
   * @return the result message of the action.
   */
  public ResultMessage flush()
  {
    ResultMessage resultMessage = null;

    try
    {
      final TransformerFactory transformerFactory = XMLUtil.getSecureTransformerFactory();
      // A transformer made without a stylesheet copies the DOM unchanged, so the file holds
      // exactly the document that was built.
      final Transformer transformer = transformerFactory.newTransformer();
      final DOMSource source = new DOMSource(mainReportDocument);

      // The file at fileName is created or overwritten; a failure such as a missing folder lands
      // in the catch below with the same CANNOT_CREATE_DOC code as create.
      final StreamResult result = new StreamResult(new File(fileName));
      transformer.transform(source, result);
      resultMessage = new ResultMessage(IRMessage.OK);
    }
    catch (Exception ex)
    {
      resultMessage = new ResultMessage(IRMessage.CANNOT_CREATE_DOC, fileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }
    return resultMessage;
  }

  /**
   * Adds the given image URL to the main report.
   * 
   * @param imageUrl the given image URL.
   */
  public void addRow(final String imageUrl)
  {

    // Each call adds one row element with one value child; adding the same URL twice gives two
    // rows.
    final Element rowElement = mainReportDocument.createElement(ROW_ELEMENT);
    dataElement.appendChild(rowElement);

    final Element valueElement = mainReportDocument.createElement(VALUE_ELEMENT);
    // The URL is stored as text content, so characters such as & are escaped when flush writes the
    // file.
    valueElement.setTextContent(imageUrl);
    rowElement.appendChild(valueElement);

  }
}
