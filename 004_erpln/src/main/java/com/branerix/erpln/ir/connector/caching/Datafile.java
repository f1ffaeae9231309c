package com.branerix.erpln.ir.connector.caching;

import com.branerix.erpln.jca.ConnectionImpl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Datafile object contains a set of properties for one specific file
 * retrieval/creation request.
 * 
 */
public class Datafile {

	private static final String LANGUAGE_ISO_SEPARATOR = "-";
	private static final char DOT = '.';

	/**
	 * Stays false until setUSLocale() runs; subclasses may read this field directly.
	 */
	protected boolean isUSLocale;

	private final String name;
	private final PropertyCache propCache = new PropertyCache();
	private ConnectionImpl connection;
	private String originatingFileName;
	private long lastRetrievalTimeStamp;
	private String sessionID;
	private String targetFilePath;
	private String destinationURL;
	// Fields used for every file related to the print job:
	private String irEndPoint;
	private String irCredentials;

	private String tenantID;
	/**
	 * Created lazily by addError, so it stays null for data files that never record an error.
	 */
	private List<String> errorMessages;

	/**
	 * Constructor with only file name.
	 * 
	 * @param name
	 *            string with filename.
	 */
	public Datafile(final String name) {
		this.name = name;
	}

	/**
	 * Getter for the property cache
	 * 
	 * @return propCache
	 */
	public PropertyCache getPropertyCache() {
		return propCache;
	}

	/**
	 * Get name of the file.
	 * 
	 * @return string with name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the belonging connection.
	 * 
	 * @return ConnectionImpl with the connection.
	 */
	public ConnectionImpl getConnection() {
		return connection;
	}

	/**
	 * Set the belonging connection.
	 * 
	 * @param connection
	 */
	public void setConnection(final ConnectionImpl connection) {
		this.connection = connection;
	}

	/**
	 * Get the name of the file where this Datafile originates from on the Infor
	 * ERP LN Server.
	 * 
	 * @return the originating filename
	 */
	public String getOriginatingFileName() {
		return this.originatingFileName;
	}

	/**
	 * Set the name of the file where this Datafile originates from on the Infor
	 * ERP LN Server.
	 * 
	 * @param originatingFileName
	 */
	public void setOriginatingFileName(final String originatingFileName) {
		this.originatingFileName = originatingFileName;
	}

	/**
	 * Does the locale of this Data File use a dot as decimal separator?
	 * 
	 * @return boolean that is true if the decimal separator is a dot.
	 */
	public boolean isUSLocale() {
		return isUSLocale;
	}

	/**
	 * This method will set the value of the boolean isUSLocale, based on the
	 * decimal separator of the locale given by the LanguageISO property.
	 */
	public void setUSLocale() {
		// Determine the Java Locale from the LanguageISO property
		final String languageISO = getPropertyCache().getProperties().properties.get(IProperty.LANGUAGE_ISO);

		// Language and country are separated by '-'.
		final String[] parts = languageISO.split(LANGUAGE_ISO_SEPARATOR);

		// Requires the LanguageISO property: if it is absent, languageISO is null and the split
		// above throws a NullPointerException. Only the first two parts are used, so "en-US" gives
		// Locale("en", "US") and "de" gives Locale("de").
		final Locale lc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		final DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(lc);
		final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

		// Example: "en-US" formats 1.5 with '.', so this is true; "de-DE" uses ',', so it is
		// false.
		isUSLocale = symbols.getDecimalSeparator() == DOT;
	}

	/**
	 * Returns the already set {@link #originatingFileName}, in order to
	 * indicate whether it is a runtime or build time file.
	 * 
	 * @return <code>true</code> for runtime file, or <code>false</code> for
	 *         build time file.
	 */
	public boolean isRuntimeFile() {
		// Case-insensitive substring test, so "ier", "IER" or "Ier" anywhere in the name means
		// build time. Throws a NullPointerException if no originating file name has been set.
		return !getOriginatingFileName().toLowerCase().contains("ier");
	}

