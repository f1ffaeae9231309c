/*
 * Renders a subreport to PDF through a Cognos report server and saves it in the target folder. It
 * then turns each PDF page into an image whose URL becomes a row of a MainReportDataFile. create()
 * must succeed first, because renderToImages() reads the PDF back from the same derived file name.
 * Both methods report problems as ResultMessage values instead of exceptions, and renderToImages
 * adds an error-image row for each failure.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.images.AbstractImageDescriptor;
import com.branerix.erpln.ir.connector.images.PDFPageImage;
import com.branerix.erpln.ir.connector.reportserver.IReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.ir.connector.reportserver.cognos.RenderFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Represents a PDF document.
 * 
 */
public class PDFDocument
{
  // =========================================================================
  // Members
  // =========================================================================
  private static Logger         logger                    = ESAPI.getLogger(RegularReport.class);
  private static final String   DOCUMENT_EXTENTION        = ".pdf";
  /**
   * Prefix for page image names: page 0 is named page_0, page 1 is named page_1, and so on.
   */
  private static final String   FILENAME_SUFFIX           = "page_";

  /**
   * Page images are rendered at twice the PDF's base size, with no rotation.
   */
  private static final float    IMAGE_SCALE               = 2.0f;
  private static final float    IMAGE_ROTATION            = 0.0f;

  static
  {
    // ICEpdf otherwise puts BouncyCastle before the JDK's security providers of the whole JVM,
    // and the TLS logins of the ERP connections (baanlogin_ssl) then fail.
    if (System.getProperty("org.icepdf.core.security.jceProvider") == null)
    {
      // The property is set only when none was given, so a value supplied at JVM start takes
      // precedence.
      System.setProperty("org.icepdf.core.security.jceProvider", "none");
    }
  }

  // =========================================================================
  // Instance Fields & Variables
  // =========================================================================
  private final Datafile        subreportDataFile;
  private final String          reportLocation;
  private final String          destinationFileName;
  /**
   * Folder given to the constructor; both the PDF and the page images are stored there.
   */
  private final String          targetFilePath;

  // =========================================================================
  // Constructors
  // =========================================================================
  public PDFDocument(final Datafile subreportDataFile, final String reportLocation,
      final String destination)
  {
    this.subreportDataFile = subreportDataFile;
    this.reportLocation = reportLocation;
    this.targetFilePath = destination;

    // For destination "out" and datafile name "rep1", the PDF path becomes "out/rep1.pdf".
    this.destinationFileName = targetFilePath + "/" + subreportDataFile.getName() + DOCUMENT_EXTENTION;
  }

  // =========================================================================
  // Public Methods
  // =========================================================================

