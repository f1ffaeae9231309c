/*
 * Holds the mutable outcome of an OAuth check: a status code and a message, starting as OK with an
 * empty message. Each of error, unauthorized, badRequest and ok overwrites both and returns this,
 * so calls can chain and the last one wins, as in Authenticator.verify.
 */
package com.branerix.erpln.c4ws.util.oauth;

/**
 * Simple return value for OAuth verification.
 */
public class AuthorizationStatus {
    private enum Code {
        OK(200),
        ERROR(500),
        BAD_REQUEST(400),
        UNAUTHORIZED(401);

        private int m_value;

        Code(int value) {
            m_value = value;
        }
    }

    private Code m_errorCode = Code.OK;
    private String m_errorMessage = "";

    public boolean isOk() {
        return m_errorCode == Code.OK;
    }

    public AuthorizationStatus error(String errorMessage) {
        m_errorCode = Code.ERROR;
        m_errorMessage = errorMessage;

        return this;
    }

    public AuthorizationStatus unauthorized(String errorMessage) {
        m_errorCode = Code.UNAUTHORIZED;
        m_errorMessage = errorMessage;

        return this;
    }

    public AuthorizationStatus badRequest(String errorMessage) {
        m_errorCode = Code.BAD_REQUEST;
        m_errorMessage = errorMessage;

        return this;
    }

    public AuthorizationStatus ok() {
        m_errorCode = Code.OK;
        m_errorMessage = "";

        return this;
    }

    /**
     * Maps the code to its HTTP-style number: 200, 500, 400 or 401.
     */
    public int getErrorCode() {
        return m_errorCode.m_value;
    }

    @Override
    public String toString() {
        // For example, this gives UNAUTHORIZED[Invalid signature].
        return m_errorCode + "[" + m_errorMessage + "]";
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }
}
