/*
 * Feeds an IER document, with properties, labels, column definitions and rows, to
 * RegularReport.transform and checks the result code, the cache and the files it writes. The files
 * are named after the datafile, with the suffix -f for fields, -p for properties and -l for
 * labels, and are read back with whitespace between tags removed. Further tests cover a column
 * type with no Cognos type, a document holding two reports, and a datafile name that would lead
 * out of the target folder.
 */
package com.branerix.erpln.ir.connector.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegularReportTest {

    /**
     * The sample holds a hidden property, which must reach the property cache but not the
     * properties file, and two labels sharing one ORIGNAME, of which only the first is written.
     * Its four columns are of string, date, utc and double type. The second row has only two
     * cells, and its date is 0, the no-date value.
     */
    public static final String IER = "<REPORTS>"
            + "<PROPERTIES><PROPERTY NAME='LanguageISO'>en-US</PROPERTY><PROPERTY NAME='Secret' HIDDEN='true'>x</PROPERTY>"
            + "<PROPERTY NAME='CompanyNumber'>100</PROPERTY><PROPERTY NAME='HostName'>erp</PROPERTY>"
            + "<PROPERTY NAME='BSEConverted'>/ln/bse</PROPERTY><PROPERTY NAME='PackageCombination'>B61</PROPERTY>"
            + "<PROPERTY NAME='SensitivityLevel'>C</PROPERTY></PROPERTIES>"
            + "<LABELS><LABEL ORIGNAME='title' HEIGHT='1' LENGTH='20'>Sales</LABEL><LABEL ORIGNAME='title' HEIGHT='1' LENGTH='9'>Again</LABEL></LABELS>"
            + "<REPORT><COLUMNS>"
            + "<COLUMN NAME='item' TAG='c1' TYPE='string' DISPLENGTH='10'/>"
            + "<COLUMN NAME='delivered' TAG='c2' TYPE='date'/>"
            + "<COLUMN NAME='booked' TAG='c3' TYPE='utc'/>"
            + "<COLUMN NAME='amount' TAG='c4' TYPE='double' PRECISION='15' SCALE='2'/>"
            + "</COLUMNS><ROWS>"
            + "<ROW><c1>Chair</c1><c2>719164</c2><c3>90061</c3><c4>12.5</c4></ROW>"
            + "<ROW><c1>Desk</c1><c2>0</c2></ROW>"
            + "</ROWS></REPORT></REPORTS>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResultMessage transform(Datafile datafile, RetentionMap<String, Datafile> cache) {
        return transform(IER, datafile, cache);
    }

    /**
     * The datafile's target path and RegularReport's folder argument are both the temporary root,
     * so read(name) finds what the transform wrote; the document is passed as its UTF-8 bytes.
     */
    private ResultMessage transform(String ier, Datafile datafile, RetentionMap<String, Datafile> cache) {
        datafile.setOriginatingFileName("/ln/tmp/" + datafile.getName() + ".ier");
        datafile.setTargetFilePath(folder.getRoot().getPath());
        return new RegularReport(new ByteArrayInputStream(ier.getBytes(StandardCharsets.UTF_8)), datafile, cache,
                folder.getRoot().getPath()).transform();
    }

    private String read(String name) throws Exception {
        // Removing whitespace between tags makes the contains checks below independent of how the
        // writer indents or breaks lines.
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8)
                .replaceAll(">\\s+<", "><");
    }

    @Test
    public void writesFieldsPropertiesAndLabelsAsCognosDatasets() throws Exception {
        RetentionMap<String, Datafile> cache = new RetentionMap<>();
        Datafile datafile = new Datafile("sales");
        // A successful run returns OK and puts the datafile into the cache under its name; the
        // hidden property is still kept in the datafile's property cache.
        assertEquals(IRMessage.OK.messageCode(), transform(datafile, cache).getCode());
        assertEquals(datafile, cache.get("sales"));
        assertEquals("x", datafile.getPropertyCache().getProperties().properties.get("Secret"));

        String fields = read("sales-f");
        // An empty element may be written with a closing tag or self-closed, so both forms pass.
        assertTrue(fields, fields.contains("<item name=\"item\" type=\"xs:string\" length=\"10\"></item>")
                || fields.contains("<item name=\"item\" type=\"xs:string\" length=\"10\"/>"));
        assertTrue(fields, fields.contains("name=\"delivered\" type=\"xs:dateTime\""));
        assertTrue(fields, fields.contains("name=\"amount\" type=\"xs:double\" precision=\"15\" scale=\"2\""));
        // Dates are converted, and a row without a cell gets the type's default value.
        assertTrue(fields, fields.contains("<row><value>Chair</value><value>1970-01-02T00:00:00</value>"
                + "<value>1970-01-02T01:01:01</value><value>12.5</value></row>"));
        // A date cell of 0 is written empty, like the missing utc cell, while the missing double
        // cell shows as 0.0.
        assertTrue(fields, fields.contains("<row><value>Desk</value><value></value><value></value><value>0.0</value></row>"));

        String properties = read("sales-p");
        assertTrue(properties, properties.contains("en-US"));
        assertFalse(properties, properties.contains("Secret"));
        String labels = read("sales-l");
        assertTrue(labels, labels.contains("Sales"));
        // Only the first of the two labels named title is written.
        assertFalse(labels, labels.contains("Again"));
    }

    @Test
    public void writesAColumnOfATypeWithoutCognosTypeAsText() throws Exception {
        String ier = "<REPORTS><PROPERTIES><PROPERTY NAME='LanguageISO'>en-US</PROPERTY></PROPERTIES>"
                + "<REPORT><COLUMNS><COLUMN NAME='flags' TAG='c1' TYPE='set'/></COLUMNS>"
                + "<ROWS><ROW><c1>1;3</c1></ROW></ROWS></REPORT></REPORTS>";
        // A type with no Cognos counterpart, here set, is declared as xs:string, and its cell
        // text, separators included, is copied unchanged.
        ResultMessage result = transform(ier, new Datafile("sets"), new RetentionMap<>());
        assertEquals(IRMessage.OK.messageCode(), result.getCode());
        String fields = read("sets-f");
        assertTrue(fields, fields.contains("name=\"flags\" type=\"xs:string\""));
        assertTrue(fields, fields.contains("<row><value>1;3</value></row>"));
    }

    @Test
    public void closesTheFilesOfEachReport() throws Exception {
        // Takes everything from the first PROPERTIES up to the closing REPORTS tag, changes its
        // first cell and appends it before that tag, so the document holds two property blocks and
        // two reports.
        String report = IER.substring(IER.indexOf("<PROPERTIES>"), IER.indexOf("</REPORTS>"));
        String ier = IER.replace("</REPORTS>", report.replace("Chair", "Table") + "</REPORTS>");
        ResultMessage result = transform(ier, new Datafile("twice"), new RetentionMap<>());
        assertEquals(IRMessage.OK.messageCode(), result.getCode());
        // The value Table in the -f file shows that the second report was written to the same file
        // name.
        assertTrue(read("twice-f").contains("<value>Table</value>"));
        // On Linux each entry in /proc/self/fd is an open descriptor of this process and resolves
        // to the file it holds, so a name starting with twice- would be a report file still open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalFile().getName().startsWith("twice-"));
        }
    }

    @Test
    public void refusesADatafileNameThatLeavesTheTargetFolder() {
        // With ../ in its name, the -f file would land beside the temporary folder; the run must
        // report DATA_FILE_NOT_TRANSFERRED with a CANNOT_WRITE_COGNOS_XML detail and leave nothing
        // there.
        ResultMessage result = transform(new Datafile("../escape"), new RetentionMap<>());
        assertEquals(IRMessage.DATA_FILE_NOT_TRANSFERRED.messageCode(), result.getCode());
        assertEquals(IRMessage.CANNOT_WRITE_COGNOS_XML.messageCode(), result.getDetailedMessage().getCode());
        assertFalse(new File(folder.getRoot().getParentFile(), "escape-f").exists());
    }
}
