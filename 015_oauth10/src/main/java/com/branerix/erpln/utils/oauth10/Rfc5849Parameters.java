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
 * Implements parameter normalization as defined in RFC 5849 (3.4.1.3)
 */
@SuppressWarnings("SameParameterValue")
class Rfc5849Parameters
{
    /**
     * OAuth 1.0 request parameters (query and body)
     */
    Rfc5849Parameters()
    {
        m_parameters = new TreeMap<>();
        m_extraValues = new TreeMap<>();
    }

    /**
     * Add URI query parameters extracted from http request or parsed uriString
     */
    public void addFromQueryString(String queryString) throws UnsupportedEncodingException
    {
        // Extract and percentDecode each parameter
        if (StringUtils.isNotBlank(queryString))
        {
            String[] elements = StringUtils.split(queryString, '&');
            for (String element : elements)
            {
                String[] pair = element.split("=", 2);
                String name = pair[0];
                String value = pair.length > 1 ? pair[1] : "";
                String decodedName = URLDecoder.decode(name, "UTF-8");
                String decodedValue = URLDecoder.decode(value, "UTF-8");
                if (m_parameters.containsKey(decodedName))
                {
                    List<String> extras = m_extraValues.get(decodedName);
                    if (extras == null)
                    {
                        extras = new ArrayList<>();
                        m_extraValues.put(decodedName, extras);
                    }
                    extras.add(decodedValue);
                }
                else
                {
                    m_parameters.put(decodedName, decodedValue);
                }
            }
        }
    }

    /**
     * Add parameters extracted from authorization header.
     * Do not include 'realm' parameter and the OAuth parameter: 'oauth_signature'
     */
    @SuppressWarnings("WeakerAccess")
    public void addFromOAuthHeader(Map<String, String> fields)
    {
        for (Map.Entry<String, String> field : fields.entrySet())
        {
            String previous = m_parameters.put(field.getKey(), field.getValue());
            if (previous != null)
            {
                m_extraValues.computeIfAbsent(field.getKey(), k -> new ArrayList<>()).add(previous);
            }
        }
    }

    /**
     * Add parameters from request body (not supported)
     */
    public void addFromRequestBody(@SuppressWarnings("unused") String body)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the normalized parameter string as defined in RFC 5849 (3.4.1.3)
     *
     * @return parameters as a normalized string
     */
    public String getNormalized()
    {
        // The percentEncoded parameter name is followed by an '=' character and then percentEncoded parameter value
        // Each parameter is separated by the '&' character
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> entry : m_parameters.entrySet())
        {
            List<String> values = new ArrayList<>();
            values.add(encodeValue(entry.getValue()));
            List<String> extras = m_extraValues.get(entry.getKey());
            if (extras != null)
            {
                for (String extra : extras)
                {
                    values.add(encodeValue(extra));
                }
            }
            // Parameters with the same name are sorted by their encoded value
            Collections.sort(values);
            for (String value : values)
            {
                if (normalized.length() > 0)
                {
                    normalized.append("&");
                }
                normalized.append(OAuthUtil.percentEncode(entry.getKey()));
                normalized.append("=");
                normalized.append(value);
            }
        }
        return normalized.toString();
    }

    private static String encodeValue(String value)
    {
        // No characters are added if value is empty
        return StringUtils.isNotEmpty(value) ? OAuthUtil.percentEncode(value) : "";
    }

    /**
     * A string to string holder sorted by key
     */
    private final SortedMap<String, String> m_parameters;

    /**
     * Further values of query parameters whose name occurs more than once
     */
    private final SortedMap<String, List<String>> m_extraValues;
}
