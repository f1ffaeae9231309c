/*
 * Checked exception for a failed connection that carries an integer reason besides the message;
 * the constants below are the reason codes that callers compare with getReason().
 */
package com.branerix.erpln.protocol;

public class BaanConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public final static int HOST_ERROR = 1;
    public final static int LOGIN_ERROR = 2;
    public final static int IPCBOOT_ERROR = 3;
    public final static int BSHELL_ERROR = 4;
    public final static int COMM_ERROR_BSHELL = 5;
    public final static int COMM_ERROR_HANDLER = 6;
    public final static int APPL_ERROR = 7;
    
    /**
     * Stored as given; the constructor does not check it against the constants.
     */
    private int m_reason;
    
    public BaanConnectionException(String msg, int reason) {
        super(msg);
        m_reason = reason;
    }
    
    public int getReason() {
        return m_reason;
    }

}
