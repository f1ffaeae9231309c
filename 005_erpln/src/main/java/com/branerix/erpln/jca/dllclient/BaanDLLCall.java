package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls one function of a DLL in the ERP backend over a JCA connection. The request is
 * <pre>
 * &lt;dllcall dll="..." function="..." returnType="...">
 *   &lt;parameter name="..." scope="in|out|inout" type="..." [length="..."]>value&lt;/parameter> ...
 * &lt;/dllcall>
 * </pre>
 * and the reply is
 * <pre>
 * &lt;dllresult>&lt;return>value&lt;/return>&lt;parameter name="...">value&lt;/parameter> ...&lt;/dllresult>
 * </pre>
 * where the parameter elements give the values of the out and inout parameters. An XML value ("xmlstring", business
 * element) is the element inside; other values are text. The messages the backend reports go to
 * getErrors().
 */
public class BaanDLLCall {
	private static final Logger LOG = Logger.getLogger(BaanDLLCall.class);

	private static final Parameter[] NO_PARAMETERS = new Parameter[0];

	private Connection mConnection;
	private DocumentBuilder mDocBuilder;
	private String mDll;
	private String mFunction;
	private String mReturnType = "string";
	private Parameter[] mParameters = NO_PARAMETERS;
	private Parameter mReturnParameter;
	private Document mResponse;
	private final Vector<String> mErrors = new Vector<String>();

	public BaanDLLCall() {
		this(null, null);
	}

	/**
	 * @param pDocBuilder parses the replies; null for a new one
	 */
	public BaanDLLCall(Connection pConnection, DocumentBuilder pDocBuilder) {
		mConnection = pConnection;
		mDocBuilder = pDocBuilder;
	}

	public void attachConnection(Connection pConnection) {
		mConnection = pConnection;
	}

	public Connection detachConnection() {
		Connection connection = mConnection;
		mConnection = null;
		return connection;
	}

	public void setDLL(String pDll) {
		mDll = pDll;
	}

	public void setFunction(String pFunction) {
		mFunction = pFunction;
	}

	public String getFunction() {
		return mFunction;
	}

	/**
	 * @param pReturnType type of the function's return value, "string" when not set
	 */
	public void setReturnType(String pReturnType) {
		mReturnType = pReturnType;
	}

	public void setParameters(Parameter[] pParameters) {
		mParameters = pParameters == null ? NO_PARAMETERS : pParameters;
	}

	public Parameter[] getParameters() {
		return mParameters;
	}

	public void execute() throws BaanDLLCallException {
		if (mConnection == null) {
			throw new BaanDLLCallException("No connection attached");
		}
		Document document = XmlUtil.newDocument();
		Element request = document.createElement("dllcall");
		document.appendChild(request);
		request.setAttribute("dll", mDll);
		request.setAttribute("function", mFunction);
		request.setAttribute("returnType", mReturnType);
		for (Parameter parameter : mParameters) {
			parameter.writeTo(request);
		}
		mReturnParameter = new Parameter("return", "out");
		mReturnParameter.setType(mReturnType);

		mErrors.clear();
		mResponse = null;
		byte[] result;
		try {
			byte[] requestBytes = XmlUtil.toString(document, false).getBytes(StandardCharsets.UTF_8);
			result = ((ConnectionImpl) mConnection).executeBaanDll(requestBytes, mErrors);
		} catch (ResourceException e) {
			throw new BaanDLLCallException("DLL call " + mDll + "." + mFunction + " failed: " + e.getMessage(), e);
		}
		if (!mErrors.isEmpty()) {
			LOG.warn("DLL call " + mDll + "." + mFunction + " reported: " + mErrors);
		}
		if (result == null) {
			throw new BaanDLLCallException("DLL call " + mDll + "." + mFunction + " gave no result"
					+ (mErrors.isEmpty() ? "" : ": " + String.join("\n", mErrors)));
		}
		try {
			if (mDocBuilder == null) {
				mDocBuilder = XmlUtil.newDocumentBuilder();
			}
			mResponse = mDocBuilder.parse(new ByteArrayInputStream(result));
		} catch (Exception e) {
			throw new BaanDLLCallException("Reply of DLL call " + mDll + "." + mFunction + " is no XML", e);
		}
		for (Element element = XmlUtil.getFirstChildElement(mResponse.getDocumentElement()); element != null;
				element = XmlUtil.getNextSiblingElement(element)) {
			if ("return".equals(element.getNodeName())) {
				mReturnParameter.readFrom(element);
			} else {
				for (Parameter parameter : mParameters) {
					if (!"in".equals(parameter.getScope()) && parameter.getName().equals(element.getAttribute("name"))) {
						parameter.readFrom(element);
					}
				}
			}
		}
	}

	public Parameter getReturnParameter() {
		return mReturnParameter;
	}

	public String getReturnStringValue() {
		return mReturnParameter == null ? null : mReturnParameter.toString();
	}

	/**
	 * @return the return value as a number, 0 when it is empty
	 */
	public int getReturnIntValue() {
		String value = getReturnStringValue();
		return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * @return the parsed reply of the last call; its nodes are the XML values of the parameters
	 */
	public Document getResponseXMLDocument() {
		return mResponse;
	}

	public boolean hasErrors() {
		return !mErrors.isEmpty();
	}

	public Collection<String> getErrors() {
		return mErrors;
	}
}
