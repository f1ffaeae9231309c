/*
 * Describes an application image identified by a GUID, fetched for the current company as Base64
 * text and stored through the inherited storeImage. The GUID is escaped with
 * replaceIllegalCharacters to form the file name 2_<escaped guid>, while the raw GUID is sent to
 * the server. The overriding storeImage maps a blank GUID or a missing image to the empty image,
 * and maps failures inside its try block to the logged error image.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.IOException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class ApplicationImage extends AbstractImageDescriptor {
	private static final String METHOD_NAME = "GetApplicationImage";
	private static final String FILENAME_PREFIX = "2";

    private static Logger logger = ESAPI.getLogger(ApplicationImage.class);
    
	private final String guid;

	/**
	 * Constructor for ApplicationImage.
	 * @param dataFile Datafile
	 * @param guid String
	 */
	public ApplicationImage(Datafile dataFile, String guid) {
		super(dataFile);
		this.guid = guid;
		setImageFileName(new StringBuilder().append(FILENAME_PREFIX).append("_").append(replaceIllegalCharacters(guid)).toString());
	}

	@Override
	public String executeDllCall() throws BaanDLLCallException, IRException {

		BaanDLLCall call = new BaanDLLCall();
		call.attachConnection(connection);
		call.setDLL("ottrpidllimage");
		call.setFunction(METHOD_NAME);

		Parameter paramGUID = new Parameter("guid", "in");
		paramGUID.setType("string");
		paramGUID.setValue(guid);

		Parameter paramCompany = new Parameter("company", "in");
		paramCompany.setType("i8");
		// CompanyNumber is parsed with Long.valueOf, so a non-numeric property throws
		// NumberFormatException, which the overriding storeImage catches.
		paramCompany.setValue(Long.valueOf(getPropertyValue("CompanyNumber")).longValue());

		call.setParameters(new Parameter[] { paramGUID, paramCompany });

		call.execute();

		return call.getReturnStringValue();
	}
	
	@Override
    public String storeImage(String dataFolderPath, String baseURL)
            throws IOException, BaanDLLCallException, IRException {
	    String url = null;
	    // The constructor already called replace on guid, so it is non-null here. A GUID made only
	    // of spaces counts as blank.
	    if (!guid.trim().isEmpty()) {
    	    try {
        		url = super.storeImage(dataFolderPath, baseURL);
        		// The inherited method returns the error URL when the server sends no image. That
        		// case is shown as the empty image instead, which leaves the error image for
        		// exceptions.
        		if (url.contains(ERROR_GIF)) {
        		    url = getEmptyImageURL();
        		}
    	    } catch (Exception ex) {
    	        logger.error(Logger.EVENT_FAILURE, "Failed to get application image URL for GUID " + guid, ex);
    	        url = getErrorImageURL();
    	    }
	    } else {
	        url = getEmptyImageURL();
	    }
	    return url;
    }
}
