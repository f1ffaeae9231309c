package com.branerix.erpln.util;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.branerix.erpln.util.encryption.PasswordEncryption;

/**
 * Reads the connection points of a connectionpoints.xml file and keeps them until the file
 * changes or cleanup() is called. The file:
 * <pre>
 * &lt;connectionpoints&gt;
 *   &lt;connectionpoint name="LN" host="127.0.0.1" port="7150" timerdelay="0" maxconnections="10"
 *                    maxreferences="1" maxthreads="0"&gt;
 *     &lt;activation type="socket" company="0" user="" password="" bse="" bshell="" environment=""
 *                 daemonoptions=""/&gt;
 *   &lt;/connectionpoint&gt;
 *   &lt;alias name="LN_100" linkto="LN" company="100"/&gt;
 * &lt;/connectionpoints&gt;
 * </pre>
 * A password is stored encrypted with PasswordEncryption; one that does not decrypt is taken as
 * clear text. A missing attribute gives null, or the default number of the spec.
 */
public class ConnectionPointsManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger LOG = Logger.getLogger(ConnectionPointsManager.class);

	private String mLocation;
	private long mLoadedModified = -1;
	private Map<String, ConnectionPoint> mConnectionPoints = new LinkedHashMap<String, ConnectionPoint>();

	public synchronized void setConnectionPointsLocation(String path) {
		mLocation = path;
		cleanup();
	}

	/**
	 * Reads the file when it was not read yet or has changed since; without a file there are no
	 * connection points.
	 */
	public synchronized void load() {
		if (mLocation == null) {
			return;
		}
		File file = new File(mLocation);
		long modified = file.isFile() ? file.lastModified() : 0;
		if (modified == mLoadedModified) {
			return;
		}
		Map<String, ConnectionPoint> points = new LinkedHashMap<String, ConnectionPoint>();
		if (modified != 0) {
			LOG.debug("load connection points from " + mLocation);
			try {
				Document document = XmlUtil.newDocumentBuilder().parse(file);
				for (Element e = XmlUtil.getFirstChildElement(document.getDocumentElement()); e != null; e = XmlUtil.getNextSiblingElement(e)) {
					ConnectionPoint point = read(e);
					if (point != null) {
						points.put(point.getName(), point);
					}
				}
			} catch (Exception e) {
				LOG.error("Cannot read connection points from " + mLocation + ": " + e.getMessage(), e);
			}
		} else {
			LOG.debug("no connection points file " + mLocation);
		}
		mConnectionPoints = points;
		mLoadedModified = modified;
	}

	private static ConnectionPoint read(Element e) {
		String name = text(e, "name");
		if ("alias".equals(e.getTagName())) {
			return new ConnectionPoint(name, text(e, "linkto"), number(e, "company", -1));
		}
		if (!"connectionpoint".equals(e.getTagName())) {
			return null;
		}
		ConnectionPointActivation activation = null;
		Element a = XmlUtil.getFirstChildElement(e);
		if (a != null && "activation".equals(a.getTagName())) {
			activation = new ConnectionPointActivation(text(a, "type"), number(a, "company", -1),
					text(a, "daemonoptions"), text(a, "user"), password(text(a, "password")), text(a, "bse"),
					text(a, "bshell"), text(a, "environment"));
		}
		return new ConnectionPoint(name, text(e, "host"), number(e, "port", 0), number(e, "timerdelay", 0),
				number(e, "maxconnections", 0), number(e, "maxreferences", 1), number(e, "maxthreads", 0), activation);
	}

	private static String text(Element e, String attribute) {
		return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
	}

	private static int number(Element e, String attribute, int defaultValue) {
		String value = text(e, attribute);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	private static String password(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		try {
			return PasswordEncryption.getDecryptedPasswords(value);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	/**
	 * Forgets the connection points, so that the next load() reads the file again.
	 */
	public synchronized void cleanup() {
		mConnectionPoints = new LinkedHashMap<String, ConnectionPoint>();
		mLoadedModified = -1;
	}

	/**
	 * @return the connection point of that name, or null
	 */
	public synchronized ConnectionPoint getCP(String name) {
		return mConnectionPoints.get(name);
	}

	public synchronized Map<String, ConnectionPoint> getConnectionPoints() {
		return mConnectionPoints;
	}
}
