package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.transform.model.Column;
import com.branerix.erpln.ir.connector.transform.model.Row;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Streams a Cognos XML dataset to an output stream as StAX events: a root dataset with a metadata
 * section of column items and a data section of rows. Callers drive it in order: createDataset,
 * startMetadata, addColumn per column, endMetadata, startData, addRow per row, endData,
 * closeDataset; the writer does not check this order. All events pass through the eventWriter
 * field that createDataset sets, and indentation is written as tab and newline events.
 */
public class StaxCognosXMLWriter implements ICognosXMLWriter
{

  // ====================================================================================================
  // Constants
  // ====================================================================================================
  private static final String CANNOT_WRITE_DATA          = "Cannot write data to STAX Cognos XML writer.";
  private static final String CANNOT_CLOSE               = "Cannot close Cognos XML report.";
  private static final String CANNOT_WRITE_METADATA      = "Cannot write metadata to STAX Cognos XML writer.";

  /**
   * Tab depth for item and value elements, one level deeper than row at depth 2.
   */
  private static final int NR_TABS = 3;

  /**
   * The factories are static and shared by all instances.
   */
  private static final XMLEventFactory EVENTFACTORY = XMLEventFactory.newInstance();
  private static final XMLOutputFactory OUTPUTFACTORY = XMLOutputFactory.newInstance();
  /**
   * The newline and tab events are used only for indentation.
   */
  private static final XMLEvent      END               = EVENTFACTORY.createIgnorableSpace("\n");

  private static final XMLEvent      TAB               = EVENTFACTORY.createIgnorableSpace("\t");

  private static final String        NAMESPACE_ATTR    = "xmlns";

  private static final String        COGNOS_NAMESPACE_NAME = "http://developer.cognos.com/schemas/xmldata/1/";

  private static final XMLEvent SCHEMA_NAMESPACE         = EVENTFACTORY.createNamespace("xs",
                                                             "http://www.w3.org/2001/XMLSchema-instance");

  /**
   * Passed as the namespace list for the dataset root, so the xs prefix is declared there.
   */
  private static final List<XMLEvent> NAMESPACES            = Arrays
                                                                .asList(new XMLEvent[] { SCHEMA_NAMESPACE });
  private static final String        ENCODING          = "utf-8";
  private static final String        DATASET_TAG         = "dataset";
  private static final String        METADATA_TAG        = "metadata";
  private static final String        ITEM_TAG       = "item";

  private static final String        ITEM_NAME_ATTR         = "name";
  private static final String        ITEM_TYPE_ATTR         = "type";
  private static final String        ITEM_LENGTH_ATTR       = "length";
  private static final String        ITEM_PRECISION_ATTR    = "precision";
  private static final String        ITEM_SCALE_ATTR        = "scale";

  private static final String        DATA_TAG            = "data";
  private static final String        ROW_TAG             = "row";
  private static final String        VALUE_TAG           = "value";

  // =========================================================================
  // Members
  // =========================================================================
  private static Logger              logger                   = ESAPI.getLogger(StaxCognosXMLWriter.class);
  private XMLEventWriter             eventWriter;
  private OutputStream               currentStream;
  /**
   * Used in error messages and returned by getOutputFolder.
   */
  private final URL outputFolder;

  // =========================================================================
  // Constructors
  // =========================================================================
  public StaxCognosXMLWriter(URL outputFolder)
  {
    this.outputFolder = outputFolder;
  }

  // =========================================================================
  // Public Methods
  // =========================================================================


