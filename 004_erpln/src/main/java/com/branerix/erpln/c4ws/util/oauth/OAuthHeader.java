/*
 * Parses an OAuth Authorization header value into its oauth_ fields, the signature, the HMAC type
 * and a timestamp-plus-nonce key used for replay checks. All parsing happens once, in the private
 * constructor reached through getInstance; the getters only read the results. Authenticator
 * consults the results only when isValid is true. The signature is kept apart from the other
 * fields, so getFields supplies just the header parameters that go into the signature base string.
 */
package com.branerix.erpln.c4ws.util.oauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for parsing of OAuth Authorization header.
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
     * Creates OAuthHeader object instance that supports field queries. Also marks whether the header is supported
     * or not. OAuth features that are not supported:
     * <ul>
     *     <li>Parameter separators that are different from comma.</li>
     *     <li>Unicode escaped characters like 0x05D9 or similar, only percent escaping supported.</li>
     * </ul>
     *
     * @param headerContents Authorization header contents
     */
    private OAuthHeader(String headerContents) {

        boolean valid = false;

        // The value must begin with the case-sensitive prefix OAuth; null or anything else leaves
        // the header invalid.
        if ((null != headerContents) && headerContents.startsWith(OAUTH_HEADER)) {
            try {
                // Each comma-separated piece, once trimmed, must be oauth_ plus lowercase letters
                // or underscores, then '=', then a quoted value without whitespace. Pieces that do
                // not match are skipped, and a repeated name keeps its last value. For example,
                // oauth_nonce="n1" stores oauth_nonce -> n1 after percent-decoding.
                Pattern pattern = Pattern.compile("(oauth_[a-z_]+)=\"(\\S*)\"");
                String[] keyValues = StringUtils.split(headerContents.substring(OAUTH_HEADER.length()), ',');

                for (String keyValue : keyValues) {
                    Matcher matcher = pattern.matcher(keyValue.trim());

                    if (matcher.matches()) {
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

                // A missing or non-numeric oauth_timestamp makes parseLong throw
                // NumberFormatException, a subclass of IllegalArgumentException, so the header
                // becomes invalid. A missing nonce is accepted here.
                m_usedNonce = new UsedNonce(Long.parseLong(m_fields.get("oauth_timestamp")),
                                            m_fields.get("oauth_nonce"));
                m_hmacType = Authenticator.HmacType.parse(m_fields.get("oauth_signature_method"));
                // The version may be absent or exactly 1.0; any other value makes the header
                // invalid.
                valid = m_fields.get("oauth_version") == null || OAUTH_VERSION.equals(m_fields.get("oauth_version"));
            } catch (IllegalArgumentException e) {
                valid = false;
            }
        }

        m_valid = valid;
    }

    public static OAuthHeader getInstance(String headerContents) {
        return new OAuthHeader(headerContents);
    }

    public boolean isValid() {
        return m_valid;
    }

    public String getSignature() {
        return m_signature;
    }

    public Authenticator.HmacType getHmacType() {
        return m_hmacType;
    }

    public String getKey() {
        return m_fields.get("oauth_consumer_key");
    }

    /**
     * Parses the timestamp again on each call. This succeeds whenever isValid is true, because the
     * constructor already parsed the same value.
     */
    public long getTimestamp() {
        return Long.parseLong(m_fields.get("oauth_timestamp"));
    }

    public UsedNonce getUsedNonce() {
        return m_usedNonce;
    }

    /**
     * Returns a read-only view that excludes oauth_signature.
     */
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(m_fields);
    }
}
