/*
 * Parses a report's XML data file with SAX and lets InforIRHandler write its output into the
 * datafile's target folder. On success it puts the datafile into the shared cache and switches it
 * to the US locale. One constructor opens the input from the datafile's originating file name; the
 * other takes a stream from the caller. transform() closes that stream in every case, so each
 * instance can be transformed once.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.xml.sax.SAXException;

/**
 * Represents a report that holds its data.
 * 
 */
public class RegularReport extends AbstractReport
{
  // =========================================================================
  // Members
  // =========================================================================

  private static SAXParserFactory parserFactory;

  static
  {
    // The factory is built once for the class and shared; transform asks it for a new parser on
    // each call.
    parserFactory = XmlUtil.createSAXParserFactory();
  }

  private static Logger logger = ESAPI.getLogger(RegularReport.class);

  // =========================================================================
  // Instance Fields
  // =========================================================================
  private final InputStream     inputStream;

  // =========================================================================
  // Constructors
  // =========================================================================

  /**
   * Creates a new instance of a RegularReport
   * 
   * @throws IRException
   * 
   */
  public RegularReport(final Datafile dataFile, final RetentionMap<String, Datafile> dataFileCache,
      String destination) throws IRException
  {
    super(dataFile, dataFileCache, destination);
    // Any IRException from the inherited getInputStream propagates, so no instance is created
    // without an open stream.
    inputStream = getInputStream(this.dataFile.getOriginatingFileName());
  }

  public RegularReport(final InputStream inputStream, final Datafile dataFile,
      final RetentionMap<String, Datafile> dataFileCache, String destination)
  {
    super(dataFile, dataFileCache, destination);
    // The caller's stream is owned from here on, and transform closes it.
    this.inputStream = inputStream;
  }

  // =========================================================================
  // Public and Protected Methods
  // =========================================================================
  @Override
  public ResultMessage transform()
  {
    ResultMessage resultMessage;
    final String origFile = this.dataFile.getOriginatingFileName();
    try
    {
      final SAXParser parser = parserFactory.newSAXParser();
      File f = new File(this.dataFile.getTargetFilePath());
      // Creates the folder and any missing parents; the return value is ignored, so a folder that
      // already exists is fine.
      f.mkdirs();

      // The handler receives the output folder as a file URL.
      final URL outputFolder = f.toURI().toURL();
      final InforIRHandler handler = new InforIRHandler(outputFolder, this.dataFile);
      try
      {
        parser.parse(this.inputStream, handler);
      }
      finally
      {
        // The stream is closed even when parsing fails, before any catch below runs.
        this.inputStream.close();
      }
      resultMessage = new ResultMessage(IRMessage.OK);
      // The datafile is cached under its name only after a full parse, so a failed parse never
      // enters the cache.
      dataFileCache.put(this.dataFile.getName(), this.dataFile);
      if(logger.isInfoEnabled())
      {
        logger.info(Logger.EVENT_UNSPECIFIED, String.format("Regular report datafile '%s' stored in datafile cache", this.dataFile.getOriginatingFileName()));
      }
      // The locale switch comes after caching and after the handler has finished with the
      // datafile.
      this.dataFile.setUSLocale();
      if(logger.isInfoEnabled())
      {
        logger.info(Logger.EVENT_SUCCESS, String.format("File '%s' transferred and transformed in '%s'", origFile, this.destinationLocation));
      }
    }
    catch (SAXException se)
    {
      // Parser errors map to DATA_FILE_NOT_TRANSFERRED with the originating file name.
      resultMessage = new ResultMessage(IRMessage.DATA_FILE_NOT_TRANSFERRED, origFile);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), se);

      // The exception should be caught by the parser
      if (se.getException() != null && se.getException() instanceof IRException)
      {
        final IRException irEx = (IRException) se.getException();
        final ResultMessage detail = new ResultMessage(irEx);
        resultMessage.setDetailedMessage(detail);
      }
    }
    catch (Exception e)
    {
      // Any other failure, including an IO error from closing the stream, gets the same message
      // without a detail.
      resultMessage = new ResultMessage(IRMessage.DATA_FILE_NOT_TRANSFERRED, origFile);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
    }
    return resultMessage;
  }
}
