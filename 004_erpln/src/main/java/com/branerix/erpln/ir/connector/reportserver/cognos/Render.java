/*
 * Runs one Cognos report for a cached data file and returns the rendered output as bytes. The
 * constructor checks the format name against RenderFormat. executeReport builds the run options
 * and the datafile parameter, starts the run, and then polls with wait until the reply is
 * complete. It then fetches the output with getOutput when the first reply was not already
 * complete. Each call takes its report service from getReportService, which copies the biBusHeader
 * from the last response into the request. A new conversation drops the tracking data; follow-up
 * calls keep it.
 */
package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.cognos.developer.schemas.bibus._3.RunOptionBoolean;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.encoding.Base64;
import org.apache.axis.message.SOAPHeaderElement;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 *
 * This class encapsulates Cognos report rendering functionality.
 *
 */
public class Render {

    /**
     * RUN_OPTIONS is the size of the option array, and the four constants below are the slots
     * filled in executeReport.
     */
    private static final int RUN_OPTIONS = 4;
    private static final int RUN_OPTION_SAVE_OUTPUT = 0;
    private static final int RUN_OPTION_RENDER_FORMAT = 1;
    private static final int RUN_OPTION_PROMPT_INDEX = 2;
    private static final int RUN_OPTION_OUTPUT_LOCALE = 3;

    /**
     * Name of the single report parameter; its value is the data file name.
     */
    private static final String DATAFILE_PROPERTY = "datafile";

    private static Logger logger = ESAPI.getLogger(Render.class);

    private final Datafile dataFile;
    private final String reportName;
    private RenderFormat renderFormat;
    private final CognosReportServer reportServer;

    /** Creates a new Render object. */
    public Render(CognosReportServer reportServer, Datafile dataFile, String reportName, String format) throws IRException {
        this.reportServer = reportServer;
        this.dataFile = dataFile;
        this.reportName = reportName;
        setRenderFormat(format);
    }

    /**
     * Returns the first output page decoded as bytes, or null when no output detail comes back. If
     * the service offers no wait during polling, no output is ready at the end, or a remote call
     * fails, it throws IRException.
     */
    public byte[] executeReport() throws IRException {
        String data = null;

        Option[] runOptions = new Option[RUN_OPTIONS];
        RunOptionBoolean rob = new RunOptionBoolean();
        RunOptionStringArray rosa = new RunOptionStringArray();
        RunOptionBoolean rop = new RunOptionBoolean();
        RunOptionLanguageArray rola = new RunOptionLanguageArray();

        rola.setName(RunOptionEnum.outputLocale);
        // The output locale comes from the data file's cached LanguageISO property.
        rola.setValue(new String[]{this.dataFile.getPropertyCache().getProperties().properties.get("LanguageISO")});

        rob.setName(RunOptionEnum.saveOutput);
        // The output is not saved and prompting is off, so the run returns its result without
        // waiting for input.
        rob.setValue(false);
        rosa.setName(RunOptionEnum.outputFormat);
        rosa.setValue(new String[] {renderFormat.name()});
        rop.setName(RunOptionEnum.prompt);
        rop.setValue(false);
        runOptions[RUN_OPTION_SAVE_OUTPUT] = rob;
        runOptions[RUN_OPTION_RENDER_FORMAT] = rosa;
        runOptions[RUN_OPTION_PROMPT_INDEX] = rop;
        runOptions[RUN_OPTION_OUTPUT_LOCALE] = rola;
        ParameterValue[] params = new ParameterValue[1];
        params[0] = new ParameterValue();
        params[0].setName(DATAFILE_PROPERTY);
        // An inclusive simple value whose use is the data file name, so the report is told which
        // data file to read.
        SimpleParmValueItem item = new SimpleParmValueItem();
        item.setUse(this.dataFile.getName());
        item.setInclusive(true);

        ParmValueItem[] pvi = new ParmValueItem[1];
        pvi[0] = item;
        params[0].setValue(pvi);

        try {

            SearchPathSingleObject repPath = new SearchPathSingleObject();
            repPath.set_value(reportName);

            // true starts a new conversation by clearing the tracking data taken from the last
            // response header.
            AsynchReply rsr = getReportService(true).run(repPath, params, runOptions);
            if (!rsr.getStatus().equals(AsynchReplyStatusEnum.complete)) { // The request did not return directly, so wait until it is available.
                while (!rsr.getStatus().equals(AsynchReplyStatusEnum.complete)) {
                    // Each wait reuses the primary request and keeps the tracking data, so the
                    // server continues the same run; the loop ends only on complete.
                    if (hasSecondaryRequest(rsr, "wait")) {
                        rsr = getReportService(false).wait(rsr.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
                    } else {
                        logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_RENDER_REPORT.getLogMessage(reportName));
                        throw new IRException(IRMessage.CANNOT_RENDER_REPORT, reportName);
                    }
                }
                // getOutput is called only when a detail reports responseReady and the reply
                // offers getOutput.
                if (outputIsReady(rsr)) {
                    rsr = getReportService(false).getOutput(rsr.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
                } else {
                    logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_RENDER_REPORT.getLogMessage(reportName));
                    throw new IRException(IRMessage.CANNOT_RENDER_REPORT, reportName);
                }
            }
            data = getOutputPage(rsr);
        } catch (RemoteException e) {
            logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_RENDER_REPORT.getLogMessage(reportName));
            throw new IRException(IRMessage.CANNOT_RENDER_REPORT, reportName);
        }

