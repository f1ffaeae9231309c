package com.branerix.erpln.ir.connector.connection;

import com.branerix.erpln.ir.connector.ConnectorConstants;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.jca.ConnectionImpl;

import java.io.File;
import java.io.FileFilter;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Cache checker, which determines the data files, images and other files which
 * are no longer retained in the cache and removes them.
 * 
 */
public class RetentionCacheChecker extends TimerTask {

	// Creates a new instance of logger specifically for this class
	private static Logger logger = ESAPI.getLogger(RetentionCacheChecker.class);
	/**
	 * Appended to a data file name, so every file whose name starts with that name matches.
	 */
	private static final String DATAFILE_WILDCARD = "*";
	private final RetentionMap<String, Datafile> dataFileCache;

	private final String targetFilePath;

	/**
	 * Constructor.
	 * 
	 * @param dataFileCache
	 *            the map of cached data files
	 * @param filePath
	 *            the path of the files to be monitored
	 */
	public RetentionCacheChecker(final RetentionMap<String, Datafile> dataFileCache, final String filePath) {
		this.targetFilePath = filePath;
		this.dataFileCache = dataFileCache;
	}

	/**
	 * Called by the timer; removes objects older than one day.
	 */
	@Override
	public void run() {
		try {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format("Retention time check on %s cached data file(s)",
						dataFileCache.size()));
			}
			// 86400000 ms = 24 × 60 × 60 × 1000, one day.
			cleanTemporaryObjects(ConnectorConstants.CACHE_RETENTION_TIME);
		} catch (final Throwable t) {
			// Catching all Throwables including Errors and RuntimeExceptions as
			// well as Exceptions
			logger.error(Logger.EVENT_FAILURE, "Unexpected error when checking for outdated files", t);
		}
	}

	/**
	 * Clean all the temporary objects, which are retained longer than the given
	 * retentionTime.
	 * 
	 * @param retentionTime
	 *            how long the sensitive items are to be retained.
	 */
	public void cleanTemporaryObjects(final long retentionTime) {
		// Cache entries are expired first, deleting their files by name. The pass by last-modified
		// time then removes leftovers that no cache entry covers.
		cleanRetentionCachedObjects(retentionTime);
		cleanOtherOutdatedObjects(retentionTime);
	}

	/**
	 * Delete all datafiles that belong to a certain connection from the cache,
	 * i.e. each cached {@link Datafile} object needs to match the connection it
	 * is compared to.
	 * 
	 * @param connection
	 *            Cached bshell connection.
	 */
	public void deleteDatafilesForConnection(final ConnectionImpl connection) {
		for (final Iterator<Datafile> it = dataFileCache.values().iterator(); it.hasNext();) {
			final Datafile datafile = it.next();
			// Identity comparison: only data files holding this exact connection object are
			// removed.
			if (datafile.getConnection() == connection) {
				try {
					if (logger.isInfoEnabled()) {
						logger.info(Logger.EVENT_UNSPECIFIED,
								String.format("Removing datafile '%s' for closed bshell connection.", datafile.getName()));
					}
					deleteDataFiles(datafile.getName());
					// The entry is removed only after its files are handled. An exception keeps it
					// cached, and the loop moves on to the next data file.
					it.remove();
				} catch (final Exception ex) {
					logger.error(Logger.EVENT_FAILURE, "Unexpected exception while deleting data files", ex);
				}
			}
		}
	}

	/**
	 * Clean all the cached data files which were not retrieved within the
	 * given retentionTime.
	 * 
	 * @param retentionTime
	 *            how long the sensitive items are to be retained.
	 */
	private void cleanRetentionCachedObjects(final long retentionTime) {
		// Compute the time diff between now and the last access
		final long now = new Timestamp(new Date().getTime()).getTime();
		// Iterating the entry set does not go through RetentionMap.get, so this scan does not
		// refresh the timestamps it checks.
		final Set<Map.Entry<String, Datafile>> dataFileSet = dataFileCache.entrySet();
		try {
			for (final Iterator<Map.Entry<String, Datafile>> it = dataFileSet.iterator(); it.hasNext();) {
				final Map.Entry<String, Datafile> dataFile = it.next();
				final Datafile cachedFile = dataFile.getValue();
				// Strictly older than retentionTime. Example: a file last retrieved 25 hours ago
				// with a one-day limit is removed.
				if ((now - cachedFile.getLastRetrievalTimeStamp()) > retentionTime) {
					if (logger.isInfoEnabled()) {
						logger.info(Logger.EVENT_UNSPECIFIED,
								String.format("Cleaning cache for data file '%s'.", cachedFile.getName()));
					}
					// Remove the files on disk that belong to this data file
					deleteDataFiles(cachedFile.getName());
					it.remove();
					if (logger.isInfoEnabled()) {
						logger.info(Logger.EVENT_SUCCESS,
								String.format("Datafile '%s' removed from cache.", cachedFile.getName()));
					}
				}
			}
		} catch (final Exception e) {
			// One failure ends this pass; the remaining entries are checked on the next run.
			logger.error(Logger.EVENT_FAILURE, "An unforseen exception occurs while cleaning the retention cache.", e);
		}

	}

	/**
	 * Delete the files in the target path whose names start with the given
	 * file name.
	 * 
	 * @param fileName
	 *            the name of the data file.
	 */
	private void deleteDataFiles(final String fileName) {
		// Prefix match: for "abc", both "abc.xml" and "abc-p" are deleted.
		final FileFilter fileFilter = new WildcardFileFilter(fileName + DATAFILE_WILDCARD);
		final File[] files = new File(targetFilePath).listFiles(fileFilter);

		for (int i = 0; i < files.length; i++) {
			final File f = files[i];
			removeFileFromFileSystem(f);
		}
	}

	/**
	 * Delete all the files in the file cache folder which are no longer
	 * retained but not in the data file cache.
	 * 
	 * @param retentionTime
	 *            the retention time of files
	 */
	private void cleanOtherOutdatedObjects(final long retentionTime) {
		// Compute the time diff between now and the last modification
		final long now = new Timestamp(new Date().getTime()).getTime();
		// Clean report output files
		if (null != targetFilePath) {
			// Report output files are chosen by name suffix and age only, regardless of the data
			// file cache.
			final FileFilter fileFilter = new WildcardFileFilter(
					new String[] { "*-l", "*-p", "*-i", "*-f", "*.pdf" });
			final File[] files = new File(targetFilePath).listFiles(fileFilter);

			for (int i = 0; i < files.length; i++) {
				final File f = files[i];
				// Age comes from the last-modified time, not from any retrieval time.
				if ((now - f.lastModified()) > retentionTime) {
					removeFileFromFileSystem(f);
				}
			}
		}
		// Clean image files
		cleanImages(
				new File(targetFilePath + "/" + "image"),
				retentionTime, now);

		// Clean the image directories of all sub directories of the target path
		final FileFilter directoryFilter = new FileFilter() {
			@Override
			public boolean accept(final File file) {
				return file.isDirectory();
			}
		};
		// The "image" folder of each direct subdirectory is cleaned as well.
		final File[] directories = new File(targetFilePath).listFiles(directoryFilter);

		for (int i = 0; i < directories.length; i++) {
			cleanImages(new File(directories[i], "image"), retentionTime, now);
		}

	}

	/**
	 * Clean image directories or files.
	 * 
	 * @param file
	 *            image file or image directory.
	 * @param retentionTime
	 * @param now
	 *            current timestamp
	 * 
	 */
	private void cleanImages(final File file, final long retentionTime, final long now) {
		// A path that does not exist is neither a directory nor a file, so it is skipped.
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			// Recurses into subdirectories. Only files are deleted; directories remain even when
			// empty.
			for (final File lFile : file.listFiles()) {
				cleanImages(lFile, retentionTime, now);
			}
		} else if (file.isFile() && (now - file.lastModified()) > retentionTime) {
			removeFileFromFileSystem(file);
		}

	}

	/** Deletes a file or at least tries to, logs a message if it succeeds. */
	private void removeFileFromFileSystem(final File file) {
		// Missing or read-only files are skipped silently, and a failed delete is not logged
		// either.
		if (file.exists() && file.canWrite()) {
			if (file.delete()) {
				if (logger.isInfoEnabled()) {
					logger.info(Logger.EVENT_SUCCESS, String.format("File '%s' removed from file system.", file.getPath()));
				}
			}
		}
	}

}
