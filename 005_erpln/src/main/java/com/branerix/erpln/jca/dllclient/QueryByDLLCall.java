package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.util.XmlUtil;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A DLL function that returns a set of objects: its return value holds one element per object.
 */
public class QueryByDLLCall extends BaanDLLCall {

	public Vector<Element> executeQueryByDLL() throws BaanDLLCallException {
		execute();
		Vector<Element> objects = new Vector<Element>();
		Element result = XmlUtil.getFirstChildElement(getResponseXMLDocument().getDocumentElement());
		while (result != null && !"return".equals(result.getNodeName())) {
			result = XmlUtil.getNextSiblingElement(result);
		}
		for (Element object = result == null ? null : XmlUtil.getFirstChildElement(result); object != null;
				object = XmlUtil.getNextSiblingElement(object)) {
			objects.add(object);
		}
		return objects;
	}
}
