package com.branerix.erpln.jca.sqlclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.resource.cci.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a BaanSQL query in the ERP backend over a JCA connection and fetches its rows in batches.
 * The request is
 * <pre>
 * &lt;query id="..." fetchSize="..." [fetch="next"]>
 *   &lt;text>query text&lt;/text> [&lt;parameters>] [&lt;layout>] [&lt;constructors>]
 * &lt;/query>
 * </pre>
 * and the reply is <code>&lt;dataset more="true|false">one element per row&lt;/dataset></code>.
 * While a reply says there are more rows, the next fetch asks for them with fetch="next".
 */
public class BaanSQLQuery {

	static final int FETCH_SIZE = 100;

	private Connection mConnection;
	private String mId;
	private String mQueryText;
	private Element mParameters;
	private Element mLayout;
	private Element mConstructors;
	private boolean mStarted;
	private boolean mMore;
	private Vector<Element> mDataset = new Vector<Element>();

	public void setQuery(String pId, String pQueryText) {
		mId = pId;
		mQueryText = pQueryText;
	}

	/**
	 * @param pParameters the parameter values, pLayout the shape of the rows, pConstructors the
	 *            queries of nested parts; each may be null
	 */
	public void setAdditionalInfo(Element pParameters, Element pLayout, Element pConstructors) {
		mParameters = pParameters;
		mLayout = pLayout;
		mConstructors = pConstructors;
	}

	public void attachConnection(Connection pConnection) {
		mConnection = pConnection;
	}

	public Connection detachConnection() {
		Connection connection = mConnection;
		mConnection = null;
		return connection;
	}

	/**
	 * Fetches all rows into the dataset.
	 */
	public void execute() throws Exception {
		Vector<Element> all = new Vector<Element>();
		mStarted = false;
		boolean more;
		do {
			more = executeSingleFetch();
			all.addAll(mDataset);
		} while (more);
		mDataset = all;
	}

	/**
	 * Fetches the next batch of rows into the dataset.
	 *
	 * @return whether there are more rows to fetch
	 */
	public boolean executeSingleFetch() throws Exception {
		if (mStarted && !mMore) {
			mDataset = new Vector<Element>();
			return false;
		}
		Document document = XmlUtil.newDocument();
		Element request = document.createElement("query");
		document.appendChild(request);
		request.setAttribute("id", mId);
		request.setAttribute("fetchSize", String.valueOf(FETCH_SIZE));
		if (mStarted) {
			request.setAttribute("fetch", "next");
		}
		XmlUtil.createChildElementWithText(request, "text", mQueryText);
		for (Element info : new Element[] { mParameters, mLayout, mConstructors }) {
			if (info != null) {
				request.appendChild(document.importNode(info, true));
			}
		}

		Vector<String> errors = new Vector<String>();
		byte[] result = ((ConnectionImpl) mConnection).executeSQLQuery(
				XmlUtil.toString(document, false).getBytes(StandardCharsets.UTF_8), errors);
		if (result == null || !errors.isEmpty()) {
			throw new Exception("BaanSQL query " + mId + " failed" + (errors.isEmpty() ? "" : ": " + String.join("\n", errors)));
		}
		Element reply = XmlUtil.newDocumentBuilder().parse(new ByteArrayInputStream(result)).getDocumentElement();
		mStarted = true;
		mMore = "true".equals(reply.getAttribute("more"));
		mDataset = new Vector<Element>();
		for (Element row = XmlUtil.getFirstChildElement(reply); row != null; row = XmlUtil.getNextSiblingElement(row)) {
			mDataset.add(row);
		}
		return mMore;
	}

	public Vector<Element> getDataset() {
		return mDataset;
	}
}
