/*
 * Checks an OAuth 1.0 Authorization header against the request method, base URI and query string,
 * using one configured consumer key and secret. verify parses the header with OAuthHeader and
 * merges query and header fields in Rfc5849Parameters. It then builds the signature base string,
 * computes an HMAC with the nested Signature class, and checks signature, consumer key, timestamp
 * and nonce in that order, stopping at the first failure. Results are reported through a mutable
 * AuthorizationStatus rather than exceptions. Each instance owns its own nonce cache and clock, so
 * a reused nonce is only detected across calls on the same instance.
 */
package com.branerix.erpln.c4ws.util.oauth;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.codecs.Base64;

/**
 * Class responsible for verifying Oauth signature of HTTP request.
 * <p>
 * It supports <code>HmacSHA1</code> and <code>HmacSHA256</code> signature methods
 */
public class Authenticator {
    private static final Logger LOG = ESAPI.getLogger(Authenticator.class);
    /**
     * Allowed difference in seconds between the header timestamp and the clock, in either
     * direction; the same value bounds how long the nonce cache keeps entries.
     */
    private static final int MAX_CLOCK_SKEW = 900; // 15 minutes in seconds
    private final UsedNonceCache m_nonceCache = new UsedNonceCache(MAX_CLOCK_SKEW);

    private String m_key;
    private String m_secret;
    private Clock m_clock;

    /**
     * When key is empty, the anonymous subclass overrides only the three-argument verify, which
     * reports OK for every request; the four-argument verify still runs the full check with an
     * empty key and secret. key must be non-null because isEmpty is called on it.
     */
    public static Authenticator getInstance(String key, String secret) {
        Authenticator authenticator;

        if (key.isEmpty()) {
            authenticator = new Authenticator() { // do nothing at verify if key is empty

                @Override
                public AuthorizationStatus verify(String method, String baseUri, String headerValue) {
                    return new AuthorizationStatus(); // always OK
                }
            };
        } else {
            authenticator = new Authenticator(key, secret);
        }

        return authenticator;
    }

    /**
     * Verifies that the signature contained in the <code>authorizationHeaderValue</code> parameter
     * matches that of the other parameters.
     *
     * @param method HTTP method
     * @param rawBaseUri Full URI excluding query string. All URL-encoded characters should be kept as-is
     * @param authorizationHeaderValue Authorization header contents
     * @return AuthorizationStatus object showing result of verification
     * @see #verify(String, String, String, String)
     * @see AuthorizationStatus
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String authorizationHeaderValue) {
        return verify(method, rawBaseUri, null, authorizationHeaderValue);
    }

    /**
     * Verifies that the signature contained in the <code>authorizationHeaderValue</code> parameter
     * matches that of the other parameters.
     *
     * @param method HTTP method
     * @param rawBaseUri Full URI excluding query string. All URL-encoded characters should be kept as-is
     * @param rawQueryString Query string. All URL-encoded characters should be kept as-is
     * @param authorizationHeaderValue Authorization header contents
     * @return AuthorizationStatus object showing result of verification
     * @see #verify(String, String, String)
     * @see AuthorizationStatus
     */
    public AuthorizationStatus verify(String method,
                                      String rawBaseUri,
                                      String rawQueryString,
                                      String authorizationHeaderValue) {
        // Starts as a bad request, so a header that fails parsing returns 400 with this message
        // and no further steps run.
        AuthorizationStatus apiStatus = new AuthorizationStatus().badRequest("Missing or unsupported parameters");
        OAuthHeader oauthHeader = OAuthHeader.getInstance(authorizationHeaderValue);

        if (oauthHeader.isValid()) {

            try {
                // Query parameters go in first, so a header field with the same name replaces the
                // query value in the sorted map.
                Rfc5849Parameters parameters = new Rfc5849Parameters();
                parameters.addFromQueryString(rawQueryString);
                parameters.addFromOAuthHeader(oauthHeader.getFields());

                // build the signature base string
                StringBuilder signatureBase = new StringBuilder();
                // The base string is the uppercased method, the percent-encoded base URI and the
                // percent-encoded normalized parameters, joined by '&'.
                signatureBase.append(method.toUpperCase(Locale.getDefault())).append('&');
                signatureBase.append(OAuthUtil.percentEncode(rawBaseUri)).append('&');
                signatureBase.append(OAuthUtil.percentEncode(parameters.getNormalized()));

                if (LOG.isDebugEnabled()) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, "Signature base string: " + signatureBase.toString());
                }

                String signature = Signature.calculateRFC2104HMAC(signatureBase.toString(),
                                                                  getSigningKey(),
                                                                  oauthHeader.getHmacType());
                // A missing signature fails before the comparison. MessageDigest.isEqual compares
                // the whole byte arrays, so its timing does not reveal where they first differ.
                if (oauthHeader.getSignature() == null
                    || !MessageDigest.isEqual(signature.getBytes("UTF-8"),
                                              oauthHeader.getSignature().getBytes("UTF-8"))) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(Logger.EVENT_FAILURE,
                                  "Signature '" + oauthHeader.getSignature()
                                  + "' does not match calculated '" + signature + "'");
                    }

