package com.branerix.erpln.jca;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Maps a user on a backend host to an ERP user. The map file has one entry a line:
 * "host user erpUser erpPassword", separated by white space; host "*" stands for every host; empty
 * lines and lines starting with '#' are skipped.
 */
public class PrincipalMap {
	private static Logger LOG = Logger.getLogger(PrincipalMap.class);
	private URL mUrl;
	private Map<String, PrincipalMapEntry> mEntries = new HashMap<String, PrincipalMapEntry>();

	public PrincipalMap(URL pUrl) {
		mUrl = pUrl;
	}

	/**
	 * @return false when the file cannot be read or has a line of another form
	 */
	public boolean init() {
		mEntries.clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(mUrl.openStream(), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\s+");
				if (fields.length != 4) {
					LOG.error("Invalid principal map line: " + fields[0] + " ...");
					return false;
				}
				mEntries.put(fields[0] + " " + fields[1], new PrincipalMapEntry(fields[2], fields[3]));
			}
			return true;
		} catch (IOException e) {
			LOG.error("Cannot read principal map " + mUrl, e);
			return false;
		}
	}

	public PrincipalMapEntry getEntry(String pBackendHost, String pUser) {
		PrincipalMapEntry entry = mEntries.get(pBackendHost + " " + pUser);
		return entry != null ? entry : mEntries.get("* " + pUser);
	}
}
