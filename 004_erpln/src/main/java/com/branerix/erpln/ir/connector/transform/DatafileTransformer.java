/*
 * Picks a transformer for one data file. Main reports go to MainReport and all others to
 * RegularReport, each built with the same file, cache and destination. transform turns any
 * exception from building or running the transformer into a DATA_FILE_NOT_TRANSFERRED result
 * naming the originating file, and logs it with its cause.
 */
package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.ResultMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This transformer class will detect the type of report, and then create a transformer.
 */
public class DatafileTransformer {

	private static Logger logger = ESAPI.getLogger(DatafileTransformer.class);

	private final Datafile datafile;

	private final RetentionMap<String, Datafile> dataFileCache;

	private final String destinationLocation;

	public DatafileTransformer(Datafile datafile, RetentionMap<String, Datafile> dataFileCache,
			String location) {
		this.datafile = datafile;
		this.dataFileCache = dataFileCache;
		this.destinationLocation = location;
	}

	/**
	 * Transform the report.
	 * @return The result message.
	 */
	public ResultMessage transform() {
		ResultMessage resultMessage;
		// This is read outside the try, so an exception from it is not turned into a result
		// message.
		String origFile = datafile.getOriginatingFileName();
		try {
			if (datafile.isMainReport()) {
				resultMessage = new MainReport(datafile, dataFileCache, destinationLocation).transform();
			} else {
				resultMessage = new RegularReport(datafile, dataFileCache, destinationLocation).transform();
			}
		} catch (Exception e) {
			// The same message serves as the returned result and as the log text.
			resultMessage = new ResultMessage(IRMessage.DATA_FILE_NOT_TRANSFERRED, origFile);
			logger.error(Logger.EVENT_FAILURE, resultMessage.getLogDescription(), e);
		}
		return resultMessage;
	}

}