                    apiStatus.unauthorized("Invalid signature");
                } else if (!oauthHeader.getKey().equals(m_key)) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(Logger.EVENT_FAILURE,
                                  "Client credential '" + oauthHeader.getKey()
                                  + "' does not match configured '" + m_key + "'");
                    }

                    apiStatus.unauthorized("Invalid client credentials");
                } else if (!isValidTimestamp(oauthHeader.getTimestamp())) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(Logger.EVENT_FAILURE,
                                  "Timestamp is not valid: " + new Date(oauthHeader.getTimestamp() * 1000L));
                    }

                    apiStatus.unauthorized("Invalid timestamp");
                } else {
                    // The nonce is recorded only after the signature, key and timestamp checks
                    // pass, so a rejected request does not use up its nonce. update returns false
                    // for a timestamp and nonce pair already seen.
                    if (!m_nonceCache.update(oauthHeader.getUsedNonce())) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(Logger.EVENT_FAILURE, "Nonce '" + oauthHeader.getUsedNonce() + "' is not valid");
                        }

                        apiStatus.unauthorized("Invalid or used nonce");
                    } else {
                        LOG.debug(Logger.EVENT_SUCCESS, "OAuth signature OK");
                        apiStatus.ok();
                    }
                }
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                LOG.error(Logger.EVENT_FAILURE, "Exception when calculating OAuth signature:", e);
                apiStatus.badRequest(e.getMessage());
            }
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(Logger.EVENT_FAILURE, "Authorization header is not valid: " + authorizationHeaderValue);
            }
        }

        return apiStatus;
    }

    /**
     * Only timestamps strictly within MAX_CLOCK_SKEW seconds of the clock pass. With the clock at
     * 10000, values 9101 through 10899 pass, while 9100 and 10900 fail.
     */
    private boolean isValidTimestamp(long timestamp) {
        return Math.abs(m_clock.getTime() - timestamp) < MAX_CLOCK_SKEW;
    }

    /**
     * The HMAC key is the percent-encoded secret followed by '&' with nothing after it, so the
     * token-secret part is empty.
     */
    private String getSigningKey() {
        return OAuthUtil.percentEncode(m_secret) + "&";
    }


    /*
     * Class that implements OAuth signature algorithm
     */
    private static class Signature {

        /**
         * Computes the HMAC of data under key using the JCA algorithm named by the enum constant.
         * The result is Base64-encoded, the form compared with the header's percent-decoded
         * oauth_signature.
         */
        public static String calculateRFC2104HMAC(String data, String key, HmacType hmacType)
        throws GeneralSecurityException,
               UnsupportedEncodingException {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), hmacType.name());
            Mac mac = Mac.getInstance(hmacType.name());

            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            return Base64.encodeBytes(rawHmac);
        }
    }

    /**
     * The constant names double as JCA Mac algorithm names, while m_method holds the matching
     * oauth_signature_method text from the header.
     */
    enum HmacType {
        HmacSHA1("HMAC-SHA1"),
        HmacSHA256("HMAC-SHA256");

        private final String m_method;

        HmacType(String method) {
            m_method = method;
        }

        /**
         * Matches the header value case-insensitively. Any other value, null included, throws
         * IllegalArgumentException, which OAuthHeader turns into an invalid header.
         */
        public static HmacType parse(String method) {

            if (HmacSHA1.m_method.equalsIgnoreCase(method)) {
                return HmacSHA1;
            }

            if (HmacSHA256.m_method.equalsIgnoreCase(method)) {
                return HmacSHA256;
            }

            throw new IllegalArgumentException(method);
        }
    }

    private Authenticator(String key, String secret) {
        m_key = key;
        m_secret = secret;
        // The default clock gives whole seconds since the epoch, the unit of oauth_timestamp.
        m_clock = new Clock() {

            @Override
            public long getTime() {
                return System.currentTimeMillis() / 1000;
            }
        };
    }

    private Authenticator() {
        this("", "");
    }

    /**
     * Replaces the time source used by isValidTimestamp; the nonce cache still reads the system
     * clock for expiry.
     */
    void setClock(Clock clock) {
        this.m_clock = clock;
    }
}
