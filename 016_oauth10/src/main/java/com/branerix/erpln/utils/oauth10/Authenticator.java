package com.branerix.erpln.utils.oauth10;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An OAuth 1.0 authenticator.
 *
 * <p>
 * This class implements the OAuth signature algorithm. It does not handle
 * token-based exchanges.
 *
 * <p>
 * To calculate an OAuth signature on an outcoming HTTP request, the
 * getOAuthHeaderValue method allows to get an OAuth header value ready to be
 * used as the value for an Authorization http header.
 *
 * <p>
 * In order to verify a received request, the verify method is provided. It
 * checks the client key, the timestamp, the nonce and the signature.
 *
 */
public class Authenticator {
    // Inject the overwritten Clock and Random classes to generate the timestamp
    // and nonce.
    private static final Logger LOG = LogManager.getLogger(Authenticator.class);

    private static final int MAX_CLOCK_SKEW = 15 * 60;

    private final UsedNonceCache m_nonceCache = new UsedNonceCache(MAX_CLOCK_SKEW);

    enum HmacType {
        HmacSHA1("HMAC-SHA1"),
        HmacSHA256("HMAC-SHA256"),
        HmacSHA512("HMAC-SHA512");

        private final String m_method;

        HmacType(String method) {
            m_method = method;
        }

        @Override
        public String toString() {
            return m_method;
        }

        public static HmacType parse(String method) {
            if (HmacSHA1.m_method.equalsIgnoreCase(method)) {
                return HmacSHA1;
            } else if (HmacSHA256.m_method.equalsIgnoreCase(method)) {
                return HmacSHA256;
            } else if (HmacSHA512.m_method.equalsIgnoreCase(method)) {
                return HmacSHA512;
            } else {
                throw new IllegalArgumentException(method);
            }
        }
    }

