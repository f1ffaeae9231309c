/*
 * Sends an HTTP request to the backend as XML through HttpRequestHandler.HandleRequest and maps
 * the XML answer into an HttpXmlResponse. doCall builds the request element and binds it, with an
 * output slot, as xmlstring parameters. It then runs the call and seeds the status code from the
 * integer return value. Finally handleResult overwrites fields from the returned element. Tags
 * maps enum constants to the element names used in both directions.
 */
package com.branerix.erpln.rest.ims;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class HttpXmlDispatchCall extends BackendFunctionCall {

	private static enum Tags {

		METHOD("Method"),
		URI("Uri"),
		SERVICE("Service"),
		HTTPRESPONSE("HttpResponse"),
		VERSION("Version"),
		STATUSCODE("StatusCode"),
		HTTPVERSION("HttpVersion"),
		HEADERS("Headers"),
		BODY("Body"),

		UNKNOWN("");

		private final String m_externalName;

		private Tags(final String a_externalName) {
			m_externalName = a_externalName;
		}

		/**
		 * Matches by upper-casing the tag, so "StatusCode" becomes STATUSCODE. Unknown names give
		 * UNKNOWN, and so does null, whose NullPointerException is caught here.
		 */
		public static Tags toEnum(final String a_str) {
			try {
				return valueOf(a_str.toUpperCase());
			} catch (Exception ex) {
				return UNKNOWN;
			}

		}

		/**
		 * Returns the element name, so Tags.BODY builds an element called "Body", not "BODY".
		 */
		@Override
		public String toString() {
			return m_externalName;
		}
	}



	public HttpXmlDispatchCall(final BaanDLLCall a_dllcall) {

		super(a_dllcall);
	}


	public HttpXmlResponse doCall(final HttpXmlRequest a_request) throws BaanDLLCallException {

		final Element l_requestXml = getRequestElement(a_request);

		final Parameter inputParameter = new Parameter("HttpRequest", "in");
		inputParameter.setType("xmlstring"); // the type defined as in parameter in API
		inputParameter.setValue(l_requestXml);
		final Parameter outputParameter = new Parameter("HttpResponse", "out");
		outputParameter.setType("xmlstring"); // the type defined as out parameter in API
		initDllCall("ottstphttphand", "HttpRequestHandler.HandleRequest", "int", new Parameter[]{inputParameter, outputParameter});

		// Any BaanDLLCallException from the call propagates out of doCall before a response object
		// exists.
		execute();
		final int rc = getCall().getReturnIntValue();
		final HttpXmlResponse l_response = new HttpXmlResponse();
		// The return value is only a fallback. A StatusCode element in the answer replaces it, and
		// a null output element leaves it as the final status.
		l_response.setStatusCode(rc);
		final Element l_httpResponse = (Element)outputParameter.getXMLValue();
		handleResult(l_httpResponse, l_response);
		return l_response;
	}

	private Element getRequestElement(final HttpXmlRequest a_request) {

		final Element l_httpRequest = createElement("HttpRequest");
		l_httpRequest.setAttribute("version", a_request.getVersion());

		XmlUtil.createChildElementWithText(l_httpRequest, Tags.METHOD.toString(), a_request.getMethod());
		XmlUtil.createChildElementWithText(l_httpRequest, Tags.URI.toString(), a_request.getUri());
		XmlUtil.createChildElementWithText(l_httpRequest, Tags.HTTPVERSION.toString(), a_request.getHttpVersion());
		XmlUtil.createChildElementWithText(l_httpRequest, Tags.SERVICE.toString(), a_request.getService());
		// Headers is always appended, empty if the request has no headers, while Body is added
		// only when hasBody is true.
		final Element l_headers = createElement(Tags.HEADERS.toString());
		for (Map.Entry<String, String> e : a_request.getHeaders().entrySet()) {
			XmlUtil.createChildElementWithText(l_headers, e.getKey(), e.getValue());
		}
		l_httpRequest.appendChild(l_headers);
		if (a_request.hasBody()) {
			XmlUtil.createChildElementWithText(l_httpRequest, Tags.BODY.toString(), a_request.getBody());
		}
		return l_httpRequest;
	}

	private void handleResult(final Element a_httpResponse, final HttpXmlResponse a_response) {

		if (a_httpResponse != null) {
			Element l_elm;
			a_response.setVersion(a_httpResponse.getAttribute("version"));
			// Only direct child elements are read, and when a tag repeats the last one wins.
			// Unmatched tags such as Version are ignored, since the version comes from the
			// attribute.
			for (l_elm = XmlUtil.getFirstChildElement(a_httpResponse); l_elm != null; l_elm = XmlUtil.getNextSiblingElement(l_elm)) {
				final String l_name = l_elm.getTagName();
				switch (Tags.toEnum(l_name)) {
					case STATUSCODE:
						// Non-numeric status text throws NumberFormatException, which propagates
						// out of doCall.
						a_response.setStatusCode(Integer.parseInt(l_elm.getTextContent()));
						break;
					case HTTPVERSION:
						a_response.setHttpVersion(l_elm.getTextContent());
						break;
					case HEADERS:
						a_response.setHeaders(handleHeaders(l_elm));
						break;
					case BODY:
						a_response.setBody(l_elm.getTextContent());
						break;
					default:
						/* do nothing */
						break;
				}
			}
		}
	}

	/**
	 * Each child's name becomes a key. Duplicate names keep the last value, and the HashMap does
	 * not keep document order.
	 */
	private Map<String, String> handleHeaders(final Element a_headers) {

		final Map<String, String> l_headers = new HashMap<>();
		for (Element l_elm = XmlUtil.getFirstChildElement(a_headers); l_elm != null; l_elm = XmlUtil.getNextSiblingElement(l_elm)) {
			l_headers.put(l_elm.getNodeName(), l_elm.getTextContent());
		}
		return l_headers;
	}
}
