/*
 * Mutable holder for the log text that LogViewController fills and the logview page reads.
 */
package com.branerix.erpln.log.web;

import org.springframework.stereotype.Service;

@Service
public class LogViewData {
    private String m_LogText = null;
	
    public LogViewData(){
        m_LogText = null;
    }
	
    public String getLogText() {
		return m_LogText;
	}
	
    public void setLogText(String pLogText) {
		m_LogText = pLogText;
	}
}
