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
 * An OAuth 1.0 authenticator
 */
public class Authenticator
{
    /**
     * Maximum clock skew between server and client.  See token requirements in RFC 5849 (3.3).
     */
    private static final int MAX_CLOCK_SKEW = 15 * 60;
    private static final Logger LOG = LogManager.getLogger(Authenticator.class);

    /**
     * Returns an Authenticator instance with a given key and secret.
     *
     * @param key    The key
     * @param secret The secret connected to the given key
     * @return The Authenticator instance
     */
    public static Authenticator getInstance(String key, String secret)
    {
        Authenticator authenticator;

        if (key.isEmpty())
        {
            // OAuth key is missing so the authenticator will not do any signature verification
            LOG.always().log("Creating fake OAuth 1.0 authenticator - signature verification always succeeds");
            authenticator = new Authenticator(key, secret)
            {
                @Override
                public AuthorizationStatus verify(String method, String rawBaseUri, String queryString, String headerValue)
                {
                    return new AuthorizationStatus();
                }
            };
        }
        else
        {
            authenticator = new Authenticator(key, secret);
        }

        return authenticator;
    }

    /**
     * Verifies the OAuth credentials and signature from an OAuth authorization header.
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String headerValue)
    {
        return verify(method, rawBaseUri, null, headerValue);
    }

    /**
     * Verifies the OAuth credentials and signature from an OAuth authorization header.
     */
    public AuthorizationStatus verify(String method, String rawBaseUri, String queryString, String headerValue)
    {
        AuthorizationStatus apiStatus = new AuthorizationStatus().badRequest("Missing or unsupported parameters");

        // Extract the supported OAuth fields from the header
        OAuthHeader oauthHeader = OAuthHeader.getInstance(headerValue);

        if (oauthHeader.isValid())
        {
            try
            {
                String signature = calculateSignature(method, rawBaseUri, queryString, oauthHeader);

                // Validate signature
                if (oauthHeader.getSignature() == null
                    || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                                              oauthHeader.getSignature().getBytes(StandardCharsets.UTF_8)))
                {
                    LOG.debug("Signature '{}' does not match calculated '{}'", oauthHeader.getSignature(), signature);
                    apiStatus.unauthorized("Invalid signature");
                }
                // Verify client credentials
                else if (!oauthHeader.getKey().equals(m_key))
                {
                    LOG.debug("Client credential '{}' does not match configured '{}'", oauthHeader.getKey(), m_key);
                    apiStatus.unauthorized("Invalid client credentials");
                }
                // Verify that the timestamp is within the allowed range
                else if (!isValidTimestamp(oauthHeader.getTimestamp()))
                {
                    LOG.debug("Timestamp is not valid: {}", new Date(oauthHeader.getTimestamp() * 1000L));
                    apiStatus.unauthorized("Invalid timestamp");
                }
                // Verify that nonce has never been used
                else if (!m_nonceCache.update(oauthHeader.getUsedNonce()))
                {
                    LOG.debug("Nonce '{}' is not valid", oauthHeader.getUsedNonce());
                    apiStatus.unauthorized("Invalid or used nonce");
                }
                else
                {
                    LOG.debug("OAuth signature OK");
                    apiStatus.ok();
                }
            }
            catch (GeneralSecurityException | UnsupportedEncodingException ex)
            {
                LOG.error("Exception when calculating OAuth signature:", ex);
                apiStatus.badRequest(ex.getMessage());
            }
        }
        else
        {
            // The OAuth header is not valid
            LOG.info("Authorization header is not valid: {}", headerValue);
        }
        return apiStatus;
    }

    /**
     * Calculates an OAuth 1.0 authorization header value with a generated OAuth signature.
     */
    public String getOAuthHeaderValue(String method, String uriString)
    {
        OAuthHeader oauthHeader = OAuthHeader.getInstance();
        oauthHeader.setKey(m_key);
        oauthHeader.setSignatureMethod(HmacType.HmacSHA256.toString());
        oauthHeader.setTimeStamp(m_clock.getTime());
        oauthHeader.setNonce(m_random.getRandom());
        oauthHeader.setVersion("1.0");
        try
        {
            URI uri = new URI(uriString);

            // Create a base string URI - see RFC 5849 (3.4.1.2) and fulfill port normalization
            StringBuilder baseUri = new StringBuilder();
            String scheme = uri.getScheme();
            baseUri.append(scheme).append("://");
            baseUri.append(uri.getHost());
            int port = uri.getPort();
            // Add port number unless it is omitted and if not default for scheme
            if (port > 0 && !(scheme.equals("http") && port == 80) && !(scheme.equals("https") && port == 443))
            {
                baseUri.append(':').append(port);
            }
            baseUri.append(uri.getRawPath());

            String signature = calculateSignature(method, baseUri.toString(), uri.getRawQuery(), oauthHeader);
            oauthHeader.setSignature(signature);
            return oauthHeader.getHeaderValueAsString();
        }
        catch (URISyntaxException e)
        {
            LOG.error("Malformed uriString: {}", uriString, e);
        }
        catch (UnsupportedEncodingException | GeneralSecurityException e)
        {
            LOG.error("Exception when generating OAuth signature", e);
        }
        return "";
    }

    @SuppressWarnings("SameParameterValue")
    private String calculateSignature(String method, String rawBaseUri, String queryString, OAuthHeader oauthHeader)
            throws UnsupportedEncodingException, GeneralSecurityException
    {
        Rfc5849Parameters parameters = new Rfc5849Parameters();
        parameters.addFromQueryString(queryString);
        parameters.addFromOAuthHeader(oauthHeader.getFields());

        // Create the signature base string as defined in RFC 5849 (3.4.1.1)
        StringBuilder signatureBase = new StringBuilder();
        signatureBase.append(method.toUpperCase(Locale.getDefault())).append('&');
        signatureBase.append(OAuthUtil.percentEncode(rawBaseUri)).append('&');
        signatureBase.append(OAuthUtil.percentEncode(parameters.getNormalized()));
        LOG.debug("Signature base string: {}", signatureBase);

        // Calculate the oauth signature from the base string and the oauth secret
        return Signature.calculateRFC2104HMAC(signatureBase.toString(), getSigningKey(), oauthHeader.getHmacType());
    }

    private boolean isValidTimestamp(long timestamp)
    {
        return Math.abs(m_clock.getTime() - timestamp) < MAX_CLOCK_SKEW;
    }

    private final UsedNonceCache m_nonceCache = new UsedNonceCache(MAX_CLOCK_SKEW);
    private final String m_key;
    private final String m_secret;
    private Clock m_clock;
    private Random m_random;

    private String getSigningKey()
    {
        return OAuthUtil.percentEncode(m_secret) + '&';
    }

    private static class Signature
    {
        /**
         * Computes RFC 2104-compliant HMAC signature.
         *
         * @param data                  the data to be signed, i.e. the signature base string
         * @param key                   the signing key
         * @param hmacType              the type of signing algorithm
         * @return the Base64-encoded HMAC value
         * @throws GeneralSecurityException when specified algo is unavailable
         */
        public static String calculateRFC2104HMAC(String data, String key, HmacType hmacType)
                throws GeneralSecurityException
        {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), hmacType.name());
            Mac mac = Mac.getInstance(hmacType.name());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(rawHmac);
        }
    }

    /**
     * Private constructor, instantiate with factory method getInstance(key, secret)
     */
    private Authenticator(String key, String secret)
    {
        this.m_key = key;
        this.m_secret = secret;
        this.m_clock = new Clock()
        {
            @Override
            public long getTime()
            {
                return System.currentTimeMillis() / 1000;
            }
        };
        this.m_random = new BasicRandom(16);
    }

    /**
     * Replaces the clock, default is system clock
     */
    public void setClock(Clock clock)
    {
        this.m_clock = clock;
    }

    /**
     * Replaces the randomizer, default is BasicRandom
     */
    public void setRandom(Random random)
    {
        this.m_random = random;
    }

    /**
     * OAuth 1.0: Supported signature methods
     */
    enum HmacType
    {
        HmacSHA1("HMAC-SHA1"),
        HmacSHA256("HMAC-SHA256");

        private final String m_method;

        HmacType(String method)
        {
            this.m_method = method;
        }

        @Override
        public String toString()
        {
            return m_method;
        }

        /**
         * Parses an HMAC method and returns the corresponding HmacType element.
         */
        public static HmacType parse(String method)
        {
            if (HmacSHA1.m_method.equalsIgnoreCase(method))
            {
                return HmacSHA1;
            }
            else if (HmacSHA256.m_method.equalsIgnoreCase(method))
            {
                return HmacSHA256;
            }
            else
            {
                throw new IllegalArgumentException(method);
            }
        }
    }
}
