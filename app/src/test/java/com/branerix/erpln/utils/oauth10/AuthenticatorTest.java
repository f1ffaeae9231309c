/*
 * Tests OAuth 1.0a signing and verification. A client Authenticator builds an Authorization header
 * for a full URI, and a server Authenticator verifies it from the method, the URL without its
 * query, and the query string given separately. A server instance remembers the nonces it has
 * accepted, so verifying the same header twice fails. setClock replaces the time source, which
 * returns seconds. The last tests check percent-encoding in OAuthUtil and parameter normalization
 * in Rfc5849Parameters against RFC 5849.
 */
package com.branerix.erpln.utils.oauth10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticatorTest {

    /**
     * URI is BASE plus "?" plus QUERY; the server gets the two parts separately and must arrive at
     * the same signature as the client that signed the whole URI.
     */
    private static final String URI = "http://127.0.0.1:8080/c4ws/services/Sales/cp1?a=b%20c&x=1";
    private static final String BASE = "http://127.0.0.1:8080/c4ws/services/Sales/cp1";
    private static final String QUERY = "a=b%20c&x=1";

    /**
     * Every refusal checked through this helper must carry status 401; it returns the message for
     * a closer look.
     */
    private static String message(AuthorizationStatus status) {
        assertEquals(401, status.getErrorCode());
        return status.getErrorMessage();
    }

    @Test
    public void signedHeaderVerifies() {
        Authenticator client = Authenticator.getInstance("consumer", "s3cr&t");
        Authenticator server = Authenticator.getInstance("consumer", "s3cr&t");
        // The method is signed in lower case and verified as "POST", so the method's case must not
        // change the signature.
        String header = client.getOAuthHeaderValue("post", URI);
        assertTrue(header, header.startsWith("OAuth"));
        assertTrue(server.verify("POST", BASE, QUERY, header).isOk());
    }

    @Test
    public void replayedNonceIsRefused() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");
        String header = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", URI);
        assertTrue(server.verify("GET", BASE, QUERY, header).isOk());
        // The same server instance sees the nonce a second time and refuses the header.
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
        // A client clock one hour behind produces a timestamp that the server refuses.
        late.setClock(() -> System.currentTimeMillis() / 1000 - 3600);
        String old = late.getOAuthHeaderValue("GET", URI);
        assertTrue(message(server.verify("GET", BASE, QUERY, old)).contains("Invalid timestamp"));

        String tampered = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", URI);
        // Changing x=1 to x=2 after signing breaks the signature, because the query parameters are
        // part of what is signed.
        assertFalse(server.verify("GET", BASE, "a=b%20c&x=2", tampered).isOk());
    }

    @Test
    public void malformedHeaderIsABadRequest() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");
        // The three-argument verify takes no query string. A header that is not OAuth gets 400
        // instead of 401.
        AuthorizationStatus status = server.verify("GET", BASE, "Basic abc");
        assertEquals(400, status.getErrorCode());
        assertEquals("Missing or unsupported parameters", status.getErrorMessage());
        // A broken percent escape in a header field is refused instead of being accepted.
        assertFalse(server.verify("GET", BASE, "OAuth oauth_consumer_key=\"consumer\",oauth_nonce=\"%zz\"").isOk());
    }

    @Test
    public void percentEncodingFollowsRfc5849() {
        // The unreserved characters ~-._ stay as they are, space becomes %20 rather than +, and é
        // becomes its UTF-8 bytes in upper-case hex.
        assertEquals("a%20b%26c~-._%C3%A9", OAuthUtil.percentEncode("a b&c~-._\u00e9"));
        assertEquals("a b&c\u00e9", OAuthUtil.decodePercent("a%20b%26c%C3%A9"));
        assertEquals("", OAuthUtil.percentEncode(null));
    }

    @Test
    public void pathWithPercentEncodedCharactersVerifies() {
        // The path keeps its %20 on both sides, so signing and verifying agree on the encoded
        // path.
        String uri = "http://127.0.0.1:8080/c4ws/services/Sales%20Order/cp1?x=1";
        String header = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", uri);
        assertTrue(Authenticator.getInstance("consumer", "secret").verify("GET", "http://127.0.0.1:8080/c4ws/services/Sales%20Order/cp1", "x=1", header).isOk());
    }

    @Test
    public void nonceOfAValidTimestampStaysUsedWhenALaterClientIsAhead() {
        Authenticator server = Authenticator.getInstance("consumer", "secret");
        Authenticator behind = Authenticator.getInstance("consumer", "secret");
        // Clocks ten minutes behind and ten minutes ahead are both accepted. After the newer
        // timestamp is accepted, the older header must still count as a used nonce and not be
        // accepted again.
        behind.setClock(() -> System.currentTimeMillis() / 1000 - 600);
        Authenticator ahead = Authenticator.getInstance("consumer", "secret");
        ahead.setClock(() -> System.currentTimeMillis() / 1000 + 600);
        String header = behind.getOAuthHeaderValue("GET", URI);
        assertTrue(server.verify("GET", BASE, QUERY, header).isOk());
        assertTrue(server.verify("GET", BASE, QUERY, ahead.getOAuthHeaderValue("GET", URI)).isOk());
        assertTrue(message(server.verify("GET", BASE, QUERY, header)).contains("nonce"));
    }

    @Test
    public void parametersAreNormalizedAsRfc5849Asks() throws Exception {
        // the example of RFC 5849, 3.4.1.3.2 (its body parameters given in the query)
        OAuthHeader header = OAuthHeader.getInstance("OAuth realm=\"Example\", oauth_consumer_key=\"9djdj82h48djs9d2\", "
                + "oauth_token=\"kkg2d1bg8f75shh5\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"137131201\", "
                + "oauth_nonce=\"7d8f3e4a\", oauth_signature=\"djosJKDKJSD8743243%2Fjdk33klY%3D\"");
        Rfc5849Parameters parameters = new Rfc5849Parameters();
        // "+" decodes to a space and is encoded as %20, "c2" without "=" becomes "c2=", %253D
        // stays encoded once more, and pairs sort by name and then by value, so a3=2%20q comes
        // before a3=a.
        parameters.addFromQueryString("b5=%3D%253D&a3=a&c%40=&a2=r%20b&c2&a3=2+q");
        parameters.addFromOAuthHeader(header.getFields());
        assertEquals("a2=r%20b&a3=2%20q&a3=a&b5=%3D%253D&c%40=&c2=&oauth_consumer_key=9djdj82h48djs9d2&oauth_nonce=7d8f3e4a"
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=137131201&oauth_token=kkg2d1bg8f75shh5", parameters.getNormalized());

        parameters = new Rfc5849Parameters();
        // The two "=" signs in the value are encoded as %3D%3D, "+" becomes %20, and an empty
        // oauth_token stays as "oauth_token=".
        parameters.addFromQueryString("b=c2VjcmV0==&a=+");
        parameters.addFromOAuthHeader(OAuthHeader.getInstance("OAuth oauth_token=\"\",oauth_timestamp=\"1\",oauth_signature_method=\"HMAC-SHA1\"").getFields());
        assertEquals("a=%20&b=c2VjcmV0%3D%3D&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1&oauth_token=", parameters.getNormalized());

        parameters = new Rfc5849Parameters();
        // The same oauth_token in the query and in the header is kept twice and sorted by value, q
        // before t.
        parameters.addFromQueryString("oauth_token=q");
        parameters.addFromOAuthHeader(OAuthHeader.getInstance("OAuth oauth_token=\"t\",oauth_timestamp=\"1\"").getFields());
        assertEquals("oauth_timestamp=1&oauth_token=q&oauth_token=t", parameters.getNormalized());
    }
}
