/*
 * Holds a numeric status with optional error messages and renders them as a small JSON object. The
 * object is built on the first toJSON call and cached after that.
 */
package com.branerix.erpln.rest.ims;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ApiStatus {


	private static final String OK_STATUS = "OK";
	private static final String FAILURE_STATUS = "FAIL";

	private int code;

	/**
	 * Stays the immutable empty list unless the constructor receives at least one message.
	 */
	private List<String> errorMessages = Collections.emptyList();

	private String json;


	public ApiStatus() {
		code = 200;
	}

	/**
	 * A null or empty varargs array keeps the empty list. Whether the status counts as OK depends
	 * only on the code, never on the messages.
	 */
	public ApiStatus(final int a_code, String... a_errorMessages) {
		code = a_code;
		if (a_errorMessages != null && a_errorMessages.length > 0) {
			errorMessages = Arrays.asList(a_errorMessages);
		}
	}

	public int getCode() {
		return code;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}



	public boolean isOK() {
		return code == 200;
	}


	/**
	 * Example: new ApiStatus(404, "bad \"id\"") gives {"status":"FAIL","code":404,"errors":["bad
	 * \"id\""]}. With code 200 the errors array is always empty, even when messages were passed.
	 */
	public String toJSON() {
		if (json == null) {
			StringBuilder l_json = new StringBuilder();

			l_json.append("{\"status\":\"");
			l_json.append( isOK() ? OK_STATUS : FAILURE_STATUS );
			l_json.append("\",\"code\":");
			l_json.append( String.valueOf(code) );
			l_json.append(",\"errors\":[");
			if ( !isOK() ) {
				boolean _first = true;
				for (String l_error : errorMessages) {
					if (_first) {
						_first = false;
					}
					else {
						l_json.append(",");
					}
					// only double quotes are escaped
					l_json.append("\"");
					l_json.append( l_error.replace("\"", "\\\"") );
					l_json.append("\"");
				}
			}
			l_json.append("]}");
			json = l_json.toString();
		}

		return json;
	}

}
