/*
 * Turns an IER XML document, fed through SAX callbacks, into up to three Cognos XML datasets in
 * the output folder: report fields (-f), properties (-p) and labels (-l). startElement and
 * endElement map each known element name to a step that opens a file stream, adds columns to a
 * writer's metadata, or adds rows to its data. characters gathers text into one shared buffer, but
 * only while a value is being read. Tags registered by COLUMN elements are checked before element
 * names, so cells inside a ROW become values of the current row. Streams are closed at the end of
 * their sections, at REPORTS, and when any step fails.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.Label;
import com.branerix.erpln.ir.connector.transform.model.CognosDatatype;
import com.branerix.erpln.ir.connector.transform.model.Column;
import com.branerix.erpln.ir.connector.transform.model.IRDatatype;
import com.branerix.erpln.ir.connector.transform.model.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used as an event handler used by SAX to handle SAX events (i.e. startElement, endElemnet, characters). This class contains implementation of facets of
 * DefaultHandler, which captures all information from the IER file and trasforms it in Cognos format.
 * 
 */
public class InforIRHandler extends DefaultHandler {

    /**
     * Attribute names read from COLUMN, PROPERTY and LABEL elements; SAX
     * Attributes.getValue(String) looks them up by qualified name, matching case exactly.
     */
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_LENGTH = "DISPLENGTH";
    private static final String COLUMN_PRECISION = "PRECISION";
    private static final String COLUMN_SCALE = "SCALE";
    private static final String COLUMN_TAG = "TAG";
    private static final String NAME_ATTR = "NAME";
    private static final String LABEL_HEIGHT = "HEIGHT";
    private static final String LABEL_LENGTH = "LENGTH";
    private static final String LABEL_ORIGNAME = "ORIGNAME";
    private static final String PROPERTY_HIDDEN = "HIDDEN";
    private static Logger logger = ESAPI.getLogger(InforIRHandler.class);

    /** Constant mapping of IR datatypes to Cognos datatypes. */
    private static final Map<IRDatatype, CognosDatatype> TYPE_MAPPING;

    /**
     * Outgoing stream buffer size (64K).
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Row that is receiving values. A fresh one is created when PROPERTIES, LABELS or a ROW
     * starts, and it is set to null once its writer has taken it.
     */
    private Row currentRow;
    /**
     * Column built when a PROPERTY, LABEL or COLUMN opens; it is handed to the matching writer
     * when that element closes.
     */
    private Column currentColumn;
    
    /**
     * One writer per output dataset. Each is bound to its own stream by createDataset, so the
     * three datasets never share a file.
     */
    private final ICognosXMLWriter fieldsDatasetWriter;
    private final ICognosXMLWriter propertiesDatasetWriter;
    private final ICognosXMLWriter labelsDatasetWriter;

    /**
     * Streams for the -f, -l and -p files. They are kept as fields so closeResources can close
     * whichever of them were opened.
     */
    private OutputStream currentReportStream;
    private OutputStream labelsStream;
    private OutputStream propertiesStream;

    /**
     * IR tag names of the current report's columns, in the same order as columns. Both lists are
     * null until the first REPORT, and while columnTagNames is null startElement skips the
     * cell-tag check.
     */
    private List<String> columnTagNames;
    private List<Column> columns;
    /**
     * Name of the cell element being read. It is non-null only between a cell's start and end
     * tags, and that makes endElement store the value and return early.
     */
    private String currentTag;

    /**
     * Element which is being processed. Names must be same as in IER document.
     */
    enum IERElement {
        /**
         * Each constant carries the element name that is matched against qName.
         */
        REPORTS("REPORTS"), REPORT("REPORT"), PROPERTIES("PROPERTIES"), PROPERTY("PROPERTY"), LABELS("LABELS"), LABEL("LABEL"), COLUMNS("COLUMNS"), COLUMN(
                "COLUMN"), ROWS("ROWS"), ROW("ROW");

        private final String elementName;

        IERElement(String elementName) {
            this.elementName = elementName;
        }

        /**
         * Matching ignores case, so "report" and "Report" both give REPORT. An unknown name is
         * logged and null is returned, and both SAX callbacks treat null as an element to ignore.
         */
        public static IERElement fromName(String elementName) {
            IERElement element = null;
            for (IERElement e : values()) {
                if (e.getElementName().equalsIgnoreCase(elementName)) {
                    element = e;
                    break;
                }
            }
            if (element == null) {
                logger.error(Logger.EVENT_FAILURE, "Invalid IER file.",
                        new IllegalArgumentException("Invalid element " + elementName));
            }
            return element;
        }

