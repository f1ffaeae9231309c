/*
 * Builds OAuth 1.0 Authorization header values for outgoing requests and checks them on incoming
 * ones, using an HMAC over a normalized signature base string. getInstance picks between the real
 * authenticator and an anonymous subclass that accepts every request and produces empty header
 * values; it picks the subclass when the key is null or empty. verify parses the header through
 * OAuthHeader, then checks consumer key, timestamp window, nonce reuse (through the per-instance
 * UsedNonceCache) and finally the signature. getOAuthHeaderValue fills a fresh OAuthHeader from
 * the replaceable Clock and Random, then signs it. Both directions share calculateSignature, so
 * they build the base string the same way.
 */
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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Authenticator builds and verifies OAuth authorization header values of a HTTP message.
 * 
 * If {@code key} is empty OAuth header creation and signature verification is skipped.
 *
 */
public class Authenticator {

    private static final Logger LOG = LogManager.getLogger(Authenticator.class);
    /**
     * In seconds, so 900 is fifteen minutes. It serves as both the timestamp acceptance window and
     * the nonce cache age, so a nonce is remembered as long as its timestamp could still pass the
     * window check.
     */
    private static final int MAX_CLOCK_SKEW = 15 * 60;

    /**
     * Creates {@code Authenticator} object.
     * 
     * @param key OAuth consumer key
     * @param secret OAuth consumer secret
     * @return created authenticator instance
     */
    public static Authenticator getInstance(String key, String secret) {
        Authenticator authenticator;

        // A null key is treated like an empty one and therefore gets the accept-all variant.
        if(key == null) {
            key = "";
        }

        if(key.isEmpty()) {
            LOG.always().log("Creating fake OAuth 1.0 authenticator - signature verification always succeeds");
            // Only the four-argument verify is overridden; the three-argument overload delegates
            // to it, so it also always succeeds.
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
     * With a null query string, addFromQueryString adds nothing, so only the OAuth header fields
     * are signed.
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String headerValue) {
        return verify(method, rawBaseUri, null, headerValue);
    }


    /**
     * Verifies the OAuth signature in HTTP header for the given message.
     * 
     * @param method HTTP request method, e.g. GET POST
     * @param rawBaseUri base URI
     * @param queryString raw query string 
     * @param headerValue header value string
     * @return AuthorizationStatus 
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String queryString, String headerValue) {
        // Every outcome reuses this one status object. If the header does not parse, this
        // bad-request state is returned unchanged.
        AuthorizationStatus apiStatus = new AuthorizationStatus().badRequest("Missing or unsupported parameters");
        OAuthHeader oauthHeader = OAuthHeader.getInstance(headerValue);
        if (oauthHeader.isValid()) {
            try {
                // A header without oauth_consumer_key yields null here, and equals then returns
                // false.
                if(!m_key.equals(oauthHeader.getKey())) {
                    LOG.debug("Unauthorized: client credential '{}' does not match configured '{}'", oauthHeader.getKey(), m_key);
                    return apiStatus.unauthorized("Invalid client credentials");
                }

                // The checks run in this order: key, timestamp, nonce, signature. The nonce is
                // recorded before the signature is checked, so a request with a wrong signature
                // still uses up its timestamp and nonce pair.
                if(!isValidTimestamp(oauthHeader.getTimestamp())) {
                    LOG.debug("Unauthorized: timestamp is not valid: {}", new Date(oauthHeader.getTimestamp() * 1000));
                    return apiStatus.unauthorized("Invalid timestamp");
                }

                // update returns false for a null pair or for a timestamp and nonce pair already
                // seen within the cache age.
                if(!m_nonceCache.update(oauthHeader.getUsedNonce())) {
                    LOG.debug("Unauthorized: nonce '{}' is not valid", oauthHeader.getUsedNonce());
                    return apiStatus.unauthorized("Invalid or used nonce");
                }

                String signature = calculateSignature(method, rawBaseUri, queryString, oauthHeader);
                if(signaturesMatch(signature, oauthHeader.getSignature())) {
                    LOG.debug("OAuth signature OK");
                    return apiStatus.ok();
                }

                LOG.debug("Unauthorized: signature '{}' does not match calculated '{}'", oauthHeader.getSignature(), signature);
                return apiStatus.unauthorized("Invalid signature");
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                LOG.error("Exception when calculating OAuth signature:", e);
                // Signing errors end up as a bad request carrying the exception message.
                apiStatus.badRequest(e.getMessage());
            }
        } else {
            // Only the first 12 characters, including the ellipsis, are logged.
            LOG.info("Authorization header is not valid: {}", StringUtils.abbreviate(headerValue, 12));
        }

        return apiStatus;
    }

    public String getOAuthHeaderValue(String method, String uriString) {
        // All fields set here are both sent and signed. setSignatureMethod also sets the HmacType
        // that calculateSignature reads, so the method must be set before signing.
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
            if(port > 0 && (!scheme.equals("http") || port != 80) && (!scheme.equals("https") || port != 443)) {
                baseUri.append(':').append(port);
            }
            // The path stays percent-encoded. The query is left out of the base URI and passed
            // separately so that its pairs are sorted with the OAuth fields.
            baseUri.append(uri.getRawPath());
            String signature = calculateSignature(method, baseUri.toString(), uri.getRawQuery(), oauthHeader);
            oauthHeader.setSignature(signature);
            return oauthHeader.getHeaderValueAsString();
        } catch (URISyntaxException e) {
            LOG.error("Malformed uriString: {}", uriString, e);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            LOG.error("Exception when generating OAuth signature" , e);
        }

        // An empty string signals failure, the same value the accept-all variant returns.
        return "";
    }


    private String calculateSignature(String method, String rawBaseUri, String queryString, OAuthHeader oauthHeader) throws UnsupportedEncodingException, GeneralSecurityException {
        // Query pairs and header fields are merged into one name-sorted map. oauth_signature is
        // held apart by OAuthHeader, so it is never part of what is signed.
        Rfc5849Parameters parameters = new Rfc5849Parameters();
        parameters.addFromQueryString(queryString);
        parameters.addFromOAuthHeader(oauthHeader.getFields());

        StringBuilder signatureBase = new StringBuilder();
        // The base string is the uppercased method, the encoded base URI and the encoded parameter
        // string, joined by '&'. Encoding each part keeps the two separators unambiguous.
        signatureBase.append(method.toUpperCase(Locale.getDefault())).append('&');
        signatureBase.append(OAuthUtil.percentEncode(rawBaseUri)).append('&');
        signatureBase.append(OAuthUtil.percentEncode(parameters.getNormalized()));

        LOG.debug("Signature base string: {}", signatureBase);

        // When verifying, the algorithm is the one the client declared in oauth_signature_method.
        return Signature.calculateRFC2104HMAC(signatureBase.toString(), getSigningKey(), oauthHeader.getHmacType());    
    }

    /**
     * MessageDigest.isEqual takes time that does not depend on where the arrays first differ.
     */
    private static boolean signaturesMatch(String calculated, String received) {
        if(calculated == null || received == null) {
            return false;
        }
        return MessageDigest.isEqual(calculated.getBytes(StandardCharsets.UTF_8), received.getBytes(StandardCharsets.UTF_8));
    }

    private boolean isValidTimestamp(long timestamp) {
        // Clocks may be off in either direction, but a difference of exactly 900 seconds is
        // rejected because the comparison is strict.
        return Math.abs(m_clock.getTime() - timestamp) < MAX_CLOCK_SKEW;
    }

    private static class Signature {
        public static String calculateRFC2104HMAC(String data, String key, HmacType hmacType) throws GeneralSecurityException {
            // name() gives the JCA Mac algorithm names, such as HmacSHA256, while toString gives
            // the OAuth wire names, such as HMAC-SHA256.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), hmacType.name());
            Mac mac = Mac.getInstance(hmacType.name());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        }
    }

    enum HmacType {
        HmacSHA1("HMAC-SHA1"), HmacSHA256("HMAC-SHA256"), HmacSHA512("HMAC-SHA512");

        private final String m_method;

        private HmacType(String method) {
            m_method = method;
        }

        @Override
        public String toString() {
            return m_method;
        }

        /**
         * Matching ignores case. A null or unknown method throws IllegalArgumentException, which
         * the OAuthHeader parsing constructor catches to mark the header invalid.
         */
        public static HmacType parse(String method) {
            if(HmacSHA1.m_method.equalsIgnoreCase(method)) {
                return HmacSHA1;
            }

            if(HmacSHA256.m_method.equalsIgnoreCase(method)) {
                return HmacSHA256;
            }

            if(HmacSHA512.m_method.equalsIgnoreCase(method)) {
                return HmacSHA512;
            }

            throw new IllegalArgumentException(method);
        }
    }

    /**
     * The cache lives per instance, so replay detection only covers requests verified by this same
     * authenticator.
     */
    private final UsedNonceCache m_nonceCache = new UsedNonceCache(MAX_CLOCK_SKEW);
    private final String m_key;
    private final String m_secret;
    /**
     * Not final so that setClock can replace it; the clock is read on every verify and on every
     * header build.
     */
    private Clock m_clock;
    private Random m_random;

    private Authenticator(String key, String secret) {
        m_key = key;
        m_secret = secret;
        m_clock = new Clock() {
            
            @Override
            public long getTime() {
                return System.currentTimeMillis() / 1000;
            }
        };
        // Generated nonces are 16 characters long.
        m_random = new BasicRandom(16);
    }

    public void setClock(Clock clock) {
        m_clock = clock;
    }

    public void setRandom(Random random) {
        m_random = random;
    }

    private String getSigningKey() {
        // The part after '&' is left empty because no token secret is used, so the key is the
        // encoded consumer secret followed by '&'.
        return OAuthUtil.percentEncode(m_secret) + "&";
    }
}
