package com.branerix.ln.azrouting;

/**
 * HTTP response details
 */
public class HttpResponse
{
    private int m_responseCode;
    private String m_responseBody;

    /**
     * Constructor
     */
    public HttpResponse()
    {
        // -1 marks "no status set". It never equals 200, so callers treat it as failure. The body
        // starts empty rather than null, so length checks need no null test.
        m_responseCode = -1;
        m_responseBody = "";
    }

    /**
     * Set the HTTP response code.
     * @param responseCode the response to set
     */
    public void setResponseCode(final int responseCode)
    {
        m_responseCode = responseCode;
    }

    /**
     * @return the HTTP response code
     */
    public int getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * Set the HTTP response body.
     * @param responseBody the body to set
     */
    public void setResponseBody(final String responseBody)
    {
        m_responseBody = responseBody;
    }

    /**
     * @return the HTTP response body
     */
    public String getResponseBody()
    {
        return m_responseBody;
    }
}
