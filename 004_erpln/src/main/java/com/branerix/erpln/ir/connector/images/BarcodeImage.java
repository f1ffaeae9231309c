/*
 * Renders a barcode locally instead of fetching it from the server. The constructor parses a
 * semicolon-separated key=value parameter string and names the file 5_<hash of value plus
 * parameters>. storeImage checks width, height and file type, draws the barcode into a temporary
 * file with BarcodeImageFactory, copies it under the data folder and returns the URL of that copy.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BarcodeImage extends AbstractImageDescriptor {
	
	private static final String FILENAME_PREFIX = "5";
	
	public static final String BARTYPE = "barType";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String FILETYPE = "fileType";
    public static final String FONTSIZE = "fontSize";
    public static final String FONTFAMILY = "fontFamily";
    public static final String FIT = "fit";
    public static final String TOPMARGIN = "topMargin";
    public static final String LEFTMARGIN = "leftMargin";
	
    private static final String JPG = "jpg";
    private static final String PNG = "png";
    private static final String DEFAULT_FILETYPE = PNG;
	
    /**
     * Maps barType names, case-sensitively, to the numeric codes BarcodeImageFactory takes; two
     * entries use its own constants. A name that is not listed gives null from get.
     */
    private static final Map<String, Integer> TYPES = new HashMap<String, Integer>() {
        
        private static final long serialVersionUID = -5018979056472423799L;

        {
            put("BAR39", 0);
            put("BAR39EXT", 1);
            put("CODE93", 9);
            put("CODE11", 3);
            put("CODABAR", 4);
            put("CODE93EXT", 14);
            put("CODE128", 13);
            put("EAN13", 10);
            put("EAN8", 11);
            put("EAN128", 16);
            put("INTERLEAVED25", 2);
            put("POSTNET", 15);
            put("UPCA", 6);
            put("UPCE", 12);
            put("PDF417", 30);
            put("QRCODE", BarcodeImageFactory.QRCODE);
            put("DATAMATRIX", 31);
            put("AZTECCODE", BarcodeImageFactory.AZTECCODE);
        }
    };
    
    private final String value;
    private final Map<String, String> parameters = new HashMap<>();
    
    /**
     * Constructor for BarcodeImage.
     * @param dataFile The data file
     * @param value The value of the barcode
     * @param parameters The barcode parameters as key=value pairs separated by semicolons
     */
	public BarcodeImage(Datafile dataFile, String value, String parameters) {
		super(dataFile);
		this.value = value;
		setParameterMap(parameters);
		
		// The raw parameter string is hashed. The same value and parameters therefore reuse one
		// file name, and spaces are ignored, but reordering the pairs gives a different name.
		String hashedFilename = constructHashCode(this.value + parameters);
		setImageFileName(new StringBuilder().append(FILENAME_PREFIX).append("_").append(hashedFilename).toString());
	}

	@Override
	public String executeDllCall() throws BaanDLLCallException, IOException, IRException {
	    // storeImage here never calls the inherited version, so it does not use this result.
	    return "";
	}
	

	@Override
	public String storeImage(String dataFolderPath, String baseURL) throws IOException, BaanDLLCallException, IRException {
	    String fileType = getParameterValue(FILETYPE);
	    validateParameters();
	    
	    if (StringUtils.isEmpty(fileType)) {
	        fileType = DEFAULT_FILETYPE;
	    }
	    
        // The comparison ignores case, but fileType keeps its case in the extension, so "PNG"
        // yields a ".PNG" file.
        if (!fileType.equalsIgnoreCase(JPG) && !fileType.equalsIgnoreCase(PNG)) {
            throw new IRException(IRMessage.NOT_SUPPORTED_FILETYPE, fileType);
        }
        
        final String applicationPath = getApplicationPath();
        final String filePath = new StringBuilder(IMAGE_PATH).append(applicationPath).append(getImageFileName()).append(".").append(fileType).toString();
        
        // The barcode is drawn into a temporary file with the same extension. The finally block
        // deletes it whether or not the copy succeeds.
        File tempFile = File.createTempFile("ir_", "." + fileType);
        try {
        // TYPES.get returns null for an unknown or missing barType. Any NullPointerException
        // raised inside this block is reported as NOT_SUPPORTED_BARCODE with the given barType.
        try{
            BarcodeImageFactory bif = new BarcodeImageFactory(TYPES.get(getParameterValue(BARTYPE)),
                    value, parameters, tempFile.getAbsolutePath(), fileType);
            bif.createBarcode();
        }
        catch (NullPointerException ex){
            throw new IRException(IRMessage.NOT_SUPPORTED_BARCODE, getParameterValue(BARTYPE));
        }
        
	    writeImageFile(dataFolderPath, filePath ,tempFile);
        } finally {
	    tempFile.delete();
        }
	    
        // The URL uses the same relative path as the copied file, escaped by getURL.
        return getURL(baseURL, filePath);
	}
	
	private void validateParameters() throws IRException {
	    // Each size must be present and parse to a non-zero integer. "height=0" or a missing
	    // height fails with MISSING_MANDATORY_PARAMETER, a non-numeric value throws
	    // NumberFormatException, and negative values pass.
	    if (!(parameters.containsKey(HEIGHT) && Integer.parseInt(parameters.get(HEIGHT)) != 0)) {
	        throw new IRException(IRMessage.MISSING_MANDATORY_PARAMETER, HEIGHT);
	    }
	    if (!(parameters.containsKey(WIDTH) && Integer.parseInt(parameters.get(WIDTH)) != 0)) {
            throw new IRException(IRMessage.MISSING_MANDATORY_PARAMETER, WIDTH);
        }
	}
	
	private void setParameterMap(String parameters) {
	    String pairDelim = "[;]";
	    String keyValueDelim = "[=]";
	    // Example: "barType=QRCODE; width=120;height=120" gives three trimmed entries. split drops
	    // trailing empty tokens, and a pair without "=" throws ArrayIndexOutOfBoundsException.
	    // Text after a second "=" is lost, and a repeated key keeps its last value.
	    String [] tokens = parameters.split(pairDelim);
	    
	    for (int i = 0; i < tokens.length; i++){
            String key = tokens[i];
            String[] keyValuePair = key.split(keyValueDelim);
            this.parameters.put(keyValuePair[0].trim(), keyValuePair[1].trim());
        }
	}
	
	private String getParameterValue(String key){
	    String param = parameters.get(key);
	    // Missing keys read as an empty string, so callers can test them with isEmpty, as
	    // storeImage does for fileType.
	    return param != null ? param : "";
	}
}