        public String getElementName() {
            return elementName;
        }
    }


    /**
     * This stringBuilder is used to collect characters between two adjacent tags.
     */
    private final StringBuilder temporaryElementValue = new StringBuilder();
    /**
     * Supplies the base name of every output file and receives every property value, hidden or
     * not, in its property cache.
     */
    private final Datafile datafile;

    /**
     * Name and HIDDEN flag of the PROPERTY being read. They are kept until its end tag decides
     * whether it becomes a column.
     */
    private String currentProperty;
    private boolean currentPropertyHidden;

    /**
     * The label which is currently being read.
     */
    private Label currentLabel;

    /**
     * Whenever this flag is set to true, this document is currently reading it's value.
     */
    private boolean valueReading;

    /**
     * The folder where the Cognos XML files are written.
     */
    private final URL outputFolder;

    static {
        // An IR type with no entry here is written as a string column.
        Map<IRDatatype, CognosDatatype> typeMapping = new EnumMap<IRDatatype, CognosDatatype>(IRDatatype.class);
        typeMapping.put(IRDatatype.BOOLEAN, CognosDatatype.BOOLEAN);
        typeMapping.put(IRDatatype.BYTE, CognosDatatype.BYTE);
        typeMapping.put(IRDatatype.DATE, CognosDatatype.DATE);
        typeMapping.put(IRDatatype.DOUBLE, CognosDatatype.DOUBLE);
        typeMapping.put(IRDatatype.ENUMERATED, CognosDatatype.ENUMERATED);
        typeMapping.put(IRDatatype.FLOAT, CognosDatatype.FLOAT);
        typeMapping.put(IRDatatype.INTEGER, CognosDatatype.INTEGER);
        typeMapping.put(IRDatatype.LONG, CognosDatatype.LONG);
        typeMapping.put(IRDatatype.MULTIBYTE_STRING, CognosDatatype.MULTIBYTE_STRING);
        typeMapping.put(IRDatatype.STRING, CognosDatatype.STRING);
        typeMapping.put(IRDatatype.TEXT, CognosDatatype.TEXT);
        typeMapping.put(IRDatatype.UTC_DATE_TIME, CognosDatatype.UTC_DATE_TIME);
        TYPE_MAPPING = Collections.unmodifiableMap(typeMapping);
    }

    /**
     * Creates this document handler.
     * 
     * @param outputFolder
     *            the output folder where this report is saved
     * @param dataFile
     *            the data file object for this report
     */
    public InforIRHandler(URL outputFolder, Datafile dataFile) {
        // No file is opened here; streams are created only when REPORT, PROPERTIES and LABELS
        // elements start.
        fieldsDatasetWriter = new StaxCognosXMLWriter(outputFolder);
        propertiesDatasetWriter = new StaxCognosXMLWriter(outputFolder);
        labelsDatasetWriter = new StaxCognosXMLWriter(outputFolder);
        this.outputFolder = outputFolder;
        this.datafile = dataFile;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Each start tag first clears the reading state, so whitespace between elements is not
        // collected into the buffer.
        boolean tagKnown = false;
        valueReading = false;
        currentTag = null;
        // A tag listed as a column TAG is read as a cell value even if it also matches an IER
        // element name, because this check returns before the element lookup.
        if (columnTagNames != null) {
            tagKnown = columnTagNames.contains(qName);
            if (tagKnown) {
                valueReading = true;
                currentTag = qName;
                return;
            }
        }

        // Null means the element is not part of the IER vocabulary, so nothing is done.
        IERElement element = IERElement.fromName(qName);
        if (element != null) {
            try {
                switch (element) {
                case REPORT:
                    startReportElement();
                    break;
                case PROPERTIES:
                    startPropertiesElement();
                    break;
                case PROPERTY:
                    startPropertyElement(attributes);
                    break;
                case LABELS:
                    startLabelsElement();
                    break;
                case LABEL:
                    startLabelElement(attributes);
                    break;
                case COLUMNS:
                    fieldsDatasetWriter.startMetadata();
                    break;
                case COLUMN:
                    startColumnElement(attributes);
                    break;
                case ROWS:
                    fieldsDatasetWriter.startData();
                    break;
                case ROW:
                	startRowElement();
                    break;
                default:
                    break;
                }
            }
            catch (IRException e) {
                closeResources();
                throw new SAXException(e);
            }
            catch (RuntimeException e) {
                closeResources();
                throw e;
            }
        }
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // Streams are closed first; the inherited DefaultHandler.fatalError then rethrows the
        // parse exception.
        closeResources();
        super.fatalError(e);
    }

