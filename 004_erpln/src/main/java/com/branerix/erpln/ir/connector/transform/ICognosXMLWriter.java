package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.transform.model.Column;
import com.branerix.erpln.ir.connector.transform.model.Row;

import java.io.OutputStream;
import java.net.URL;

/**
 * Interface to write data to the Cognos XML DataSet format.
 */
public interface ICognosXMLWriter {

	/**
	 * Create the Cognos XML DataSet.
	 * 
	 * @param outputStream
	 *            Stream the DataSet is written to.
	 */
	void createDataset(OutputStream outputStream) throws IRException;

	/**
	 * Start the metadata part of the DataSet for new column information.
	 * 
	 */
	void startMetadata() throws IRException;

	/**
	 * Add a new column to the current list of columns.
	 * 
	 * @param aColumn
	 *            Instance of the Column data.
	 */
	void addColumn(Column aColumn) throws IRException;

	/**
	 * End the metadata part of the DataSet for new column information.
	 * 
	 */
	void endMetadata() throws IRException;

	/**
	 * Start the data part of the DataSet for new data row information.
	 * 
	 */
	void startData() throws IRException;

	/**
	 * Add a new data row to the current list of data rows.
	 * 
	 * @param row
	 *            Instance of the Row data.
	 */
	void addRow(Row row) throws IRException;

	/**
	 * End the data part of the DataSet for new data row information.
	 * 
	 */
	void endData() throws IRException;

	/**
	 * Close the DataSet.
	 */
	void closeDataset() throws IRException;

	/**
	 * Get the output folder of the Cognos XML DataSet.
	 * 
	 * @return URL of the output folder.
	 */
	URL getOutputFolder();

}
