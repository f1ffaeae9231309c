/*
 * Collects request parameters in a map sorted by name and writes them out in the normalized form
 * used in the OAuth signature base string. Authenticator adds the query string first and the
 * header fields second, then calls getNormalized once, so a later add overwrites an earlier value
 * with the same name.
 */
package com.branerix.erpln.c4ws.util.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Class that implements "Normalize Request Parameters" procedure outlined in RFC 5849.
 */
class Rfc5849Parameters {

    private final SortedMap<String, String> m_parameters = new TreeMap<>();

    public void addFromQueryString(String queryString) throws UnsupportedEncodingException {

        if (StringUtils.isNotBlank(queryString)) { // could be null from HttpServletRequest.getQueryString()
            String[] elements = StringUtils.split(queryString, '&');

            for (String element : elements) {
                // A piece without '=' counts as a name with an empty value, and 'c=' also gives an
                // empty value. So 'a=1&b&c=' yields a -> 1, b -> '' and c -> ''; a repeated name
                // keeps its last value. URLDecoder also turns '+' into a space.
                int separator = element.indexOf('=');

                if (separator == -1) {
                    separator = element.length();
                }

                m_parameters.put(URLDecoder.decode(element.substring(0, separator), "UTF-8"),
                                 separator < element.length() - 1 ? URLDecoder.decode(element.substring(separator + 1), "UTF-8") : "");
            }
        }
    }

    public void addFromOAuthHeader(Map<String, String> fields) {
        m_parameters.putAll(fields);
    }

    public void addFromRequestBody(String body) {
        throw new UnsupportedOperationException();
    }

    /**
     * Emits name=value pairs in key order, joined by '&', with both name and value
     * percent-encoded. An empty value leaves just the name and '=', so the example above gives
     * a=1&b=&c=.
     */
    public String getNormalized() {
        StringBuilder normalized = new StringBuilder();

        for (Map.Entry<String, String> entry : m_parameters.entrySet()) {

            if (normalized.length() > 0) {
                normalized.append('&');
            }

            normalized.append(OAuthUtil.percentEncode(entry.getKey())).append('=');

            if (StringUtils.isNotEmpty(entry.getValue())) {
                normalized.append(OAuthUtil.percentEncode(entry.getValue()));
            }
        }

        return normalized.toString();
    }
}
