package com.branerix.erpln.utils.oauth10;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent encoding as RFC 5849 (section 3.6) asks for it: every byte of the UTF-8 form except the
 * unreserved characters A-Z, a-z, 0-9, '-', '.', '_' and '~' is written as %XX in upper case.
 */
final class OAuthUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private OAuthUtil() {
    }

    /**
     * @param value text to encode, null is taken as empty
     * @return the percent encoded value
     */
    static String percentEncode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder(value.length() * 3 / 2);
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                buf.append(c);
            } else {
                buf.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return buf.toString();
    }

    /**
     * @param value percent encoded text
     * @return the decoded value
     * @throws IllegalArgumentException for a '%' that is not followed by two hex digits
     */
    static String decodePercent(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        int i = 0;
        while (i < value.length()) {
            int next = value.indexOf('%', i);
            if (next < 0) {
                next = value.length();
            }
            byte[] plain = value.substring(i, next).getBytes(StandardCharsets.UTF_8);
            bytes.write(plain, 0, plain.length);
            if (next < value.length()) {
                if (next + 2 >= value.length()) {
                    throw new IllegalArgumentException("Incomplete escape in " + value);
                }
                int hi = Character.digit(value.charAt(next + 1), 16);
                int lo = Character.digit(value.charAt(next + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("Bad escape in " + value);
                }
                bytes.write((hi << 4) | lo);
                next += 3;
            }
            i = next;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
