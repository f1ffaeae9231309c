package com.branerix.erpln.utils.oauth10;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * OAuthHeader is a container for OAuth headers.
 * 
 */
public class OAuthHeader {

    private static final String OAUTH_VERSION = "1.0";
    private static final String OAUTH_HEADER = "OAuth";
    private final boolean m_valid;
    private final Map<String, String> m_fields = new HashMap<>();
    private UsedNonce m_usedNonce;
    private String m_signature;
    private Authenticator.HmacType m_hmacType;

    /**
     * Create OAuthHeader from a header value string.
     * 
     * @param headerContents header string
     * @return OAuthHeader
     */
    public static OAuthHeader getInstance(String headerContents) {
        return new OAuthHeader(headerContents);
    }

    /**
     * Create OAuthHeader().
     * 
     * @return OAuthHeader
     */
    public static OAuthHeader getInstance() {
        return new OAuthHeader();
    }

    /**
     * Parses OAuth header contents. 
     * 
     * Only OAuth version 1.0 is supported.
     * Missing oauth_version field is also accepted.
     * 
     * @param headerString header value string
     */
    private OAuthHeader(String headerString) {
        boolean valid = false;
        if(headerString != null && headerString.startsWith(OAUTH_HEADER)) {
            try {
                Pattern pattern = Pattern.compile("(oauth_[a-z_]+)=\"(\\S*)\"");
                String headerContents = headerString.substring(OAUTH_HEADER.length());
                String[] keyValues = StringUtils.split(headerContents, ',');

                for(String keyValue: keyValues) {
                    Matcher matcher = pattern.matcher(keyValue.trim());
                    if(matcher.matches()) {
                        String name = matcher.group(1);
                        String value = OAuthUtil.decodePercent(matcher.group(2));

                        switch (name) {
                        case "oauth_signature":
                            m_signature = value;
                            break;

                        default:
                            m_fields.put(name, value);
                            break;
                        }
                    }
                }

                m_usedNonce = new UsedNonce(Long.parseLong(m_fields.get("oauth_timestamp")), m_fields.get("oauth_nonce"));
                m_hmacType = Authenticator.HmacType.parse(m_fields.get("oauth_signature_method"));
                valid = m_fields.get("oauth_version") == null || OAUTH_VERSION.equals(m_fields.get("oauth_version"));
            } catch (IllegalArgumentException e) {
                valid = false;
            }        
        }

        m_valid=valid;
    }

    /**
     * Create empty OAuth header
     */
    private OAuthHeader() {
        m_valid = true;
    }


    /**
     * Whether the OAuth header is valid.
     *
     * Valid means it has all fields Authenticator requires and it has proper format for those fields. 
     *  
     * @return true if this OAuth is valid
     */
    public boolean isValid() {
        return m_valid;
    }

    /**
     * Get OAuth signature field.
     * 
     * @return signature field
     */
    public String getSignature() {
        return m_signature;
    }

    /**
     * Set OAuth signature field
     * 
     * @param signature
     */
    public void setSignature(String signature) {
        m_signature = signature;
    }

    /**
     * Get Signature Method attribute (oauth_signature_method)
     * 
     * @return Authenticator.HmacType for this method
     */
    public Authenticator.HmacType getHmacType() {
        return m_hmacType;
    }

    /**
     * Get consumer key
     * 
     * @return consumer key
     */
    public String getKey() {
        return m_fields.get("oauth_consumer_key");
    }

    /**
     * Set consumer key
     * 
     * @param key
     */
    public void setKey(String key) {
        m_fields.put("oauth_consumer_key", key);
    }

    /**
     * Get timestamp field
     * 
     * @return timestamp
     */
    public long getTimestamp() {
        return Long.parseLong(m_fields.get("oauth_timestamp"));
    }

    /**
     * Set timestamp field
     * 
     * @param timeStamp
     */
    public void setTimeStamp(long timeStamp) {
        m_fields.put("oauth_timestamp", String.valueOf(timeStamp));
    }

    /**
     * Get object that represents nonce and timestamp used in this OAuth header
     * 
     * @return used nonce
     */
    public UsedNonce getUsedNonce() {
        return m_usedNonce;
    }

    /**
     * Returns immutable map of OAuth fields.
     * 
     * Only oauth_ fields (e.g. oauth_consumer_key,
     * oauth_version) are returned; oauth_signature is not included.
     * 
     * @return Immutable map of OAuth fields
     */
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(m_fields);
    }


    /**
     * Get nonce field in OAuth header fields
     * 
     * @return oauth_nonce
     */
    public String getNonce() {
        return m_fields.get("oauth_nonce");
    }
    
    /**
     * Set nonce field in OAuth header fields
     * 
     * @param nonce
     */
    public void setNonce(String nonce) {
        m_fields.put("oauth_nonce", nonce);
    }

    /**
     * Get version field in OAuth header fields
     * 
     * @return oauth_version
     */
    public String getVersion() {
        return m_fields.get("oauth_version");
    }

    /**
     * Set version field in OAuth header fields
     * 
     * @param version
     */
    public void setVersion(String version) {
        m_fields.put("oauth_version", version);
    }

    /**
     * Get Signature Method attribute (oauth_signature_method)
     * 
     * @return oauth_signature_method
     */
    public String getSignatureMethod() {
        return m_fields.get("oauth_signature_method");
    }

    /**
     * Set Signature Method attribute (oauth_signature_method)
     * 
     * @param method
     */
    public void setSignatureMethod(String method) {
        m_fields.put("oauth_signature_method", method);
        m_hmacType = Authenticator.HmacType.parse(m_fields.get("oauth_signature_method"));
    }

    /**
     * Construct OAuth header string from fields of this object. 
     * 
     * @return OAuth header value
     */
    public String getHeaderValueAsString() {
        StringBuilder buf = new StringBuilder();
        buf.append(OAUTH_HEADER).append(' ');
        appendProperty(buf, "oauth_consumer_key", getKey()).append(",");
        appendProperty(buf, "oauth_nonce", getNonce()).append(",");
        appendProperty(buf, "oauth_signature_method", getSignatureMethod()).append(",");
        appendProperty(buf, "oauth_timestamp", String.valueOf(getTimestamp())).append(",");
        appendProperty(buf, "oauth_version", getVersion()).append(",");
        appendProperty(buf, "oauth_signature", OAuthUtil.percentEncode(getSignature()));
        return buf.toString();
    }

    private StringBuilder appendProperty(StringBuilder buf, String key, String value) {
        buf.append(key).append("=\"").append(value).append("\"");
        return buf;        
    }
}