  /**
   * Create the pdf report and save it to disk.
   * 
   * @return the result message of the creation.
   */
  public ResultMessage create()
  {
    // The result starts as OK, so a run with no errors and a null rendered report still returns OK
    // without writing a file.
    ResultMessage resultMessage = new ResultMessage(IRMessage.OK);
    IReportServer reportServer = null;
    String irCredentials = this.subreportDataFile.getIrCredentials();
    try
    {
      reportServer = new CognosReportServer(subreportDataFile.getIrEndpoint());
      // When logon returns false, nothing is rendered and the method still returns OK.
      if (reportServer.logon(irCredentials))
      {
        // Errors are cleared first so that the list read after rendering holds only errors from
        // this render.
        this.subreportDataFile.clearErrors();
        final byte[] renderedReport = reportServer.renderReport(subreportDataFile, reportLocation, RenderFormat.PDF.name());

        final List<String> errors = this.subreportDataFile.getErrors();
        // If there were errors during execution
        if (!errors.isEmpty())
        {
          // With errors "a" and "b" the message detail becomes "a, b", and the PDF is not written
          // even if bytes came back.
          final String errorMessage = StringUtils.join(errors, ", ");
          resultMessage.setIRMessage(IRMessage.ERROR_DURING_RENDER, errorMessage);
        }
        else
        {
          if (renderedReport != null)
          {
            if (logger.isInfoEnabled())
            {
              logger.info(Logger.EVENT_UNSPECIFIED, IRMessage.WRITING_RENDERED_REPORT.getLogMessage(this.destinationFileName));
            }
            // An existing file is overwritten; the finally below closes the stream even when the
            // write fails, and that failure still reaches the outer catch.
            FileOutputStream osf = new FileOutputStream(new File(this.destinationFileName));
            try
            {
              osf.write(renderedReport);
              osf.flush();
            }
            finally
            {
              osf.close();
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      final String origFileName = subreportDataFile.getName();
      // Any failure from server construction, logon, rendering or file writing is reported with
      // the datafile name, not the PDF path.
      resultMessage.setIRMessage(IRMessage.CANNOT_RENDER_REPORT, origFileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);

    }
    finally
    {
      // Logoff runs whenever a server object exists and the credentials are non-blank, including
      // after a failed logon or render.
      if (reportServer != null && StringUtils.isNotBlank(irCredentials))
      {
        // we're done
        try
        {
          reportServer.logoff();
        }
        catch (IRException e)
        {
          // We can't do anything about that now
        }
      }
    }
    return resultMessage;
  }

  /**
   * Renders the this pdf document to images.
   * 
   * @param mainReportDataFile where the images should be stored
   * @return the result message of the rendering.
   */
  public ResultMessage renderToImages(final MainReportDataFile mainReportDataFile)
  {
    // Stays null when the PDF opens and every page is stored; otherwise it holds the message of
    // the last failure, because later failures replace earlier ones.
    ResultMessage resultMessage = null;
    // get a new document
    final Document document = new Document();
    try
    {
      document.setFile(this.destinationFileName);
    }
    catch (PDFException ex)
    {
      // Each failure to open the file adds one error row but does not return, so the page loop
      // below still runs on the document.
      addErrorImage(mainReportDataFile);
      resultMessage = new ResultMessage(IRMessage.CANNOT_RENDER_PDF, this.destinationFileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }
    catch (PDFSecurityException ex)
    {
      addErrorImage(mainReportDataFile);
      resultMessage = new ResultMessage(IRMessage.NOT_AUTHORIZED_PDF, this.destinationFileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }
    catch (FileNotFoundException ex)
    {
      addErrorImage(mainReportDataFile);
      resultMessage = new ResultMessage(IRMessage.CANNOT_OPEN_PDF, this.destinationFileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }
    catch (IOException ex)
    {
      addErrorImage(mainReportDataFile);
      resultMessage = new ResultMessage(IRMessage.CANNOT_RENDER_PDF, this.destinationFileName);
      logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), ex);
    }

    // save page captures to file.
    for (int pageNumber = 0; pageNumber < document.getNumberOfPages(); pageNumber++)
    {
      // rendering hint and page boundary are passed as raw icepdf values
      final BufferedImage image = (BufferedImage) document.getPageImage(pageNumber, 2,
          2, IMAGE_ROTATION, IMAGE_SCALE);
      try
      {
        // Each page image is tied to the subreport datafile and named by its page index.
        final PDFPageImage pi = new PDFPageImage(subreportDataFile, image, FILENAME_SUFFIX + pageNumber);
        String baseURL = subreportDataFile.getDestinationURL();
        // Cutting the last 5 characters removes "image" but keeps the slash, so "a/b/image"
        // becomes "a/b/".
        if (baseURL.endsWith("/image"))
        {
          baseURL = baseURL.substring(0, baseURL.length() - 5);
        }
        else
        {
          // A URL without the suffix is only logged, then used unchanged as the base for the image
          // URL.
          logger.fatal(Logger.EVENT_FAILURE,
              String.format("Destination URL '%s' does not end in '/image'", baseURL));
        }
        // The image is written into the same folder as the PDF, and the returned URL becomes this
        // page's row.
        String imageURL = pi.storeImage(this.targetFilePath, baseURL);
        mainReportDataFile.addRow(imageURL);
      }
      catch (Exception e)
      {
        // A failing page gets an error row in its place, so the main report keeps one row per
        // page, and the loop continues with the next page.
        addErrorImage(mainReportDataFile);
        resultMessage = new ResultMessage(IRMessage.CANNOT_RENDER_PDF, this.destinationFileName);
        logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
      }
    }
    // clean up resources
    document.dispose();
    return resultMessage;
  }

  /**
   * Adds an error image to the main report.
   * 
   * @param mainReportDataFile the main report to add the error image to.
   */
  public void addErrorImage(final MainReportDataFile mainReportDataFile)
  {
    // The error image URL is derived from the subreport's destination URL as stored, without the
    // suffix trimming used for page images.
    mainReportDataFile.addRow(AbstractImageDescriptor.getErrorImageURL(subreportDataFile.getDestinationURL()));
  }

}
