/*
 * Serializes one DOM element with a transformer from XmlUtil into an in-memory UTF-8 byte buffer
 * while constructing; callers then take the bytes with getBytes and close the buffer when done.
 */
package com.branerix.erpln.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes an element as UTF-8 XML bytes, e.g. to hand a request to the ERP backend.
 */
public class DomSerializer implements AutoCloseable {
	private ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

	public DomSerializer(Element element) throws IOException {
		try {
			Transformer transformer = XmlUtil.newTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(element), new StreamResult(mOutput));
		} catch (TransformerException e) {
			// Transformer failures are rethrown as IOException with the cause kept, so the
			// constructor throws a single checked type.
			throw new IOException(e);
		}
	}

	public byte[] getBytes() {
		return mOutput.toByteArray();
	}

	@Override
	public void close() throws IOException {
		mOutput.close();
	}
}