        // Formats marked Base64 in RenderFormat are decoded; other formats are turned into bytes
        // with the platform default charset.
        return data != null ? renderFormat.isBase64Encoded()? Base64.decode(data) : data.getBytes() : null;
    }

    private String getOutputPage(AsynchReply response) {
        AsynchDetailReportOutput reportOutput = null;

        // Takes the first AsynchDetailReportOutput among the details and returns its first page as
        // a string.
        for (int i = 0; i < response.getDetails().length; i++) {
            if (response.getDetails()[i] instanceof AsynchDetailReportOutput) {
                reportOutput = (AsynchDetailReportOutput) response.getDetails()[i];
                break;
            }
        }

        return reportOutput != null ? reportOutput.getOutputPages()[0].toString() : null;
    }

    private boolean outputIsReady(AsynchReply response) {
        boolean isReady = false;

        // The loop does not stop early; any qualifying detail sets the flag.
        for (int i = 0; i < response.getDetails().length; i++) {
            if (response.getDetails()[i] instanceof AsynchDetailReportStatus
                && (((AsynchDetailReportStatus)response.getDetails()[i]).getStatus() == AsynchDetailReportStatusEnum.responseReady)
                && hasSecondaryRequest(response, "getOutput")) {
                    isReady = true;
            }
        }

        return isReady;
    }

    private static boolean hasSecondaryRequest(AsynchReply response, String secondaryRequest) {
        boolean hasSecRequest = false;
        AsynchSecondaryRequest[] secondaryRequests = response.getSecondaryRequests();

        // The name must match exactly, case included, for example "wait" or "getOutput".
        for (int i = 0; i < secondaryRequests.length; i++) {
            if (secondaryRequests[i].getName().compareTo(secondaryRequest) == 0) {
                hasSecRequest = true;
            }
        }

        return hasSecRequest;
    }

    private ReportService_PortType getReportService(boolean isNewConversation) throws IRException {
        // The port comes from the report server on each call, so old headers are cleared before
        // the current biBusHeader is set.
        ReportService_PortType reportService = reportServer.getReportService();
        BiBusHeader bibus = getHeaderObject(((Stub) reportService).getResponseHeader("http://developer.cognos.com/schemas/bibus/3/", "biBusHeader"), isNewConversation);

        // If the report service has no biBusHeader, take the header of the content management service instead.

        if (bibus == null) {
            // Used when the report service has no response header yet, for example before its
            // first call; that header is always treated as a new conversation.
            bibus = getHeaderObject(((Stub) reportServer.getContentManagementService()).getResponseHeader("http://developer.cognos.com/schemas/bibus/3/", "biBusHeader"), true);
        }
        ((Stub) reportService).clearHeaders();
        ((Stub) reportService).setHeader("http://developer.cognos.com/schemas/bibus/3/", "biBusHeader", bibus);
        return reportService;
    }

    /**
     * Returns null for a missing header. A failed conversion is logged and rethrown as IRException
     * for this report.
     */
    private BiBusHeader getHeaderObject(SOAPHeaderElement sourceHeader, boolean isNewConversation) throws IRException {
        BiBusHeader bibus = null;

        if (sourceHeader != null) {
            try {
                bibus = (BiBusHeader) sourceHeader.getValueAsType(new QName("http://developer.cognos.com/schemas/bibus/3/", "biBusHeader"));
                if (isNewConversation) {
                    bibus.setTracking(null);
                }
            } catch (Exception e) {
                logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_RENDER_REPORT.getLogMessage(reportName));
                throw new IRException(IRMessage.CANNOT_RENDER_REPORT, reportName);
            }
        }

        return bibus;
    }

    /**
     * The match is exact and case sensitive, so "pdf" is rejected and "PDF" is accepted.
     */
    private void setRenderFormat(String format) throws IRException {
        StringBuilder supportedFormats = new StringBuilder();
        for (RenderFormat rf : RenderFormat.values()) {
            String name = rf.name();
            if (name.equals(format)) {
                this.renderFormat = rf;
                break;
            }
            // Names are collected until a match, so on failure the message lists every format,
            // each quoted and followed by ", ".
            supportedFormats.append("'").append(name).append("', ");
        }

        if (renderFormat == null) {
            logger.error(Logger.EVENT_FAILURE, String.format("Unsupported report rendering format '%s'.", format));
            throw new IRException(IRMessage.UNSUPPORTED_REPORT_RENDERING_FORMAT, format, supportedFormats.toString());
        }
    }

}
