/*
 * An exception that carries an HTTP status and a client-facing message, and renders itself as the
 * JSON error body. The nested Error enum pairs each status with a String.format template. get()
 * builds an exception whose message is still the raw template, and format() then fills in the
 * placeholders. toJsonString produces {"error":{"message":..., "cause":[...]}}, where the cause
 * array appears only when a cause exists.
 */
package com.branerix.erpln.rest.bde;

import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonBdeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Descriptions of all kinds of errors that can be thrown by the
     * JsonBdeServlet or JsonBdeHandler.
     */
    public static enum Error {
        OAUTH_FAILURE(HttpServletResponse.SC_FORBIDDEN, "OAuth authentication failure"),
        /**
         * Each %s placeholder is filled in order by format(); BDE_NOT_DEPLOYED needs two
         * arguments, the name and then the backend.
         */
        INVALID_ENDPOINT(HttpServletResponse.SC_NOT_FOUND, "URL '%s' is not supported"),
        BDE_NOT_DEPLOYED(HttpServletResponse.SC_NOT_FOUND, "BDE '%s' has not been deployed for connection '%s'"),
        INVALID_HTTP_METHOD(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method '%s' is not allowed"),
        NOT_ACCEPTABLE(HttpServletResponse.SC_NOT_ACCEPTABLE, "'Accept' header ('%s') does not allow JSON"),
        WRONG_CONTENT_TYPE(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported Content-Type: '%s'");

        private int status;
        private String template;

        private Error(int httpStatus, String messageTemplate)
        {
            this.status = httpStatus;
            this.template = messageTemplate;
        }

        public int getStatus()
        {
            return status;
        }

        public String getMessageTemplate()
        {
            return template;
        }
    }

    private int status;
    private String template;
    private String message;

    public JsonBdeException(int status, String message)
    {
        this(status, message, null);
    }

    /**
     * The cause must not be null, because its message is read here to become both template and
     * message.
     */
    public JsonBdeException(int status, Throwable cause)
    {
        this(status, cause.getMessage(), cause);
    }

    private JsonBdeException(int status, String message, Throwable cause)
    {
        super(cause);
        // The template is kept separately from the message, so format always starts from the
        // unfilled text.
        this.template = message;
        this.message = message;
        this.status = status;
    }

    public static JsonBdeException get(Error error)
    {
        return new JsonBdeException(error.getStatus(), error.getMessageTemplate());
    }

    public JsonBdeException format(Object ...formatInfo)
    {
        // Example: INVALID_HTTP_METHOD with "GET" gives "HTTP method 'GET' is not allowed". Extra
        // arguments are ignored, and a missing one makes String.format throw. It returns this so
        // that it can be chained after get() inside a throw.
        this.message = String.format(template, formatInfo);
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    public String toJsonString()
    {
        JSONObject errorObject = new JSONObject();
        errorObject.put("message", message);
        // add the exception chain as 'cause', if applicable
        if (getCause() != null) {
            JSONArray causes = new JSONArray();
            errorObject.put("cause", causes);
            // Walks the whole cause chain, outermost first. Each entry gets the simple class name
            // and, only when present, that cause's message.
            for (Throwable t = getCause(); t != null; t = t.getCause()) {
                JSONObject detail = new JSONObject();
                detail.put("type", t.getClass().getSimpleName());
                if (t.getMessage() != null) {
                    detail.put("message", t.getMessage());
                }
                causes.add(detail);
            }
        }
        JSONObject result = new JSONObject();
        result.put("error", errorObject);
        return result.toJSONString();
    }

}
