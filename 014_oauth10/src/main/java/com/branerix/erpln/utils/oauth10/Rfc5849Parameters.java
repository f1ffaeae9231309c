package com.branerix.erpln.utils.oauth10;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Class to collect, normalize and percent encode parameter name and value pairs
 * found in the URL query string (GET), the HTTP body, and oauth_ fields in the header. 
 *
 */
class Rfc5849Parameters {
    
    private final SortedMap<String, List<String>> m_parameters = new TreeMap<>();

    /**
     * Parse parameters in request URL and add them with percent encoded names to parameter map used to calculate the signature
     * 
     * @param queryString query string in request URL
     * 
     * @throws UnsupportedEncodingException while parsing parameters
     */
    public void addFromQueryString(String queryString) throws UnsupportedEncodingException {
        if(StringUtils.isNotBlank(queryString)) {
            String[] elements = StringUtils.split(queryString, '&');
            for(String element: elements) {
                String[] pair = element.split("=", 2);
                String name = URLDecoder.decode(pair[0], "UTF-8");
                String value = (pair.length > 1) ? URLDecoder.decode(pair[1], "UTF-8") : "";
                m_parameters.computeIfAbsent(OAuthUtil.percentEncode(name), k -> new ArrayList<>()).add(OAuthUtil.percentEncode(value));
            }
        }
    }

    /**
     * Add OAuth header fields to parameter map used to calculate the signature
     * 
     * @param fields map of OAuth header fields
     */
    public void addFromOAuthHeader(Map<String, String> fields) {
        for(Map.Entry<String, String> field: fields.entrySet()) {
            m_parameters.computeIfAbsent(field.getKey(), k -> new ArrayList<>()).add(OAuthUtil.percentEncode(field.getValue()));
        }
    }

    /**
     * Not supported.
     * 
     * NOTE: This should add request parameters in HTTP body when content type is application/x-www-form-urlencoded.
     * 
     * @param body HTTP request body
     */
    public void addFromRequestBody(String body)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Create the normalized parameter string
     * 
     * @return normalized parameter string
     */
    public String getNormalized() {
        StringBuilder normalized = new StringBuilder();
        for(Map.Entry<String, List<String>> entry: m_parameters.entrySet()) {
            // TODO: check what to do if name contains character that is percent encoded when read from URL

            // parameters with the same name are sorted by their encoded value
            Collections.sort(entry.getValue());
            for(String value: entry.getValue()) {
                if(normalized.length() > 0) {
                    normalized.append('&');
                }
                normalized.append(entry.getKey()).append('=').append(value);
            }
        }

        return normalized.toString();
    }
}