    private static class Signature {
        public static String calculateRFC2104HMAC(String data, String key, HmacType hmacType) throws GeneralSecurityException {

            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), hmacType.name());
            Mac mac = Mac.getInstance(hmacType.name());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        }
    }

    private final String m_key;
    private final String m_secret;
    private Clock m_clock;
    private Random m_random;

    public static Authenticator getInstance(String key, String secret) {
        if (key == null) {
            key = "";
        }

        // Test Mode: key is empty.
        // This authenticator creates no OAuth header values (it returns an
        // empty string) and does not really check the signature:
        // verification always succeeds.
        Authenticator authenticator;
        if (key.isEmpty()) {
            LOG.always().log("Creating fake OAuth 1.0 authenticator - signature verification always succeeds");
            authenticator = new Authenticator(key, secret) {
                @Override
                public AuthorizationStatus verify(String method, String rawBaseUri, String queryString, String headerValue) {
                    return new AuthorizationStatus();
                }

                @Override
                public String getOAuthHeaderValue(String method, String uriString) {
                    return "";
                }
            };
        } else {
            authenticator = new Authenticator(key, secret);
        }
        return authenticator;
    }

    /**
     * Verify OAuth header and return status.
     * This method does not process query string parameters.
     *
     * @param method
     *            The http method of the request
     * @param rawBaseUri
     *            The request's base URI (without query or fragment)
     * @param headerValue
     *            The OAuth Authorization header value
     * @return The OAuth status
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String headerValue) {
        return verify(method, rawBaseUri, null, headerValue);
    }

    /**
     * Verify OAuth header and return status.
     * This method takes the query string into consideration when processing parameters.
     *
     * @param method
     *            The http method of the request
     * @param rawBaseUri
     *            The request base URI (without query or fragment)
     * @param queryString
     *            The request query string
     * @param headerValue
     *            The OAuth Authorization header value
     * @return The OAuth status
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String queryString, String headerValue) {
        AuthorizationStatus apiStatus = new AuthorizationStatus().badRequest("Missing or unsupported parameters");

        OAuthHeader oauthHeader = OAuthHeader.getInstance(headerValue);

        if (oauthHeader.isValid()) {
            try {
                if (!oauthHeader.getKey().equals(m_key)) {
                    LOG.debug("Unauthorized: client credential '{}' does not match configured '{}'", oauthHeader.getKey(), m_key);
                    return apiStatus.unauthorized("Invalid client credentials");
                }

                if (!isValidTimestamp(oauthHeader.getTimestamp())) {
                    LOG.debug("Unauthorized: timestamp is not valid: {}", new Date(oauthHeader.getTimestamp() * 1000L));
                    return apiStatus.unauthorized("Invalid timestamp");
                }

                if (!m_nonceCache.update(oauthHeader.getUsedNonce())) {
                    LOG.debug("Unauthorized: nonce '{}' is not valid", oauthHeader.getUsedNonce());
                    return apiStatus.unauthorized("Invalid or used nonce");
                }

                String signature = calculateSignature(method, rawBaseUri, queryString, oauthHeader);

                if (oauthHeader.getSignature() != null
                    && MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                                             oauthHeader.getSignature().getBytes(StandardCharsets.UTF_8))) {
                    LOG.debug("OAuth signature OK");
                    apiStatus.ok();
                    return apiStatus;
                }

                LOG.debug("Unauthorized: signature '{}' does not match calculated '{}'", oauthHeader.getSignature(), signature);
                return apiStatus.unauthorized("Invalid signature");

            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                LOG.error("Exception when calculating OAuth signature:", e);
                apiStatus.badRequest(e.getMessage());
                return apiStatus;
            }
        } else {
            LOG.info("Authorization header is not valid: {}", headerValue);
            return apiStatus;
        }
    }

    /**
     * Generate an OAuth header value.
     *
     * <p>
     * The header value is valid for now and will be signed to match the given
     * method and uriString.
     *
     * @param method
     *            The http method of the request
     * @param uriString
     *            The request URI
     * @return The OAuth header value to be used as the value for an outcoming
     *         http Authorization header.
     */
    public String getOAuthHeaderValue(String method, String uriString) {
        OAuthHeader oauthHeader = OAuthHeader.getInstance();
        oauthHeader.setKey(m_key);
        oauthHeader.setSignatureMethod(HmacType.HmacSHA256.toString());
        oauthHeader.setTimeStamp(m_clock.getTime());
        oauthHeader.setNonce(m_random.getRandom());
        oauthHeader.setVersion("1.0");

        try {
            URI uri = new URI(uriString);

            StringBuilder baseUri = new StringBuilder();
            String scheme = uri.getScheme();
            baseUri.append(scheme).append("://");
            baseUri.append(uri.getHost());

            int port = uri.getPort();
            if (port > 0 &&
                !(scheme.equals("http") && port == 80) &&
                !(scheme.equals("https") && port == 443)) {
                baseUri.append(':').append(port);
            }

            baseUri.append(uri.getRawPath());

            String signature = calculateSignature(method, baseUri.toString(), uri.getRawQuery(), oauthHeader);
            oauthHeader.setSignature(signature);

            return oauthHeader.getHeaderValueAsString();

        } catch (URISyntaxException e) {
            LOG.error("Malformed uriString: {}", uriString, e);

        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            LOG.error("Exception when generating OAuth signature", e);
        }

        return "";
    }

    private String calculateSignature(String method, String rawBaseUri, String queryString, OAuthHeader oauthHeader) throws UnsupportedEncodingException, GeneralSecurityException {
        Rfc5849Parameters parameters = new Rfc5849Parameters();
        parameters.addFromQueryString(queryString);
        parameters.addFromOAuthHeader(oauthHeader.getFields());

        StringBuilder signatureBase = new StringBuilder();
        signatureBase.append(method.toUpperCase(Locale.getDefault())).append('&');
        signatureBase.append(OAuthUtil.percentEncode(rawBaseUri)).append('&');
        signatureBase.append(OAuthUtil.percentEncode(parameters.getNormalized()));
        LOG.debug("Signature base string: {}", signatureBase);

        return Signature.calculateRFC2104HMAC(signatureBase.toString(), getSigningKey(), oauthHeader.getHmacType());
    }

    private boolean isValidTimestamp(long timestamp) {
        return Math.abs(m_clock.getTime() - timestamp) < MAX_CLOCK_SKEW;
    }

    private String getSigningKey() {
        return OAuthUtil.percentEncode(m_secret) + "&";
    }

    private Authenticator(String key, String secret) {
        m_key = key;
        m_secret = secret;

        m_clock = new Clock() {
            @Override
            public long getTime() {
                return System.currentTimeMillis() / 1000L;
            }
        };

        m_random = new BasicRandom(16);
    }

    public void setClock(Clock clock) {
        m_clock = clock;
    }

    public void setRandom(Random random) {
        m_random = random;
    }
}