	/**
	 * Returns true if the filename ends with "_main.xml" or "_main". It returns
	 * false otherwise.
	 * 
	 * @return true if the filename of the Datafile is a Main-Report. False
	 *         otherwise.
	 */
	public boolean isMainReport() {
		// Case-sensitive suffix test, so "x_MAIN.xml" is not a main report. Requires
		// originatingFileName to be set.
		return this.originatingFileName.endsWith("_main.xml")
				|| this.originatingFileName.endsWith("_main");
	}

	/**
	 * Setting IR endpoint.
	 * 
	 * @param endPoint
	 *            the endPoint of the Infor Reports endpoint.
	 */
	public void setIrEndpoint(final String endPoint) {
		this.irEndPoint = endPoint;
	}

	/**
	 * Get the configured Infor Reports endpoint.
	 * 
	 * @return endpoint
	 */
	public String getIrEndpoint() {
		return irEndPoint;
	}

	/**
	 * Setting of credentials, for Infor Reports server.
	 * 
	 * @param credentials
	 */
	public void setCredentials(final String credentials) {
		this.irCredentials = credentials;
	}

	/**
	 * Getting of credentials.
	 * 
	 * @return string with credentials.
	 */
	public String getIrCredentials() {
		return this.irCredentials;
	}

	/**
	 * Retrieve the timestamp the data file was last retrieved.
	 * 
	 * @return long value
	 */
	public long getLastRetrievalTimeStamp() {
		return lastRetrievalTimeStamp;
	}

	/**
	 * Store the last moment the current data file was retrieved.
	 * 
	 * @param lastRetrievalTimeStamp
	 */
	public void setLastRetrievalTimeStamp(final long lastRetrievalTimeStamp) {
		// RetentionMap also writes this on every put and get, and RetentionCacheChecker reads it
		// to expire the cache entry.
		this.lastRetrievalTimeStamp = lastRetrievalTimeStamp;
	}

	/**
	 * Get the session id for erp retrieval of the current file.
	 * 
	 * @return the string session id
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Remember the session id for the current data file retrieval.
	 * 
	 * @param sessionID
	 *            the session id
	 */
	public void setSessionID(final String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Set target path where file will be saved on destination folder.
	 * 
	 * @param trgFilePath
	 */
	public void setTargetFilePath(final String trgFilePath) {
		this.targetFilePath = trgFilePath;
	}

	/**
	 * Get the target path where file will be saved on destination folder.
	 * 
	 * @return string with file path.
	 */
	public String getTargetFilePath() {
		return this.targetFilePath;
	}

	/**
	 * Set the destination folder url of current file.
	 * 
	 * @param destURL
	 */
	public void setDestinationURL(final String destURL) {
		this.destinationURL = destURL;
	}

	/**
	 * Get destination folder url of current file.
	 * 
	 * @return string with url.
	 */

	public String getDestinationURL() {
		return this.destinationURL;
	}

	/**
	 * Gets the tenantID
	 * 
	 * @return tenantID
	 */
	public String getTenantID() {
		return tenantID;
	}

	/**
	 * Set the tenantID
	 * 
	 * @param tenantID
	 */
	public void setTenantID(final String tenantID) {
		this.tenantID = tenantID;
	}

	/**
	 * Collect errors.
	 * 
	 * @param error
	 */
	public void addError(final String error) {
		if (null == errorMessages) {
			errorMessages = new ArrayList<String>();
		}

		errorMessages.add(error);
	}

	/**
	 * Get errors occurred in this datafile.
	 * 
	 * @return List with errors.
	 */
	public List<String> getErrors() {
		if (null != errorMessages) {
			// Returns the live list, so callers see later additions, and clearErrors empties what
			// they hold.
			return errorMessages;
		} else {
			// Immutable empty list; callers must not add to it.
			return Collections.emptyList();
		}
	}

	/**
	 * Cleaning the errors stored within this datafile.
	 */
	public void clearErrors() {
		if (null != errorMessages) {
			// Keeps the same list instance, so lists already returned by getErrors stay valid and
			// become empty.
			errorMessages.clear();
		}
	}

}
