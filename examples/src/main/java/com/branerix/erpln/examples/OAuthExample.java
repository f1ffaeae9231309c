package com.branerix.erpln.examples;

import com.branerix.erpln.utils.oauth10.Authenticator;

import java.net.URI;

/**
 * OAuth 1.0a: a client signs a request, the server side verifies it on the request's method, base
 * URI and query; the same header with a changed query is refused.
 * Arguments: [URI (http://127.0.0.1:8080/c4ws/ims/v1/tenant1/message?x=1)].
 */
public class OAuthExample {
	public static void main(String[] args) throws Exception {
		URI uri = new URI(args.length > 0 ? args[0] : "http://127.0.0.1:8080/c4ws/ims/v1/tenant1/message?x=1");
		String header = Authenticator.getInstance("consumer", "secret").getOAuthHeaderValue("GET", uri.toString());
		System.out.println("Authorization: " + header);

		Authenticator server = Authenticator.getInstance("consumer", "secret");
		String base = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
		System.out.println("verified, query " + uri.getRawQuery() + ": " + server.verify("GET", base, uri.getRawQuery(), header));
		// a server that has not seen the nonce yet: the signature does not match the changed query
		String changed = uri.getRawQuery() == null ? "x=2" : uri.getRawQuery() + "&x=2";
		System.out.println("verified, query " + changed + ": " + Authenticator.getInstance("consumer", "secret").verify("GET", base, changed, header));
	}
}
