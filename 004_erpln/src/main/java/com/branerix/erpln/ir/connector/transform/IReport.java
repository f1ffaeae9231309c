package com.branerix.erpln.ir.connector.transform;

import com.branerix.erpln.ir.connector.ResultMessage;

/**
 * Interface to transform an LN report.
 */
public interface IReport {

	/**
	 * Transform the report.
	 * 
	 * @return Result message.
	 */
	ResultMessage transform();

}