    /**
     * Handles opening PROPERTIES element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void startPropertiesElement() throws IRException {
        // All properties make up one row of the -p dataset. Columns are added as each PROPERTY
        // ends, and the data section is written only when PROPERTIES closes.
        propertiesStream = createOutputStreamForDataset(IERElement.PROPERTIES);
        propertiesDatasetWriter.createDataset(propertiesStream);
        propertiesDatasetWriter.startMetadata();
        // A row with no column list; values are added under the property names.
        currentRow = new Row(null);
    }

    /**
     * Handles opening PROPERTY element.
     * 
     * @param attributes
     *            the xml attributes at the opening element
     */
    private void startPropertyElement(Attributes attributes) {
        currentProperty = attributes.getValue(NAME_ATTR);
        String hidden = attributes.getValue(PROPERTY_HIDDEN);
        // Boolean(String) is true only for "true", ignoring case, so a missing or other HIDDEN
        // value leaves the property visible.
        currentPropertyHidden = hidden != null ? new Boolean(hidden) : false;
        // Set here because startElement cleared the flag before dispatching.
        valueReading = true;
        // A hidden property gets no column, but endPropertyElement still stores its value in the
        // datafile's property cache.
        if (!currentPropertyHidden) {
            currentColumn = new Column();
            currentColumn.setName(currentProperty);
            currentColumn.setType(CognosDatatype.STRING);
        }
    }

    /**
     * Handles opening LABELS element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void startLabelsElement() throws IRException {
        labelsStream = createOutputStreamForDataset(IERElement.LABELS);
        labelsDatasetWriter.createDataset(labelsStream);
        labelsDatasetWriter.startMetadata();
        currentRow = new Row(null);
    }

    /**
     * Handles opening LABEL element.
     * 
     * @param attributes
     *            the xml attributes at the opening element
     */
    private void startLabelElement(Attributes attributes) {
        // The name comes from ORIGNAME. HEIGHT and LENGTH must both be decimal integers: if either
        // is absent or not numeric, new Integer throws NumberFormatException, which startElement
        // turns into closed streams and a rethrow.
        currentLabel = new Label();
        currentLabel.setName(attributes.getValue(LABEL_ORIGNAME));
        currentLabel.setHeight(new Integer(attributes.getValue(LABEL_HEIGHT)));
        currentLabel.setLength(new Integer(attributes.getValue(LABEL_LENGTH)));
        valueReading = true;
        currentColumn = new Column();
        currentColumn.setName(currentLabel.getName());
        currentColumn.setType(CognosDatatype.STRING);
    }

    /**
     * Column lists are reset for each REPORT so that cell tags match only that report's columns.
     * Each REPORT then opens the same -f file name again.
     */
    private void startReportElement() throws IRException{
		this.columnTagNames = new ArrayList<String>();
    	this.columns = new ArrayList<Column>();
        currentReportStream = createOutputStreamForDataset(IERElement.REPORT);
    	fieldsDatasetWriter.createDataset(currentReportStream);
    }
    
    private OutputStream createOutputStreamForDataset(IERElement datasetType) throws IRException{
		// For example, an output folder whose file part is "/data/out" and a datafile named
		// "sales" give "/data/out/sales-p" for PROPERTIES.
		String outputFileName = outputFolder.getFile() + "/" + getOutputFilename(datasetType);
   		File file = new File(outputFileName);
   		// If the datafile name resolves outside the output folder, for example because it contains
   		// "../", the file is not created and CANNOT_WRITE_COGNOS_XML is raised.
   		if (!isInsideFolder(new File(outputFolder.getFile() + "/"), file)) {
            logger.error(Logger.EVENT_FAILURE, "Output file '" + outputFileName + "' is outside the output folder.");
            throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, outputFileName);
   		}
    	OutputStream stream;
		try {
			// FileOutputStream creates the file or truncates an existing one; writes are buffered
			// in 64K blocks.
			stream = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
		} catch (FileNotFoundException e) {
            logger.error(Logger.EVENT_FAILURE, "Cannot create file output stream for file '" + outputFileName + "'.", e);
            throw new IRException(IRMessage.CANNOT_WRITE_COGNOS_XML, outputFileName);		}
		return stream;
    	
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/data/out2/x"
     * from counting as inside "/data/out". An IOException returns false, so the caller refuses the
     * file.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Handles opening COLUMN element.
     * 
     * @param attributes
     *            the xml attributes at the opening element
     */

