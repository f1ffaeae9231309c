package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Part of the report server stand-in (the SDK's generated Axis stubs can't be had): the base of the
 * three service stubs. Like a generated stub it is an Axis {@link Stub}: the caller sets the
 * biBusHeader as a request header and reads it back from the response header of the last call.
 * Calls go straight to the in-process {@link ReportServerStandIn} of the endpoint.
 */
abstract class StandInStub extends Stub {
    static final String NAMESPACE = "http://developer.cognos.com/schemas/bibus/3/";
    static final String HEADER = "biBusHeader";
    private static final String CONTENT_LOCALE = "contentLocale";
    private static final String DEFAULT_LOCALE = "en-us";

    final ReportServerStandIn server;
    private SOAPHeaderElement responseHeader;

    StandInStub(URL endpoint) {
        cachedEndpoint = endpoint;
        server = ReportServerStandIn.forEndpoint(endpoint);
    }

    @Override
    public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
        if (responseHeader != null && NAMESPACE.equals(namespace) && HEADER.equals(partName)) {
            return responseHeader;
        }
        return null;
    }

    /** The biBusHeader the caller set on this stub, or null. */
    BiBusHeader requestHeader() {
        SOAPHeaderElement header = getHeader(NAMESPACE, HEADER);
        return header == null ? null : (BiBusHeader) header.getObjectValue();
    }

    /** The content locale of the session: it chooses which of an object's names its search path uses. */
    String contentLocale() {
        BiBusHeader header = requestHeader();
        if (header != null && header.getUserPreferenceVars() != null) {
            for (UserPreferenceVar preference : header.getUserPreferenceVars()) {
                if (CONTENT_LOCALE.equals(preference.getName())) {
                    return preference.getValue();
                }
            }
        }
        return DEFAULT_LOCALE;
    }

    /** Every reply carries the session header back, as the server does. */
    <T> T respond(T result) {
        respondWith(requestHeader());
        return result;
    }

    void respondWith(BiBusHeader header) {
        responseHeader = header == null ? null : new HeaderElement(header);
    }

    /** A response header whose value is already the header object. */
    private static final class HeaderElement extends SOAPHeaderElement {
        private static final long serialVersionUID = 1L;

        HeaderElement(BiBusHeader header) {
            super(NAMESPACE, HEADER, header);
        }

        @Override
        public Object getValueAsType(QName type) {
            return getObjectValue();
        }
    }

    static BiBusHeader newSession() {
        BiBusHeader header = new BiBusHeader();
        header.setUserPreferenceVars(new UserPreferenceVar[] {
                new UserPreferenceVar(CONTENT_LOCALE, DEFAULT_LOCALE),
                new UserPreferenceVar("productLocale", DEFAULT_LOCALE) });
        return header;
    }
}
