package com.branerix.erpln.utils.oauth10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticatorTest {

    private static final String URI = "http://127.0.0.1:8080/c4ws/services/Sales/cp1?a=b%20c&x=1";
    private static final String BASE = "http://127.0.0.1:8080/c4ws/services/Sales/cp1";
    private static final String QUERY = "a=b%20c&x=1";

    private static String message(AuthorizationStatus status) {
        assertEquals(401, status.getErrorCode());
        return status.getErrorMessage();
    }

    @Test
    public void signedHeaderVerifies() {
        Authenticator client = Authenticator.getInstance("consumer", "s3cr&t");
        Authenticator server = Authenticator.getInstance("consumer", "s3cr&t");
        String header = client.getOAuthHeaderValue("post", URI);
        assertTrue(header, header.startsWith("OAuth"));
        assertTrue(server.verify("POST", BASE, QUERY, header).isOk());
    }

    @Test
    public void replayedNonceIsRefused() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");
        String header = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", URI);
        assertTrue(server.verify("GET", BASE, QUERY, header).isOk());
        AuthorizationStatus again = server.verify("GET", BASE, QUERY, header);
        assertFalse(again.isOk());
        assertTrue(message(again).contains("nonce"));
    }

    @Test
    public void wrongSignatureUnknownKeyAndOldTimestampEachFail() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");

        String otherSecret = Authenticator.getInstance("consumer", "other").getOAuthHeaderValue("GET", URI);
        assertTrue(message(server.verify("GET", BASE, QUERY, otherSecret)).contains("Invalid signature"));

        String otherKey = Authenticator.getInstance("intruder", "secret").getOAuthHeaderValue("GET", URI);
        assertTrue(message(server.verify("GET", BASE, QUERY, otherKey)).contains("Invalid client credentials"));

        Authenticator late = Authenticator.getInstance("consumer", "secret");
        late.setClock(() -> System.currentTimeMillis() / 1000 - 3600);
        String old = late.getOAuthHeaderValue("GET", URI);
        assertTrue(message(server.verify("GET", BASE, QUERY, old)).contains("Invalid timestamp"));

        String tampered = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", URI);
        assertFalse(server.verify("GET", BASE, "a=b%20c&x=2", tampered).isOk());
    }

    @Test
    public void malformedHeaderIsABadRequest() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");
        AuthorizationStatus status = server.verify("GET", BASE, "Basic abc");
        assertEquals(400, status.getErrorCode());
        assertEquals("Missing or unsupported parameters", status.getErrorMessage());
        assertFalse(server.verify("GET", BASE, "OAuth oauth_consumer_key=\"consumer\",oauth_nonce=\"%zz\"").isOk());
    }

    @Test
    public void percentEncodingFollowsRfc5849() {
        assertEquals("a%20b%26c~-._%C3%A9", OAuthUtil.percentEncode("a b&c~-._\u00e9"));
        assertEquals("a b&c\u00e9", OAuthUtil.decodePercent("a%20b%26c%C3%A9"));
        assertEquals("", OAuthUtil.percentEncode(null));
    }
}
