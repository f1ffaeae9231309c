package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One parameter (or the return value) of a DLL function call: name, scope ("in", "out",
 * "inout"), type ("string", "int", "i8", "r8", "xmlstring", "void", ...) and value. An
 * "xmlstring" parameter and a business element carry an XML node, the others text. After the
 * call an out or inout parameter holds the value the function returned.
 */
public class Parameter {

	private final String mName;
	private final String mScope;
	private String mType = "string";
	private boolean mBusinessElement;
	private int mStringLength;
	private String mValue = "";
	private Node mXMLValue;

	public Parameter(String pName, String pScope) {
		mName = pName;
		mScope = pScope;
	}

	public String getName() {
		return mName;
	}

	public String getScope() {
		return mScope;
	}

	public void setType(String pType) {
		mType = pType;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Marks the parameter as a business object: its value is the object's XML element.
	 */
	public void setIsBusinessElement() {
		mBusinessElement = true;
	}

	public void setStringLength(int pLength) {
		mStringLength = pLength;
	}

	/**
	 * @return whether the value is an XML node (business element or "xmlstring")
	 */
	public boolean isNode() {
		return mBusinessElement || "xmlstring".equals(mType);
	}

	public void setValue(String pValue) {
		mValue = pValue;
		mXMLValue = null;
	}

	public void setValue(long pValue) {
		setValue(String.valueOf(pValue));
	}

	public void setValue(Node pValue) {
		mXMLValue = pValue;
		mValue = null;
	}

	/**
	 * Sets the value from its text as the type needs it: parsed as XML for a node, checked as a
	 * number for "int", "i8" and "r8"; an empty number counts as 0.
	 */
	public void changeValue(String pValue) {
		String value = pValue == null ? "" : pValue.trim();
		if (isNode()) {
			try {
				setValue(value.isEmpty() ? null : XmlUtil.convertStringToNode(value));
			} catch (Exception e) {
				throw new IllegalArgumentException("No XML value for parameter " + mName + ": " + pValue, e);
			}
		} else if ("int".equals(mType) || "i8".equals(mType)) {
			setValue(value.isEmpty() ? 0 : Long.parseLong(value));
		} else if ("r8".equals(mType)) {
			setValue(String.valueOf(value.isEmpty() ? 0.0 : Double.parseDouble(value)));
		} else {
			setValue(pValue);
		}
	}

	public Node getXMLValue() {
		return mXMLValue;
	}

	/**
	 * @return the XML value as text, the plain value for a parameter without XML value
	 */
	public String getXMLValueAsString() {
		return mXMLValue == null ? mValue : XmlUtil.toString(mXMLValue, false);
	}

	/**
	 * Writes this parameter as a child of the request: a parameter element with name, scope,
	 * type (and length) attributes, holding the value of an in or inout parameter.
	 */
	void writeTo(Element pRequest) {
		Element parameter = pRequest.getOwnerDocument().createElement("parameter");
		parameter.setAttribute("name", mName);
		parameter.setAttribute("scope", mScope);
		parameter.setAttribute("type", mBusinessElement ? "element" : mType);
		if (mStringLength > 0) {
			parameter.setAttribute("length", String.valueOf(mStringLength));
		}
		if (!"out".equals(mScope)) {
			if (mXMLValue != null) {
				Node value = mXMLValue instanceof Document
						? ((Document) mXMLValue).getDocumentElement() : mXMLValue;
				parameter.appendChild(pRequest.getOwnerDocument().importNode(value, true));
			} else if (mValue != null) {
				parameter.setTextContent(mValue);
			}
		}
		pRequest.appendChild(parameter);
	}

	/**
	 * Takes the value the function returned from the reply's element for this parameter.
	 */
	void readFrom(Element pResult) {
		if (isNode()) {
			setValue(XmlUtil.getFirstChildElement(pResult));
		} else {
			setValue(pResult.getTextContent());
		}
	}

	/**
	 * @return the value as text
	 */
	@Override
	public String toString() {
		if (mValue != null) {
			return mValue;
		}
		return mXMLValue == null ? "" : getXMLValueAsString();
	}
}
