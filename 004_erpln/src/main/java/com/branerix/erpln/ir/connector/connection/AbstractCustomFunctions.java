package com.branerix.erpln.ir.connector.connection;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.PropertyMap;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * abstract object that gets the datafile that needs custom functions applied.
 * 
 */
public abstract class AbstractCustomFunctions {
	public static final String ENCODING = "UTF-8";
	protected final Datafile dataFile;
	protected final ConnectionImpl connection;
	private final PropertyMap pm;

	/**
	 * Constructor.
	 * 
	 * @param dataFile
	 */
	public AbstractCustomFunctions(final Datafile dataFile) {
		this.dataFile = dataFile;
		// Holds the live property map, so properties added after construction are still found.
		pm = this.dataFile.getPropertyCache().getProperties();
		// The connection is read once here; a later setConnection on the data file is not seen by
		// this object.
		this.connection = dataFile.getConnection();
	}

	/**
	 * Retrieves the property from the properties cache.
	 * 
	 * @param property
	 *            the property name.
	 * @return String the extracted property value.
	 * @throws IRException
	 *             if the property is empty.
	 */
	public String getPropertyValue(final String property) throws IRException {
		final String propertyValue = pm.properties.get(property);
		// Only a missing or null value fails; an empty string is returned as is.
		if (null == propertyValue) {
			throw new IRException(IRMessage.EMPTY_REPORT_PROPERTY, property, dataFile.getName());
		}
		return propertyValue;
	}

	/**
	 * Get the bshell connection.
	 * 
	 * @return a bshell connection.
	 */
	public ConnectionImpl getConnection() {
		return connection;
	}

	/**
	 * Extract the text content from a function result node.
	 * 
	 * @param xmlString
	 *            the result node returned by the function execution.
	 * @return the text content of the first child of the root element.
	 * @throws IOException
	 * @throws IRException
	 */
	public String getResultFromNode(final String xmlString) throws IOException, IRException {
		Element node = null;
		try {
			node = XMLUtil.getSecureDocumentBuilderFactory().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xmlString.getBytes(ENCODING))).getDocumentElement();
		} catch (final ParserConfigurationException pce) {
			throw new IRException(IRMessage.FAULT, pce.getMessage());
		} catch (final SAXException e) {
			throw new IRException(IRMessage.FAULT, e.getMessage());
		}
		// Example: "<r>42</r>" returns "42". If the root has no child, getFirstChild is null and a
		// NullPointerException follows. If the first child is an element, its whole text content
		// is returned.
		return node.getFirstChild().getTextContent();
	}
}
