package com.branerix.erpln.utils.oauth10;

import java.io.PrintWriter;

/**
 * Class to describe Authorization status in API
 *
 */
public class AuthorizationStatus {

    /**
     * Possible error status codes
     */
    private enum Code {
        OK(200), ERROR(500), BAD_REQUEST(400), UNAUTHORIZED(401);
        private int m_value;
        private Code(int value) {
            m_value = value;
        }        
    }

    private Code m_errorCode = Code.OK;
    private String m_errorMessage = "";

    /**
     * Whether this status is OK
     * 
     * @return whether this status is OK 
     */
    public boolean isOk () {
        return m_errorCode == Code.OK;
    }

    /**
     * Set OK status
     * 
     * @return object
     */
    public AuthorizationStatus ok() {
        m_errorCode = Code.OK;
        m_errorMessage = "";
        return this;
    }

    /**
     * Set a general error status and message
     * 
     * @param message error message to be returned to the caller
     * 
     * @return object
     */
    public AuthorizationStatus error(String message) {
        m_errorCode = Code.ERROR;
        m_errorMessage = message;
        return this;
    }

    /**
     * Set an unauthorized error status and message
     * 
     * @param message error message to be returned to the caller
     * 
     * @return object
     */
    public AuthorizationStatus unauthorized(String message) {
        m_errorCode = Code.UNAUTHORIZED;
        m_errorMessage = message;
        return this;
    }

    /**
     * Set a bad request error status and message
     * 
     * @param message error message to be returned to the caller
     * 
     * @return object
     */
    public AuthorizationStatus badRequest(String message) {
        m_errorCode = Code.BAD_REQUEST;
        m_errorMessage = message;
        return this;
    }

    public int getErrorCode() {
        return m_errorCode.m_value;
    }

    @Override
    public String toString() {
        return m_errorCode + "[" + m_errorMessage + "]";
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    /**
     * If this is not OK returns JSON encoded error message
     * 
     * @param writer PrintWriter to write output
     */
    public void printJson(PrintWriter writer) {
        if(!isOk()) {
            writer.append("{ \"code\": ").append(Integer.toString(m_errorCode.m_value));
            writer.append(", \"message\": \"").append(m_errorMessage).append("\" }");
        }        
    }
}
