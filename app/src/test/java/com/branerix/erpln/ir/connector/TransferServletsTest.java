/*
 * Drives the transfer, properties, call, image, render, export and import servlets end to end.
 * They run against a backend on a free local port, whose folder holds the data files, and a
 * content manager service at a local endpoint. All posts in a test share one context map, so what
 * a servlet stores there, such as the connection table read back after a transfer, is seen by the
 * servlets posted after it. Tests that query, call or render a data file transfer it first.
 * stopAll cancels the timer and closes the stored connections when they exist, then stops the
 * backend.
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.ir.connector.connection.IsAliveTask;
import com.branerix.erpln.ir.connector.transform.RegularReportTest;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.TokenProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferServletsTest {
    /**
     * Credentials, the report added by addReport, and rendering all go to this one URL, so the
     * render servlet finds the report path that the test created.
     */
    private static final String ENDPOINT = "http://127.0.0.1/transfer-test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ErpStandIn erp;
    private File erpFolder;
    private File data;
    /**
     * Passed as the servlet context to every post in one test; JUnit makes a new test instance per
     * method, so the map starts empty each time.
     */
    private final Map<String, Object> context = new HashMap<>();

    @Before
    public void startTheBackendWithADataFile() throws Exception {
        // The backend answers files from this folder by name, so a dataFileName of "sales.ier"
        // fetches the file written here.
        erpFolder = tmp.newFolder("erp");
        Files.write(new File(erpFolder, "sales.ier").toPath(), RegularReportTest.IER.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which getPort reads back when the requests
        // are built.
        erp = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, erpFolder, Collections.<String, String>emptyMap());
        erp.start();
        data = tmp.newFolder("data");
    }

    @After
    public void stopAll() throws Exception {
        // The timer and the connection table exist only if a servlet or the test put them in the
        // context. The connections are closed before the backend stops, so no socket is left
        // pointing at a stopped server.
        if (context.get("scheduledTasks") != null) {
            ((Timer) context.get("scheduledTasks")).cancel();
            for (Object connection : ((Map<?, ?>) context.get("bshellConnections")).values()) {
                ((ConnectionImpl) connection).close();
            }
        }
        erp.stop();
    }

    private String post(HttpServlet servlet, String name, String body) throws Exception {
        return ServletFakes.post(servlet, context, "/c4ws/" + name, body);
    }

    /**
     * The placeholders, in order, are the backend port, the data file name on the backend, the
     * destination file name and the destination folder; the credentials carry no tenant.
     */
    private static final String TRANSFER = "<transferRequest><jcaURI>socket://127.0.0.1:%d</jcaURI><jcaTicket>ticket"
            + "</jcaTicket><dataFileName>%s</dataFileName><endpoint>" + ENDPOINT + "</endpoint><credentials>"
            + InstallServletsTest.credentials(null) + "</credentials><destinationFileName>%s</destinationFileName>"
            + "<destFolder>%s</destFolder></transferRequest>";

    private String transfer(String destinationFileName, File folder) throws Exception {
        // Always fetches sales.ier. With the destination "sales", the outputs land in the folder
        // as sales-f, sales-p, sales-l and sales-i, as the first test checks.
        return post(new TransferFile(), "transfer", String.format(TRANSFER, erp.getPort(), "sales.ier", destinationFileName, folder));
    }

    private static void addReport() throws Exception {
        Report report = new Report();
        report.setDefaultName(new TokenProp());
        report.getDefaultName().setValue("report");
        AddOptions replace = new AddOptions();
        replace.setUpdateAction(UpdateActionEnum.replace);
        new ContentManagerService_ServiceLocator().getcontentManagerService(new URL(ENDPOINT))
                .add(new SearchPathSingleObject("/content"), new BaseClass[] { report }, replace);
    }

    @Test
    public void transfersADataFileAndAnswersItsPropertiesAndCalls() throws Exception {
        // S1 is the id of the session that every ServletFakes request carries.
        assertEquals("<transferResponse><status>1</status><message>Ok.</message><sessionID>S1</sessionID></transferResponse>",
                transfer("sales", data));
        for (String suffix : new String[] { "-f", "-p", "-l" }) {
            assertTrue(suffix, new File(data, "sales" + suffix).isFile());
        }
        String info = new String(Files.readAllBytes(new File(data, "sales-i").toPath()), StandardCharsets.UTF_8);
        assertTrue(info, info.contains("<webserviceURL>http://127.0.0.1:8080/c4ws</webserviceURL><jsessionId>S1</jsessionId>"));

        String properties = post(new GetProperties(), "properties", "<propertiesRequest><datafile>sales</datafile></propertiesRequest>")
                .replace("&#x2f;", "/");
        assertTrue(properties, properties.contains("<property name='LanguageISO'>en-US</property>"));
        assertTrue(properties, properties.contains("<property name='DecimalSeparator'>.</property>"));
        assertTrue(properties, properties.contains("<property name='DatafileName'>" + data + "/sales-f</property>"));

        // Calls add in ottstpdll with a=2 and b=3, both of type i8; the answer must carry 5 typed
        // long.
        String call = post(new CallFunction(), "call", "<callRequest><datafile>sales</datafile><dll>ottstpdll</dll>"
                + "<method>add</method><constructor dll='ottstpdll' function='add' returnType='long'>"
                + "<parameter name='a' scope='in' type='i8'>2</parameter><parameter name='b' scope='in' type='i8'>3</parameter>"
                + "</constructor></callRequest>");
        assertTrue(call, call.startsWith("<callResponse><status>1</status>"));
        assertTrue(call, call.contains("<return type=\"long\">5</return>"));

        // A client that sends the body chunked gives no length.
        properties = postChunked(new GetProperties(), "<propertiesRequest><datafile>sales</datafile></propertiesRequest>");
        assertTrue(properties, properties.contains("<property name='LanguageISO'>en-US</property>"));
        assertTrue(postChunked(new CallFunction(), "<callRequest><datafile>sales</datafile><dll>ottstpdll</dll><method>add</method>"
                + "<constructor dll='ottstpdll' function='add' returnType='long'><parameter name='a' scope='in' type='i8'>2</parameter>"
                + "<parameter name='b' scope='in' type='i8'>3</parameter></constructor></callRequest>").contains("<return type=\"long\">5</return>"));
    }

    /**
     * getContentLength is overridden to -1, as for a request sent without a Content-Length. These
     * posts pass only if the servlet reads the body without relying on a length.
     */
    private String postChunked(HttpServlet servlet, String body) throws Exception {
        return ServletFakes.post(servlet, context, new HttpServletRequestWrapper(ServletFakes.request("/c4ws/x", null, body)) {
            @Override
            public int getContentLength() {
                return -1;
            }
        });
    }

    /** Sub-reports made of the data file of {@link RegularReportTest}, each REPORT with its own PROPERTIES. */
    static String subReports() {
        // Every bare REPORT tag gets code sub1 and GUID g1, and every PROPERTIES block gets a
        // ReportLocation that points at the report from addReport. replaceFirst then reorders one
        // run of PROPERTIES, LABELS and REPORT so that the REPORT tag comes first.
        return RegularReportTest.IER.replace("<REPORT>", "<REPORT CODE='sub1' GUID='g1'>")
                .replace("<PROPERTIES>", "<PROPERTIES><PROPERTY NAME='ReportLocation'>/content/report[@name='report']</PROPERTY>")
                .replaceFirst("(<PROPERTIES>.*</PROPERTIES>)(<LABELS>.*</LABELS>)(<REPORT CODE='sub1' GUID='g1'>)", "$3$1$2");
    }

    @Test
    public void transfersAMainReportWithThePagesOfItsSubReportsAsImages() throws Exception {
        addReport();
        // A name with "ier" in it is a build-time file, which comes uncompressed.
        new File(erpFolder, "ier").mkdir();
        // The main report has one row, whose datafile names subreports.ier; the transfer then also
        // produces sub1-f and sub1.pdf from it.
        Files.write(new File(erpFolder, "ier/sales_main").toPath(),
                "<REPORTS><REPORT><ROWS><ROW><datafile>subreports.ier</datafile></ROW></ROWS></REPORT></REPORTS>"
                        .getBytes(StandardCharsets.UTF_8));
        String subReport = subReports();
        Files.write(new File(erpFolder, "subreports.ier").toPath(), subReport.getBytes(StandardCharsets.UTF_8));

        assertTrue(post(new TransferFile(), "transfer", String.format(TRANSFER, erp.getPort(), "ier/sales_main", "sales", data))
                .contains("<status>1</status>"));
        assertTrue(new File(data, "sub1-f").isFile());
        assertTrue(new File(data, "sub1.pdf").isFile());
        String main = new String(Files.readAllBytes(new File(data, "sales-f").toPath()), StandardCharsets.UTF_8);
        // The greedy lead makes this the text of the last <value> element in the main data file.
        // If there is no match, url is the whole file and the check below fails.
        String url = main.replaceAll("(?s).*<value>([^<]*)</value>.*", "$1");
        assertTrue(main, url.startsWith("http://127.0.0.1:8080/c4ws/image/") && url.endsWith(".png"));
        // Stripping the base URL leaves image/…, a path under the data folder, which is the layout
        // the image servlet serves.
        assertTrue(url, new File(data, url.substring("http://127.0.0.1:8080/c4ws/".length())).isFile());
    }

    @Test
    public void transfersARuntimeMainReportThatComesCompressed() throws Exception {
        addReport();
        // The main report and its sub-reports, compressed (.Z) as runtime files come; made with compress(1).
        for (String name : new String[] { "sales_main", "subreports" }) {
            // The .Z resources sit beside this class on the test classpath and are copied under
            // their names without the suffix.
            Files.copy(getClass().getResourceAsStream(name + ".Z"), new File(erpFolder, name).toPath());
        }
        assertTrue(post(new TransferFile(), "transfer", String.format(TRANSFER, erp.getPort(), "sales_main", "sales", data))
                .contains("<status>1</status>"));
        // A runtime sub-report is named by its code and GUID.
        assertTrue(new File(data, "sub1_g1-f").isFile());
        assertTrue(new File(data, "sub1_g1.pdf").isFile());
    }

    @Test
    public void storesTheImagesOfADataFileInTheDataFolder() throws Exception {
        // Every image the backend answers is this one GIF, so stored copies can be checked by
        // length alone; the path is relative to the working directory.
        byte[] gif = Files.readAllBytes(new File("../004_erpln/src/main/webapp/error.gif").toPath());
        // These paths match the requests below: G1/100 pairs with guid G1, tcyesno/1 pairs with
        // domain tcyesno and value 1, and tc/cmg/logo.gif pairs with package tc, module cmg and
        // name logo.gif.
        for (String dllAnswer : new String[] { "100", "G1/100", "tcyesno/1", "tc/cmg/logo.gif" }) {
            new File(erpFolder, dllAnswer).getParentFile().mkdirs();
            Files.write(new File(erpFolder, dllAnswer).toPath(), gif);
        }
        new File(erpFolder, "ottrpidllutil").mkdir();
        Files.write(new File(erpFolder, "ottrpidllutil/GetSensitivityLevels").toPath(), ("<LEVELS><LEVEL CODE='C' "
                + "LABEL='Confidential' BACKGROUND_COLOR='16711680' FOREGROUND_COLOR='16777215'/></LEVELS>").getBytes(StandardCharsets.UTF_8));
        transfer("sales", data);
        String[] requests = { "<type>0</type>", "<type>1</type><height>20</height><width>120</width>",
            "<type>2</type><guid>G1</guid>", "<type>3</type><domain>tcyesno</domain><value>1</value>",
            "<type>4</type><package>tc</package><module>cmg</module><name>logo.gif</name>",
            "<type>5</type><value>AB123456</value><parameters>barType=CODE128;width=300;height=80</parameters>" };
        for (String request : requests) {
            String answer = post(new StoreImage(), "store", "<imageRequest><datafile>sales</datafile>" + request + "</imageRequest>");
            assertTrue(answer, answer.startsWith("<imageResponse><status>1</status>"));
            String url = answer.substring(answer.indexOf("<url>") + 5, answer.indexOf("</url>"));
            assertTrue(url, url.startsWith("http://127.0.0.1:8080/c4ws/image/"));
            File image = new File(data, url.substring("http://127.0.0.1:8080/c4ws/".length()));
            assertTrue(url, image.isFile());
            // Answers to types 1 and 5 are not copies of the backend's GIF, so only the other
            // types must match its length.
            if (!request.matches("<type>[15].*")) {
                assertEquals(gif.length, image.length());
            }
        }
        // A type that none of the requests above use is refused with the unsupported-image-type
        // code.
        assertTrue(post(new StoreImage(), "store", "<imageRequest><datafile>sales</datafile><type>9</type></imageRequest>")
                .contains("<status>" + IRMessage.UNSUPPORTED_IMAGE_FILE_TYPE.messageCode() + "</status>"));
    }

    @Test
    public void copiesDeploymentArchivesToAndFromTheBackend() throws Exception {
        // As the web app's listener sets them up.
        context.put("bshellConnections", new Hashtable<String, ConnectionImpl>());
        context.put("scheduledTasks", new Timer());
        context.put("datafiles", new RetentionMap<String, Datafile>());
        File deployment = tmp.newFolder("deployment");
        // Six bytes are enough here, since only the length is compared after each copy.
        byte[] zip = { 'P', 'K', 3, 4, 1, 2 };
        Files.write(new File(deployment, "ln_FinanceReports01.zip").toPath(), zip);
        String backend = "<jcaUri>socket://127.0.0.1:" + erp.getPort() + "</jcaUri><jcaTicket>ticket</jcaTicket>";

        // Export sends the archive named <archive>.zip in srcFolder to destPath in the backend's
        // folder.
        assertEquals("<response><status>1</status><message>Ok.</message></response>\n", post(new ExportServlet(), "export",
                "<request><action>transfer</action><destPath>irpack.zip</destPath>" + backend + "<srcFolder>" + deployment
                + "</srcFolder><archive>ln_FinanceReports01</archive></request>"));
        assertEquals(zip.length, new File(erpFolder, "irpack.zip").length());

        String importRequest = "<request><action>transfer</action><destFolder>" + deployment + "</destFolder>" + backend
                + "<srcFile archive='%s'>irpack.zip</srcFile></request>";
        // Import fetches irpack.zip back and writes it into destFolder as the archive name plus
        // .zip.
        assertTrue(post(new ImportServlet(), "import", String.format(importRequest, "ln_Copy")).contains("<status>1</status>"));
        assertEquals(zip.length, new File(deployment, "ln_Copy.zip").length());
        // the import closed its connection; a transfer on the same URI and ticket opens a new one
        assertTrue(transfer("sales", data).contains("<status>1</status>"));
        // "../ln_Out" would land one level above deployment, in the temporary root; the import is
        // refused and no file appears there.
        assertTrue(post(new ImportServlet(), "import", String.format(importRequest, "../ln_Out"))
                .contains("<status>" + IRMessage.TRANSFER_IRPACK_FAILED.messageCode() + "</status>"));
        assertFalse(new File(tmp.getRoot(), "ln_Out.zip").exists());
        // A real file is placed at that spot, so the export refusal below comes from the ".."
        // name, not from a missing file.
        Files.write(new File(tmp.getRoot(), "ln_Out.zip").toPath(), zip);
        assertTrue(post(new ExportServlet(), "export", "<request><action>transfer</action><destPath>out.zip</destPath>" + backend
                + "<srcFolder>" + deployment + "</srcFolder><archive>../ln_Out</archive></request>")
                .contains("<status>" + IRMessage.ARCHIVE_MISSING.messageCode() + "</status>"));
        assertFalse(new File(erpFolder, "out.zip").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dropsAConnectionThatNoLongerAnswers() throws Exception {
        // The transfer leaves one connection in the table. IsAliveTask keeps it while it answers
        // and removes it once it has been closed.
        transfer("sales", data);
        Hashtable<String, ConnectionImpl> connections = (Hashtable<String, ConnectionImpl>) context
                .get("bshellConnections");
        new IsAliveTask(connections).run();
        assertEquals(1, connections.size());
        connections.values().iterator().next().close();
        new IsAliveTask(connections).run();
        assertEquals(0, connections.size());
    }

    @Test
    public void refusesFileNamesAndFoldersOutsideTheRules() throws Exception {
        // Without a configured data folder, a name containing ".." is refused. A transfer into
        // data succeeds, and a later one into a different folder is refused.
        String code = "<status>" + IRMessage.SECURITY_ERROR.messageCode() + "</status>";
        assertTrue(transfer("../sales", data).contains(code));
        assertTrue(transfer("sales", data).contains("<status>1</status>"));
        assertTrue(transfer("sales", tmp.newFolder("other")).contains(code));
        // An unknown data file name gives the properties error code, not an exception.
        String properties = post(new GetProperties(), "properties", "<propertiesRequest><datafile>none</datafile></propertiesRequest>");
        assertTrue(properties, properties.contains("<status>" + IRMessage.UNABLE_TO_GET_PROPERTIES.messageCode() + "</status>"));
    }

    @Test
    public void refusesAFolderOtherThanTheConfiguredDataFolder() throws Exception {
        // With dataFolder set in the context, only that folder is accepted, even for the first
        // transfer.
        context.put("dataFolder", data.getPath());
        String code = "<status>" + IRMessage.SECURITY_ERROR.messageCode() + "</status>";
        assertTrue(transfer("sales", tmp.newFolder("other")).contains(code));
        assertTrue(transfer("sales", data).contains("<status>1</status>"));
    }

    @Test
    public void rendersAReportOfTheDataFileToTheBackend() throws Exception {
        addReport();
        transfer("sales", data);

        // The placeholders, in order, are the data file, the format and the destination file name.
        String request = "<renderRequest><datafile>%s</datafile><reportPath>/content/report[@name='report']</reportPath>"
                + "<format>%s</format><destinationFileName>%s</destinationFileName><endpoint>" + ENDPOINT
                + "</endpoint><credentials>" + InstallServletsTest.credentials(null) + "</credentials></renderRequest>";
        assertEquals("<renderResponse><status>1</status><message>Ok.</message></renderResponse>",
                post(new RenderReport(), "render", String.format(request, "sales", "PDF", "sales.pdf")));
        // The rendered output is written into the backend's folder under destinationFileName.
        byte[] pdf = Files.readAllBytes(new File(erpFolder, "sales.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        // Each pair is a format and the text its output must start with (XLWA starts like HTML);
        // every output must also contain en-US and datafile.
        String[][] formats = { { "CSV", "report,report" }, { "XML", "<?xml" }, { "HTML", "<html>" }, { "XLWA", "<html>" },
            { "spreadsheetML", "<?xml version=\"1.0\"?><Workbook" } };
        for (String[] format : formats) {
            post(new RenderReport(), "render", String.format(request, "sales", format[0], "sales." + format[0]));
            String output = new String(Files.readAllBytes(new File(erpFolder, "sales." + format[0]).toPath()), StandardCharsets.UTF_8);
            assertTrue(output, output.startsWith(format[1]) && output.contains("en-US") && output.contains("datafile"));
        }

        // A data file that was never transferred gives one code, and a format outside the list
        // gives another.
        assertTrue(post(new RenderReport(), "render", String.format(request, "none", "PDF", "x.pdf"))
                .contains("<status>" + IRMessage.DATA_FILE_NOT_FOUND.messageCode() + "</status>"));
        assertTrue(post(new RenderReport(), "render", String.format(request, "sales", "PNG", "x.png"))
                .contains("<status>" + IRMessage.UNSUPPORTED_REPORT_RENDERING_FORMAT.messageCode() + "</status>"));
    }
}
