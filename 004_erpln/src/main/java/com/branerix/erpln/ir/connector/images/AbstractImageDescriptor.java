/*
 * Base for image descriptors that obtain an image, write it under a data folder and return the URL
 * it is served from. Subclasses either supply executeDllCall, whose Base64 result storeImage
 * decodes and writes as image/<application path><image file name>.gif, or override storeImage and
 * reuse writeImageFile, getApplicationPath and getURL. The subclass must set the image file name,
 * normally in its constructor, before storeImage runs. Static helpers escape GUIDs and hash
 * strings for use in file names, and all instances share the character map they use.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.connection.AbstractCustomFunctions;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public abstract class AbstractImageDescriptor extends AbstractCustomFunctions implements IImageDescriptor {

	public static final String ERROR_GIF = "error.gif";
	
	public static final String EMPTY_GIF = "empty.gif";
	protected static final String IMAGE_PATH = "image/";
	
	/**
	 * Shared by every instance and filled on first use by getIllegalCharacterMap; it is only read
	 * after that.
	 */
	private static Map<String, String> illegalCharacterMap = new HashMap<>();
	

	/**
	 * Name of the image file, without extension.
	 */
	private String imageFileName;


	/**
	 * Constructor for AbstractImageDescriptor.
	 * @param dataFile Datafile
	 */
	public AbstractImageDescriptor(Datafile dataFile) {
		super(dataFile);
	}

	/**
	 * @param dataFolderPath String
	 * @param baseURL String
	 * @return String
	 * @throws IOException IOException
	 * @throws BaanDLLCallException BaanDLLCallException
	 * @throws IRException IRException
	 */
	@Override
	public String storeImage(String dataFolderPath, String baseURL)
			throws IOException, BaanDLLCallException, IRException {
		String value = executeDllCall();
		// A null or empty server result means there is no image. The error URL is then built from
		// the data file's destination URL, not from baseURL.
		if (value != null && !value.isEmpty()) {
			Base64 decoder = new Base64();
			byte[] imgBytes = decoder.decode(value);

			final String applicationPath = getApplicationPath();
			// Example: application path "<md5>/pkgA/" and name "2_abc" give
			// "image/<md5>/pkgA/2_abc.gif". The same string serves as the path under the data
			// folder and as the URL suffix.
			String filePath = new StringBuilder(IMAGE_PATH).append(applicationPath).append(imageFileName).append(".gif").toString();
			writeImageFile(dataFolderPath, filePath, imgBytes);
			return getURL(baseURL, filePath);
		}
		return getErrorImageURL();
	}

	protected void writeImageFile(String dataFolderPath, String filePath, byte[] contents) throws IRException, IOException {
		String outputFileName = dataFolderPath + "/" + filePath;
		// Resolving first means a path that leaves the data folder is rejected before any
		// directory is created for it.
		File outputFile = resolveOutputFile(dataFolderPath, filePath);
		
		ensureParentExists(outputFileName);
		
		try(FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			outputStream.write(contents);
			outputStream.flush();
		}
	}
	
	protected void writeImageFile(String dataFolderPath, String filePath, File tempFile) throws IOException, IRException {
	    // Copies an already written temporary file instead of a byte array, after the same
	    // data-folder check.
	    FileUtils.copyFile(tempFile, resolveOutputFile(dataFolderPath, filePath));
	}

	private static File resolveOutputFile(String dataFolderPath, String filePath) throws IOException {
		// Both paths are made absolute and normalized so ".." segments collapse before comparing,
		// and Path.startsWith compares whole name elements. Example: filePath "image/../../x.gif"
		// normalizes to a path outside the folder and throws IOException.
		Path baseFolder = new File(dataFolderPath + "/").toPath().toAbsolutePath().normalize();
		File outputFile = new File(dataFolderPath + "/" + filePath);
		if (!outputFile.toPath().toAbsolutePath().normalize().startsWith(baseFolder)) {
			throw new IOException("Image file path is outside the data folder: " + filePath);
		}
		return outputFile;
	}

	protected String getURL(String baseURL, String filePath) {
		return baseURL + escapePath(filePath);
	}

	protected void ensureParentExists(String filePath) throws IRException {
		File file = new File(filePath);
		File parent = file.getParentFile();
		// Fails with CREATE_FOLDER_EXCEPTION when the path has no parent, or when the parent is
		// missing and mkdirs cannot create it.
		if (!(parent != null && (parent.exists() || parent.mkdirs()))) {
			throw new IRException(IRMessage.CREATE_FOLDER_EXCEPTION, file);
		}
	}

	/**
	 * Gets tenant ID + host name + BSE converted and MD5-hash them.
	 * @throws IRException 
	 */
	public String getApplicationPath() throws IRException {

		// BSE Converted, Package combination, Host name
		String bse = getPropertyValue("BSEConverted");
		String packageCombination = getPropertyValue("PackageCombination");
		String hostName = getPropertyValue("HostName");
		String tenantID = dataFile.getTenantID();
		
		// A null tenant ID becomes empty, so the hashed string then starts with "/".
		if (tenantID == null) {
			tenantID = "";
		}

		// Hash the string to 32 character alphanumeric string
		final String digestedTenantHostBSE = DigestUtils.md5Hex(tenantID + "/" + hostName + "/" + bse);
		return new StringBuilder(digestedTenantHostBSE).append("/").append(packageCombination).append("/").toString();
	}


	/*
	 * 
	 * Validates and escapes the path to return a valid URL
	 * 
	 * */
	private String escapePath(String fileSystemPath){

		String result = fileSystemPath;

		try {

			// The multi-argument URI constructor quotes characters not allowed in a path, and
			// always quotes '%' as %25; for example, a space becomes %20. getRawPath returns that
			// quoted form. If construction throws, the path is returned unescaped.
			URI uri = new URI(null,null,null,-1,fileSystemPath,null,null);

			result = uri.getRawPath();

		} catch (Exception e) {}

		return result;
	}

	/**
	 * @return Returns the imageFileName.
	 */
	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * @param imageFileName The imageFileName to set.
	 */
	@Override
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	/**
	 * @param imageBaseURL String
	 * @return the URL to the error.gif file.
	 */
	public static String getErrorImageURL(String imageBaseURL) {
		// replaceAll treats "image$" as a regex, so only a trailing "image" is replaced:
		// ".../app/image" becomes ".../app/error.gif". A URL not ending in "image" comes back
		// unchanged.
		return imageBaseURL.replaceAll("image$", ERROR_GIF);
	}

	/**
	 * 
	 * @param imageBaseURL String
	 * @return the URL to the empty.gif file.
	 */
	public static String getEmptyImageURL(String imageBaseURL) {
		return imageBaseURL.replaceAll("image$", EMPTY_GIF);
	}
	
	/**
	 * @return the URL to the error.gif file.
	 */
	public String getErrorImageURL() {
		return getErrorImageURL(dataFile.getDestinationURL());
	}

	/**
	 * @return the URL to the empty.gif file.
	 */
	public String getEmptyImageURL() {
		return getEmptyImageURL(dataFile.getDestinationURL());
	}

	public static String replaceIllegalCharacters(String guid) {
	    String legalGuid = guid;
        
        // Replace the percentage sign first since it is an illegal character as well
        legalGuid = legalGuid.replace("%", "%25%");
        
        // HashMap iteration order does not matter here, because no replacement text contains a key
        // character.
        for (Map.Entry<String, String> entry : getIllegalCharacterMap().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            legalGuid = legalGuid.replace(key, value);
        }
        return legalGuid;
	}
	
	public static String constructHashCode(String filename) {
	    // Only space characters are removed, at the ends and in every run inside, so "a b" and
	    // "ab" give the same result. String.hashCode may be negative, which gives a leading minus
	    // sign.
	    String strippedFilename = filename.trim().replaceAll(" +", "");
        return String.valueOf((new StringBuilder().append(strippedFilename)).toString().hashCode());
	}
	
	/**
	 * Synchronized so that concurrent first callers fill the map only once; the isEmpty check
	 * makes the fill lazy.
	 */
	private static synchronized Map<String, String> getIllegalCharacterMap() {
	    if (illegalCharacterMap.isEmpty()) {
	        setIllegalCharacterMap();
	    }
	    return illegalCharacterMap;
	}
	
	private static void setIllegalCharacterMap() {
	    final String illegalCharacters = "*?/&|<>$;{}\"`'";
	    final int length = illegalCharacters.length();
        
        for (int i = 0; i < length; i++) {
            final char ch = illegalCharacters.charAt(i);
            // Each character maps to "%" plus its uppercase hex code plus "%"; for example, '&'
            // becomes "%26%".
            illegalCharacterMap.put(String.valueOf(ch), "%" + Integer.toHexString(ch).toUpperCase() +  "%");
        }
	}

}