    private void startColumnElement(Attributes attributes) {
        // Built when a COLUMN opens and passed to the fields writer when it closes. Its TAG is
        // also registered so that row cells with that tag are recognised.
        currentColumn = new Column();
        String columnName = attributes.getValue(NAME_ATTR);
        currentColumn.setName(columnName);
        String irTagName = attributes.getValue(COLUMN_TAG);
        currentColumn.setIRName(irTagName);
        String columnType = attributes.getValue(COLUMN_TYPE);
        // A type that has no entry in TYPE_MAPPING is written as a string, holding the raw text.
        CognosDatatype cognosType = TYPE_MAPPING.get(IRDatatype.fromValue(columnType));
        currentColumn.setType(cognosType != null ? cognosType : CognosDatatype.STRING);
        String columnLength = attributes.getValue(COLUMN_LENGTH);
        // DISPLENGTH, PRECISION and SCALE are optional, but a value that is present must be a
        // decimal integer or NumberFormatException is thrown.
        if (columnLength != null) {
            currentColumn.setLength(new Integer(columnLength));
        }
        String precision = attributes.getValue(COLUMN_PRECISION);
        if (precision != null) {
            currentColumn.setPrecision(new Integer(precision));
        }
        String scale = attributes.getValue(COLUMN_SCALE);
        if (scale != null) {
            currentColumn.setScale(new Integer(scale));
        }

        // Both lists are created by startReportElement, so a COLUMN must appear inside a REPORT.
        // Their entries stay in step by index.
        columnTagNames.add(irTagName);
        columns.add(currentColumn);
    }

    private void startRowElement(){
        // Every row of the report shares the same column list.
        currentRow = new Row(columns);    	
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Closing a cell: the text is converted by column type, stored under the tag name, and the
        // buffer is cleared for the next cell.
        if (currentTag != null) {
            currentRow.addValue(currentTag, getColumnValue());
            currentTag = null;
            valueReading = false;
            temporaryElementValue.setLength(0);
            return;
        }

        // Reached only for non-cell elements, because cell ends return above.
        IERElement element = IERElement.fromName(qName);
        if (element != null) {
            try {
                switch (element) {
                case REPORT:
                    fieldsDatasetWriter.closeDataset();
                    // Closed here, as a next REPORT opens a new stream on the same file; so are the
                    // PROPERTIES and LABELS streams at the end of their sections.
                    currentReportStream.close();
                    break;
                case PROPERTIES:
                    endPropertiesElement();
                    break;
                case PROPERTY:
                    endPropertyElement();
                    break;
                case LABELS:
                    endLabelsElement();
                    break;
                case LABEL:
                    endLabelElement();
                    break;
                case COLUMNS:
                    fieldsDatasetWriter.endMetadata();
                    break;
                case COLUMN:
                    endColumnElement();
                    break;
                case ROWS:
                    fieldsDatasetWriter.endData();
                    break;
                case ROW:
                	endRowElement();
                	break;
                // Closes all streams at the end of the document and then falls through to default,
                // which does nothing.
                case REPORTS:
                	closeResources();
                default:
                    break;
                }
            }
            catch (IRException e) {
                closeResources();
                throw new SAXException(e);
            }
            catch (IOException e) {
                closeResources();
                throw new SAXException(e);
            }
        }
    }

    /**
     * Uses the first column whose IR name equals the current tag, ignoring case. UTC_DATE_TIME
     * text is read as seconds since 1970, so 86400 becomes "1970-01-02T00:00:00" in GMT. DATE text
     * is an LN day number, so 719164 becomes "1970-01-02T00:00:00". A value of 0 becomes "" for
     * both types. Non-numeric date text makes Long.parseLong throw NumberFormatException. A tag
     * matching no column keeps its raw text.
     */
    private String getColumnValue() {
        String columnValue = temporaryElementValue.toString();
        columnLoop: for (Column column: columns) {

            if (column.getIRName().equalsIgnoreCase(currentTag)) {
                switch (column.getType()) {
                case UTC_DATE_TIME:
                    columnValue = new LNDate(temporaryElementValue.toString()).convertUTCToCognosFormat();
                    break;
                case DATE:
                    columnValue = new LNDate(temporaryElementValue.toString()).convertDateToCognosFormat();
                    break;
                default:
                    columnValue = temporaryElementValue.toString();
                }
                break columnLoop;
            }
        }
        return columnValue;
    }

