/*
 * Part of the ERP LN stand-in (see ErpStandIn): what one bshell session of the backend answers,
 * computed from each request. The request and reply formats are described in
 * stubs/src/erp/PROTOCOL.md.
 */
package com.branerix.erpln.stubs.erp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ErpBackend {

	/** One answer: return value or HTTP status, data, REST headers, error messages. */
	public static class Answer {
		public int returnValue;
		public byte[] data;
		public byte[] headers;
		public List<String> errors = new ArrayList<String>();
	}

	private static final int BLOCK_SIZE = 8192;

	private final File m_folder;
	private final Map<Integer, Object> m_files = new HashMap<Integer, Object>();
	private final Set<Integer> m_transactions = new HashSet<Integer>();
	private int m_nextId = 1;

	public ErpBackend(final File folder) {
		m_folder = folder;
	}

	/**
	 * A new BDE manager channel; companies above 9999 are not available (-1).
	 */
	public synchronized int openBdeManager(final int company) {
		return company > 9999 ? -1 : m_nextId++;
	}

	// ---- files, under the folder given at start

	/**
	 * Mode 1 reads, 2 writes (0x10 locks, ignored here). Returns the file id or -1.
	 */
	public synchronized int openFile(final String path, final int mode) {
		final File file = new File(m_folder, path.replaceFirst("^[/\\\\]+", ""));
		try {
			if (!file.getCanonicalPath().startsWith(m_folder.getCanonicalPath())) {
				return -1;
			}
			final Object stream;
			if ((mode & 0x0f) == 2) {
				file.getParentFile().mkdirs();
				stream = new FileOutputStream(file);
			} else {
				stream = new FileInputStream(file);
			}
			m_files.put(Integer.valueOf(m_nextId), stream);
			return m_nextId++;
		} catch (final IOException e) {
			return -1;
		}
	}

	/**
	 * Return value 0 with a full block, 1 with the last block, -1 for a file not open for reading.
	 */
	public synchronized Answer readFile(final int fileId) {
		final Answer answer = new Answer();
		final Object stream = m_files.get(Integer.valueOf(fileId));
		if (!(stream instanceof InputStream)) {
			answer.returnValue = -1;
			return answer;
		}
		try {
			final byte[] block = new byte[BLOCK_SIZE];
			int length = 0;
			int count;
			while (length < BLOCK_SIZE && (count = ((InputStream) stream).read(block, length, BLOCK_SIZE - length)) > 0) {
				length += count;
			}
			answer.returnValue = length < BLOCK_SIZE ? 1 : 0;
			answer.data = java.util.Arrays.copyOf(block, length);
		} catch (final IOException e) {
			answer.returnValue = -1;
		}
		return answer;
	}

	public synchronized int writeFile(final int fileId, final byte[] data) {
		final Object stream = m_files.get(Integer.valueOf(fileId));
		if (!(stream instanceof OutputStream)) {
			return -1;
		}
		try {
			((OutputStream) stream).write(data);
			return 0;
		} catch (final IOException e) {
			return -1;
		}
	}

	public synchronized int closeFile(final int fileId) {
		final Object stream = m_files.remove(Integer.valueOf(fileId));
		try {
			if (stream == null) {
				return -1;
			}
			((java.io.Closeable) stream).close();
			return 0;
		} catch (final IOException e) {
			return -1;
		}
	}

	public synchronized void closeAll() {
		for (final Integer fileId : new ArrayList<Integer>(m_files.keySet())) {
			closeFile(fileId.intValue());
		}
	}

	// ---- local transactions: start needs none open, commit and abort need one

	public synchronized int transaction(final int channel, final boolean start) {
		final Integer key = Integer.valueOf(channel);
		if (start) {
			return m_transactions.add(key) ? 0 : -1;
		}
		return m_transactions.remove(key) ? 0 : -1;
	}

	// ---- BDE: the request's children come back in the response area

	public Answer dispatchBde(final String bdeName, final String method, final byte[] request) {
		final Answer answer = new Answer();
		final Document doc = newDocument();
		try {
			final Element requestRoot = parse(request).getDocumentElement();
			if (bdeName == null || bdeName.length() == 0) {
				throw new IllegalArgumentException("No BDE name given");
			}
			final Element reply = doc.createElement("reply");
			reply.setAttribute("bde", bdeName);
			reply.setAttribute("method", method);
			doc.appendChild(reply);
			final Element response = child(reply, "response");
			int count = 0;
			for (Node node = requestRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					response.appendChild(doc.importNode(node, true));
					count++;
				}
			}
			message(child(reply, "informationArea"), "info", method + " of " + bdeName + ": " + count + " element(s)");
		} catch (final Exception e) {
			answer.returnValue = 1;
			final Element msg = message(doc, "error", e.getMessage());
			msg.setAttribute("reference", bdeName + "." + method);
		}
		answer.data = serialize(doc);
		return answer;
	}

	// ---- DLL: the return value and the out parameters come from the in parameters

	public Answer executeDll(final byte[] request) {
		final Answer answer = new Answer();
		try {
			final Element call = parse(request).getDocumentElement();
			if (call.getAttribute("dll").length() == 0 || call.getAttribute("function").length() == 0) {
				answer.errors.add("DLL call without dll or function");
				return answer;
			}
			final Document doc = newDocument();
			final Element result = doc.createElement("dllresult");
			result.setAttribute("dll", call.getAttribute("dll"));
			result.setAttribute("function", call.getAttribute("function"));
			doc.appendChild(result);
			final Element returnElement = child(result, "return");
			final String returnType = call.getAttribute("returnType");
			returnElement.setAttribute("type", returnType);
			final StringBuffer text = new StringBuffer();
			double sum = 0;
			Element firstIn = null;
			for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (!(node instanceof Element)) {
					continue;
				}
				final Element param = (Element) doc.importNode(node, true);
				final String scope = param.getAttribute("scope");
				if (scope.equals("out")) {
					while (param.getFirstChild() != null) {
						param.removeChild(param.getFirstChild());
					}
					if (firstIn != null) {
						for (Node value = firstIn.getFirstChild(); value != null; value = value.getNextSibling()) {
							param.appendChild(value.cloneNode(true));
						}
					}
				} else {
					firstIn = firstIn == null ? param : firstIn;
					text.append(text.length() > 0 ? "/" : "").append(param.getTextContent());
					try {
						sum += Double.parseDouble(param.getTextContent().trim());
					} catch (final NumberFormatException e) {
						// not a number: no part of the sum
					}
				}
				result.appendChild(param);
			}
			if (isNumeric(returnType)) {
				returnElement.setTextContent(sum == Math.rint(sum) ? Long.toString((long) sum) : Double.toString(sum));
			} else if (!returnType.equals("void")) {
				returnElement.setTextContent(text.toString());
			}
			answer.data = serialize(doc);
		} catch (final Exception e) {
			answer.errors.add("Invalid DLL request: " + e.getMessage());
		}
		return answer;
	}

	private static boolean isNumeric(final String type) {
		return type.matches("(?i)int|long|i[1248]|r[48]|double|float|boolean|bool|long long");
	}

	// ---- SQL: one row with the query's parameters

	public Answer executeQuery(final byte[] request) {
		final Answer answer = new Answer();
		try {
			final Element query = parse(request).getDocumentElement();
			final Element text = first(query, "text");
			if (text == null || !text.getTextContent().trim().toLowerCase().startsWith("select")) {
				answer.errors.add("Query " + query.getAttribute("id") + " has no select statement");
				return answer;
			}
			final Document doc = newDocument();
			final Element dataset = doc.createElement("dataset");
			dataset.setAttribute("id", query.getAttribute("id"));
			dataset.setAttribute("more", "false");
			doc.appendChild(dataset);
			final Element row = child(dataset, "row");
			final Element parameters = first(query, "parameters");
			for (Node node = parameters == null ? null : parameters.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					row.appendChild(doc.importNode(node, true));
				}
			}
			answer.data = serialize(doc);
		} catch (final Exception e) {
			answer.errors.add("Invalid query request: " + e.getMessage());
		}
		return answer;
	}

	// ---- BOD: accepted when it is well-formed XML

	public int dispatchBod(final byte[] header, final byte[] bod) {
		try {
			parse(bod);
			return 0;
		} catch (final Exception e) {
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	public Answer dispatchBodV2(final byte[] jsonHeader, final byte[] bod) {
		final Answer answer = new Answer();
		final JSONObject response = new JSONObject();
		try {
			final Object header = new JSONParser().parse(new String(jsonHeader, StandardCharsets.UTF_8));
			final Element root = parse(bod).getDocumentElement();
			answer.returnValue = 202;
			response.put("status", "accepted");
			response.put("bod", root.getLocalName() != null ? root.getLocalName() : root.getNodeName());
			response.put("parameters", header);
		} catch (final Exception e) {
			answer.returnValue = 400;
			response.put("status", "rejected");
			response.put("error", String.valueOf(e.getMessage()));
		}
		answer.data = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		return answer;
	}

	// ---- REST: status from the method, the request body (or a description of the request) back

	@SuppressWarnings("unchecked")
	public Answer executeRest(final byte[] request, final byte[] body) {
		final Answer answer = new Answer();
		final JSONObject headers = new JSONObject();
		try {
			final JSONObject envelope = (JSONObject) new JSONParser().parse(new String(request, StandardCharsets.UTF_8));
			final String method = (String) envelope.get("method");
			final String uri = (String) envelope.get("uri");
			if (method == null || uri == null) {
				throw new IllegalArgumentException("method and uri are required");
			}
			answer.returnValue = method.equalsIgnoreCase("POST") ? 201 : 200;
			final JSONObject requestHeaders = (JSONObject) envelope.get("headers");
			final Object contentType = requestHeaders == null ? null : requestHeaders.get("content-type");
			if (body != null && body.length > 0) {
				answer.data = body;
				if (contentType != null) {
					headers.put("content-type", contentType);
				}
			} else {
				final JSONObject echo = new JSONObject();
				echo.put("method", method);
				echo.put("uri", uri);
				echo.put("context_path", envelope.get("context_path"));
				answer.data = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
				headers.put("content-type", header("Content-Type", "application/json"));
			}
			headers.put("location", header("Location", uri));
		} catch (final Exception e) {
			answer.returnValue = 400;
			answer.data = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		final JSONObject wrapper = new JSONObject();
		wrapper.put("headers", headers);
		answer.headers = wrapper.toJSONString().getBytes(StandardCharsets.UTF_8);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject header(final String name, final String value) {
		final JSONObject header = new JSONObject();
		final JSONArray values = new JSONArray();
		values.add(value);
		header.put("name", name);
		header.put("values", values);
		return header;
	}

	// ---- XML helpers

	private static Document parse(final byte[] xml) throws Exception {
		if (xml == null) {
			throw new IllegalArgumentException("No XML given");
		}
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element child(final Element parent, final String name) {
		final Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	private static Element first(final Element parent, final String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Appends &lt;message type=".."&gt;&lt;text&gt;..&lt;/text&gt;&lt;/message&gt; to a parent
	 * element or as the root of a document.
	 */
	private static Element message(final Node parent, final String type, final String text) {
		final Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		final Element msg = doc.createElement("message");
		msg.setAttribute("type", type);
		parent.appendChild(msg);
		child(msg, "text").setTextContent(text);
		return msg;
	}

	private static byte[] serialize(final Document doc) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
