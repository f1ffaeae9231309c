package com.garrarix.b3.boi1;

import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.w3c.dom.Element;

/*
 * This class can be used to iterate through the dataset returned by a BOI. It can handle either a given dataset
 * (Vector<Element>), or a dataset returned by a SQL query (BaanSQLQuery).
 */
public class XMLIterator implements Iterator {
	private BaanSQLQuery query;
	private Vector<Element> dataset;
	private boolean moreData = false;
	private int location = 0;
	Constructor<?> ctor;

	// Constructor for query
	XMLIterator(BaanSQLQuery query, Class<?> classType) throws Exception {
		this.query = query;
		// The class needs a public no-argument constructor; otherwise construction fails here, not
		// at the first element.
		ctor = classType.getConstructor();

		getDataSet();
	}

	// Constructor for element list
	XMLIterator(Vector<Element> dataset, Class<?> classType) throws Exception {
		// moreData stays false and query stays null, so this list is never refetched.
		this.dataset = dataset;
		ctor = classType.getConstructor();
	}

	// Execute a new fetch to get new set of data
	private void getDataSet() throws BoiException {
		try {
			moreData = query.executeSingleFetch();
			dataset = query.getDataset();

			location = 0;

			// If no more data available, detach the connection from the query
			if (moreData == false)
				query.detachConnection();

		} catch (Exception x) {
			throw new BoiException("Execute Baan SQL Query failed", x);
		}
	}

	@Override
	public boolean hasMoreElements() throws BoiException, BoiApplicationException {
		// Check if more is available
		if (this.moreData && this.location >= this.dataset.size()) {
			// If so, get the next record set
			getDataSet();
		}

		// Only one fetch is made per call, so a batch that comes back empty while more data is
		// flagged also ends iteration here.
		return this.location < this.dataset.size();
	}

	@Override
	public BusinessObject nextElement() throws BoiException {
		// Check if data available. If so, return next element
		if (hasMoreElements()) {
			try {
				BusinessObject obj = (BusinessObject) ctor.newInstance();
				obj.setInternalXMLContent(this.dataset.get(this.location));

				// Advanced only after the content is set, so an element that fails is not skipped.
				this.location++;
				return obj;
			} catch (Exception x) {
				throw new BoiException("Failed to create BusinessObject from Iterator", x);
			}
		} else {
			throw new BoiException("No more data to fetch");
		}
	}
}
