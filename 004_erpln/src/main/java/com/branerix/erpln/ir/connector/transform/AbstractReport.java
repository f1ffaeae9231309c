/*
 * Base class for report transformers. It holds the data file, a cache of data files keyed by
 * string, and a destination location, all set once in the constructor. getInputStream opens a
 * named file through the data file's connection. For runtime files it decompresses the whole LZC
 * stream into memory and returns a byte-array stream over the result. Any failure is logged, the
 * open stream is closed, and an IRException is thrown.
 */
package com.branerix.erpln.ir.connector.transform;

import com.googlecode.compress_j2me.lzc.LZCInputStream;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public abstract class AbstractReport implements IReport {

	private static Logger logger = ESAPI.getLogger(AbstractReport.class);

	protected final Datafile dataFile;

	protected final RetentionMap<String, Datafile> dataFileCache;

	protected final String destinationLocation;

	public AbstractReport(Datafile dataFile, RetentionMap<String, Datafile> dataFileCache, String destination) {
		super();
		this.dataFile = dataFile;
		this.dataFileCache = dataFileCache;
		destinationLocation = destination;
	}

	/**
	 * Open the given file for reading. Runtime files are decompressed in memory first.
	 * 
	 * @return the requested file stream.
	 * @throws IRException
	 *             Upon any exception.
	 */
	public InputStream getInputStream(String dataFileName) throws IRException {
		InputStream is = null;
		try {
			// Read once and used twice: negated as the second argument to openForRead, and again
			// to decide whether to decompress.
			boolean isRuntimeFile = dataFile.isRuntimeFile();
			is = dataFile.getConnection().openForRead(dataFileName, !isRuntimeFile);
			if (isRuntimeFile) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				LZCInputStream.uncompress(is, os);
				// The compressed source is closed here because the caller gets only the in-memory
				// replacement and never sees this stream.
				is.close();
				is = new ByteArrayInputStream(os.toByteArray());
				if (logger.isInfoEnabled()) {
					logger.info(Logger.EVENT_SUCCESS, String.format("Subreport file '%s' decompressed.", dataFileName));
				}
			}
		} catch (Exception ex) {
			logger.error(Logger.EVENT_FAILURE, String.format("Unable to open input stream '%s'", dataFileName), ex);
			// is is null if openForRead failed; otherwise it is whichever stream was open when the
			// failure happened.
			if (is != null) {
				try {
					is.close();
				} catch (Exception closeEx) {
					// ignore, the original failure is reported below
				}
			}
			// Only the exception message is carried on; the cause and stack trace reach the log
			// only.
			throw new IRException(IRMessage.FAULT, ex.getMessage());
		}
		return is;
	}

}