  @Override
  public void createDataset(OutputStream outputStream) throws IRException
  {
    // Kept so that getCurrentReportStream can return it.
    currentStream = outputStream;
    try
    {
      // createStartDocument without arguments declares UTF-8, which matches the encoding chosen
      // here.
      eventWriter = OUTPUTFACTORY.createXMLEventWriter(currentStream, ENCODING);
      initializeDocument();
    }
    catch (XMLStreamException e)
    {
      // The writer is closed before throwing, so a dataset that failed here cannot be continued.
      closeResources();
      logger.error(Logger.EVENT_FAILURE, "Cannot create STAX Cognos XML writer.", e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  private void initializeDocument() throws XMLStreamException
  {
    StartDocument startDocument = EVENTFACTORY.createStartDocument();
    eventWriter.add(startDocument);
    // The default namespace is set on the writer and also written as an explicit xmlns attribute
    // on the root below, so the dataset tag carries it in the output.
    eventWriter.setDefaultNamespace(COGNOS_NAMESPACE_NAME);
    eventWriter.add(END);
    List<XMLEvent> attributes = new ArrayList<XMLEvent>();
    attributes.add(EVENTFACTORY.createAttribute(NAMESPACE_ATTR, COGNOS_NAMESPACE_NAME));
    // The root is written at depth 0 followed by a newline and stays open until closeDataset.
    createStartTag(DATASET_TAG, attributes, NAMESPACES, 0, true);
  }

  @Override
  public void startMetadata() throws IRException
  {
    try
    {
      createStartTag(METADATA_TAG, null, null, 1, true);
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, CANNOT_WRITE_METADATA, e);

      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  @Override
  public void addColumn(Column column) throws IRException
  {
    try
    {
      List<XMLEvent> attributes = new ArrayList<XMLEvent>();
      attributes.add(EVENTFACTORY.createAttribute(ITEM_NAME_ATTR, column.getName()));
      // Length, precision and scale are added only when non-null, so a column with only name and
      // type yields an item with just those two attributes.
      attributes.add(EVENTFACTORY.createAttribute(ITEM_TYPE_ATTR, column.getType().typeName()));
      if (column.getLength() != null)
        attributes.add(EVENTFACTORY.createAttribute(ITEM_LENGTH_ATTR, column.getLength().toString()));
      if (column.getPrecision() != null)
        attributes.add(EVENTFACTORY.createAttribute(ITEM_PRECISION_ATTR, column.getPrecision().toString()));
      if (column.getScale() != null)
        attributes.add(EVENTFACTORY.createAttribute(ITEM_SCALE_ATTR, column.getScale().toString()));

      // Write item
      createSingleLineElement(ITEM_TAG, attributes, null, NR_TABS, "");
      // Flushing after each column and each row pushes them to the stream as they arrive.
      eventWriter.flush();
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, "Cannot write column to STAX Cognos XML writer.", e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  @Override
  public void endMetadata() throws IRException
  {
    try
    {
      createEndTag(METADATA_TAG, 1, true);

    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, CANNOT_WRITE_METADATA, e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  @Override
  public void startData() throws IRException
  {
    try
    {
      createStartTag(DATA_TAG, null, null, 1, true);
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, CANNOT_WRITE_DATA, e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }
  
  @Override
  public void addRow(Row row) throws IRException
  {
    try
    {
      createStartTag(ROW_TAG, null, null, 2, true);

      // Each value becomes its own value element in list order; an empty list yields a row with no
      // values.
      for (String value : row.getValues())
      {
        // A null value writes an empty value element with no text.
        createSingleLineElement(VALUE_TAG, null, null, NR_TABS, value);
      }
      createEndTag(ROW_TAG, 2, true);
      eventWriter.flush();
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, "Cannot write row to STAX Cognos XML writer.", e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }

  }

  @Override
  public void endData() throws IRException
  {
    try
    {
      createEndTag(DATA_TAG, 1, true);
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, CANNOT_WRITE_DATA, e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  @Override
  public void closeDataset() throws IRException
  {
    try
    {
      // closeResources runs here only on success; on failure the writer is left open.
      createEndTag(DATASET_TAG, 0, true);
      EndDocument endDocument = EVENTFACTORY.createEndDocument();
      eventWriter.add(endDocument);
      eventWriter.flush();
      closeResources();
    }
    catch (XMLStreamException e)
    {
      logger.error(Logger.EVENT_FAILURE, CANNOT_CLOSE, e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  // =========================================================================
  // Helper Methods
  // =========================================================================

  private void createSingleLineElement(String name, List<XMLEvent> attributes, List<XMLEvent> namespaces,
      long nrTab, String value) throws XMLStreamException
  {
    // Writes the start tag without a newline, then the text, then the end tag with no tabs and a
    // newline, giving three tabs, <value>x</value> and a line break.
    createStartTag(name, attributes, namespaces, nrTab, false);
    if (value != null)
    {
      Characters characters = EVENTFACTORY.createCharacters(value);
      eventWriter.add(characters);

    }
    createEndTag(name, 0, true);
  }

  private void createStartTag(String name, List<XMLEvent> attributes, List<XMLEvent> namespaces, long nrTab,
      boolean addReturn) throws XMLStreamException
  {
    // Elements get an empty prefix and namespace URI; null lists become null iterators, meaning no
    // attributes or namespaces.
    StartElement sElement = EVENTFACTORY.createStartElement("", "", name,
        attributes == null ? null : attributes.iterator(), namespaces == null ? null : namespaces.iterator());
    for (int i = 0; i < nrTab; i++)
    {
      eventWriter.add(TAB);
    }
    eventWriter.add(sElement);
    if (addReturn)
    {
      eventWriter.add(END);
    }
  }

  private void createEndTag(String name, long nrTab, boolean addReturn) throws XMLStreamException
  {
    EndElement sElement = EVENTFACTORY.createEndElement("", "", name);
    for (int i = 0; i < nrTab; i++)
    {
      eventWriter.add(TAB);
    }
    eventWriter.add(sElement);
    if (addReturn)
    {
      eventWriter.add(END);
    }
  }

  /**
   * Returns the stream given to createDataset, or null before that call.
   */
  public OutputStream getCurrentReportStream()
  {
    return currentStream;
  }

  /**
   * Pushes buffered events to the stream without ending the document; an error closes the writer
   * as in the other methods.
   */
  public void flush() throws IRException
  {
    try
    {
      eventWriter.flush();
    }
    catch (XMLStreamException e)
    {
      closeResources();
      logger.error(Logger.EVENT_FAILURE, "Error while trying to flush outputStream", e);
      throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, getOutputFolder().toString());
    }
  }

  @Override
  public URL getOutputFolder()
  {
    return this.outputFolder;
  }

  private void closeResources()
  {
    // Errors from close are ignored so that the caller sees the IRException for the original
    // failure.
    try {eventWriter.close();} catch (XMLStreamException e) {}
  }
}