    /**
     * Handles closing PROPERTIES element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void endPropertiesElement() throws IRException, IOException {
        // Metadata is ended only now, because columns were added one per PROPERTY. The single
        // collected row is then written as the whole data section.
        propertiesDatasetWriter.endMetadata();
        propertiesDatasetWriter.startData();
        propertiesDatasetWriter.addRow(currentRow);
        currentRow = null; // release object for garbage collection
        propertiesDatasetWriter.endData();
        propertiesDatasetWriter.closeDataset();
        propertiesStream.close();
    }

    private void endPropertyElement() throws IRException {
        valueReading = false;
        // The cache receives the value before the hidden check, so hidden properties are still
        // available through the datafile.
        datafile.getPropertyCache().addProperty(currentProperty, temporaryElementValue.toString());
        if (!currentPropertyHidden) {
            propertiesDatasetWriter.addColumn(currentColumn);
            currentColumn = null; // release object for garbage collection
            currentRow.addValue(currentProperty, temporaryElementValue.toString());
        }
        // The buffer is cleared so the next value does not start with this one's text.
        temporaryElementValue.setLength(0);
    }

    /**
     * Handles closing LABELS element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void endLabelsElement() throws IRException, IOException {
        // Like properties, all labels are written as one row once every LABEL column is known.
        labelsDatasetWriter.endMetadata();
        labelsDatasetWriter.startData();
        labelsDatasetWriter.addRow(currentRow);
        currentRow = null; // release object for garbage collection
        labelsDatasetWriter.endData();
        labelsDatasetWriter.closeDataset();
        labelsStream.close();
    }

    /**
     * Handles closing LABEL element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void endLabelElement() throws IRException {
        valueReading = false;
        currentLabel.setValue(temporaryElementValue.toString());
        // When the row already reports a value for this label name, neither a column nor a value
        // is added. currentLabel still receives the text.
        if (!currentRow.hasValueForColumn(currentLabel.getName())) {
            labelsDatasetWriter.addColumn(currentColumn);
            currentRow.addValue(currentLabel.getName(), temporaryElementValue.toString());
        }
        currentColumn = null; // release object for garbage collection
        temporaryElementValue.setLength(0);
    }

    /**
     * Handles closing ROW element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void endRowElement() throws IRException {
        // Each row goes to the writer as soon as it closes, so rows are not held in memory.
        fieldsDatasetWriter.addRow(currentRow);
        currentRow = null;
    }

    /**
     * Handles closing COLUMN element.
     * 
     * @throws IRException
     *             in error cases
     */
    private void endColumnElement() throws IRException {
        // Columns are added to the fields metadata in the order the COLUMN elements appear.
        fieldsDatasetWriter.addColumn(currentColumn);
        currentColumn = null; // release object for garbage collection
    }

    /**
     * This method is invoked for each character chunk. Characters method can be invoked many times for a single element value. It depends on underlying
     * implementation how to chunk it.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one value across several calls, and appending joins the pieces. Text
        // outside a value being read is dropped.
        if (valueReading) {
            temporaryElementValue.append(ch, start, length);
        }
        super.characters(ch, start, length);
    }

    /**
     * The datafile name plus a suffix for the dataset kind: "sales" gives "sales-f", "sales-p" or
     * "sales-l". Other kinds get no suffix.
     */
    private String getOutputFilename(IERElement outputKind){
        String filename = datafile.getName();
        switch (outputKind) {
        case REPORT:
        	filename += "-f";
        	break;
        case PROPERTIES:
        	filename += "-p";
        	break;
        case LABELS:
        	filename += "-l";
        	break;
		default:
			break;
        }
        
    	return filename.toString();
    }

    /**
     * Closes each stream that has been opened. A close error is swallowed so that the exception
     * already being thrown is the one the caller sees.
     */
    private void closeResources(){
   		try {
			if (currentReportStream != null) {
				currentReportStream.close();
			}
			if (labelsStream != null) {
				labelsStream.close();
			}
			if (propertiesStream != null) {
				propertiesStream.close();
			}
		} catch (IOException e) {
			// do nothing
		}    	
    }
    
}
