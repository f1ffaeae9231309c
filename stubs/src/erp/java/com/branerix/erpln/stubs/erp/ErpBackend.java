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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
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
	private final Map<String, List<Element>> m_objects = new HashMap<String, List<Element>>();
	private final Document m_store = newDocument();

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
		final File file = resolve(path);
		try {
			if (file == null) {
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
	 * The file under the folder that a path names, or null for a path outside it.
	 */
	private File resolve(final String path) {
		final File file = new File(m_folder, path.replaceFirst("^[/\\\\]+", ""));
		try {
			return file.getCanonicalFile().toPath().startsWith(m_folder.getCanonicalFile().toPath()) ? file : null;
		} catch (final IOException e) {
			return null;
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
		// Only marks whether a channel has a transaction open. Commit and abort both just drop
		// that mark, and the BDE store is changed at once whatever the mark says. In the real
		// backend, commit keeps the work done since the start and abort undoes it.
		final Integer key = Integer.valueOf(channel);
		if (start) {
			return m_transactions.add(key) ? 0 : -1;
		}
		return m_transactions.remove(key) ? 0 : -1;
	}

	// ---- BDE: a store of objects per BDE name; Create adds, Show finds by key (the first
	// attribute), List returns the matches of the filter in batches, other methods echo.

	public Answer dispatchBde(final String bdeName, final String method, final byte[] request) {
		final Answer answer = new Answer();
		final Document doc = newDocument();
		try {
			final Element requestRoot = parse(request).getDocumentElement();
			if (bdeName == null || bdeName.length() == 0) {
				throw new IllegalArgumentException("No BDE name given");
			}
			final Element control = first(requestRoot, "ControlArea");
			final Element filter = control == null ? null : first(control, "Filter");
			final Element selection = control == null ? null : first(control, "Selection");
			final Element reply = doc.createElement(method + "Response");
			doc.appendChild(reply);
			final Element replyControl = child(reply, "ControlArea");
			final Element data = child(reply, "DataArea");
			final List<Element> objects = new ArrayList<Element>();
			final Element dataArea = first(requestRoot, "DataArea");
			for (Node node = (dataArea != null ? dataArea : requestRoot).getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && node != control) {
					objects.add((Element) node);
				}
			}
			List<Element> store = m_objects.get(bdeName);
			if (store == null) {
				store = new ArrayList<Element>();
				m_objects.put(bdeName, store);
			}
			final List<Element> result = new ArrayList<Element>();
			if (method.equals("Create")) {
				for (final Element object : objects) {
					store.add((Element) m_store.importNode(object, true));
				}
				result.addAll(objects);
			} else if (method.equals("Show")) {
				for (final Element object : objects) {
					final Element found = find(store, keyOf(object));
					if (found == null) {
						throw new IllegalArgumentException(bdeName + " " + keyOf(object) + " not found");
					}
					result.add(found);
				}
			} else if (method.equals("List")) {
				for (final Element object : store) {
					if (filter == null || first(filter, null) == null || matches(first(filter, null), object)) {
						result.add(object);
					}
				}
			} else {
				result.addAll(objects);
			}
			// a batch from the iteratorID (the offset) on, of at most iteratorFetchSize objects
			final int offset = Integer.parseInt(text(control, "iteratorID", "0"));
			final int size = Integer.parseInt(text(control, "iteratorFetchSize", String.valueOf(result.size())));
			final int end = Math.min(result.size(), offset + size);
			final boolean json = "JSON".equals(requestRoot.getAttribute("output"));
			for (final Element object : result.subList(Math.min(offset, end), end)) {
				data.appendChild(select((Element) doc.importNode(object, true), selection, json));
			}
			for (Node node = control == null ? null : control.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && !node.getNodeName().matches("Selection|Filter|iteratorID|iteratorFetchSize")) {
					replyControl.appendChild(doc.importNode(node, true));
				}
			}
			if (end < result.size()) {
				child(replyControl, "iteratorID").setTextContent(String.valueOf(end));
			}
			for (final Element area : new Element[] { replyControl, data }) {
				if (!area.hasChildNodes()) {
					reply.removeChild(area);
				}
			}
			message(child(reply, "InformationArea"), "Information", method + " of " + bdeName + ": " + (end - Math.min(offset, end)) + " object(s)");
			if (json) {
				markRepeated(reply);
			}
		} catch (final Exception e) {
			answer.returnValue = 1;
			if (doc.getDocumentElement() != null) {
				doc.removeChild(doc.getDocumentElement());
			}
			final Element msg = message(doc, "Error", String.valueOf(e.getMessage()));
			final Element reference = child(msg, "MessageReference");
			child(reference, "messageReferenceType").setTextContent("BDE");
			child(reference, "messageReferenceInfo").setTextContent(bdeName + "." + method);
		}
		answer.data = serialize(doc);
		return answer;
	}

	private static String keyOf(final Element object) {
		final Element key = first(object, null);
		return key == null ? "" : key.getTextContent();
	}

	private static Element find(final List<Element> store, final String key) {
		for (final Element object : store) {
			if (keyOf(object).equals(key)) {
				return object;
			}
		}
		return null;
	}

	private static String text(final Element parent, final String name, final String otherwise) {
		final Element element = parent == null ? null : first(parent, name);
		return element == null ? otherwise : element.getTextContent().trim();
	}

	/** The value of an attribute path such as "Order.customer": the text of the child named last. */
	private static String value(final Element object, final String path) {
		return text(object, path.substring(path.lastIndexOf('.') + 1), "");
	}

	/** A ComparisonExpression (le, lt, ge, gt, ne, eq, like) or a LogicalExpression (and, or). */
	private static boolean matches(final Element expression, final Element object) {
		final List<Element> parts = new ArrayList<Element>();
		for (Node node = expression.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				parts.add((Element) node);
			}
		}
		if (expression.getNodeName().equals("LogicalExpression")) {
			final boolean and = parts.get(0).getTextContent().trim().equals("and");
			for (final Element part : parts.subList(1, parts.size())) {
				if (matches(part, object) != and) {
					return !and;
				}
			}
			return and;
		}
		final String operator = parts.get(0).getTextContent().trim();
		final String left = value(object, parts.get(1).getTextContent().trim());
		final Element other = parts.get(2);
		final String right = other.getNodeName().equals("attributeName") ? value(object, other.getTextContent().trim())
				: other.getTextContent();
		if (operator.equals("like")) {
			final StringBuilder regex = new StringBuilder();
			for (final String part : right.split("(?<=[%_])|(?=[%_])")) {
				regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : java.util.regex.Pattern.quote(part));
			}
			return left.matches(regex.toString());
		}
		int order;
		try {
			order = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (final NumberFormatException e) {
			order = left.compareTo(right);
		}
		return operator.equals("eq") ? order == 0 : operator.equals("ne") ? order != 0 : operator.equals("lt") ? order < 0
				: operator.equals("le") ? order <= 0 : operator.equals("gt") ? order > 0 : order >= 0;
	}

	/**
	 * Keeps the selected attributes only (all without a selection). For a JSON request the values
	 * are typed as the JSON BDE expects: numbers and booleans marked with '#', empty ones nil.
	 */
	private static Element select(final Element object, final Element selection, final boolean json) {
		final Set<String> selected = new HashSet<String>();
		for (Node node = selection == null ? null : selection.getFirstChild(); node != null; node = node.getNextSibling()) {
			final String path = node.getTextContent().trim();
			selected.add(path.substring(path.lastIndexOf('.') + 1));
		}
		for (Node node = object.getFirstChild(); node != null;) {
			final Node next = node.getNextSibling();
			if (node instanceof Element && !selected.isEmpty() && !selected.contains(node.getNodeName())) {
				object.removeChild(node);
			} else if (node instanceof Element && json && first((Element) node, null) == null) {
				final String text = node.getTextContent();
				if (text.isEmpty()) {
					((Element) node).setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil", "true");
				} else if (text.matches("-?[0-9]+(\\.[0-9]+)?|true|false")) {
					node.setTextContent("#" + text);
				}
			}
			node = next;
		}
		return object;
	}

	/**
	 * Marks each run of same-named elements with an xml-multiple processing instruction before
	 * its first, as the backend marks repeated elements for JSON (the JSON BDE makes them an array).
	 */
	private static void markRepeated(final Element parent) {
		Element previous = null;
		boolean marked = false;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				final boolean repeated = previous != null && previous.getNodeName().equals(node.getNodeName());
				if (repeated && !marked) {
					parent.insertBefore(parent.getOwnerDocument().createProcessingInstruction("xml-multiple", ""), previous);
				}
				marked = repeated;
				previous = (Element) node;
				markRepeated(previous);
			}
		}
	}

	// ---- DLL: the return value and the out parameters come from the in parameters: a number
	// sums them, a string joins their texts, objects are their elements

	public Answer executeDll(final byte[] request) {
		final Answer answer = new Answer();
		try {
			// No DLL code runs here, unlike the real backend, which calls the named function of
			// the named DLL. The dll and function attributes are only checked for presence and
			// copied onto dllresult. They are also used to pick the HTTP handler case or a reply
			// file in the folder.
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
			final List<Element> ins = new ArrayList<Element>();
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
					if (firstIn != null && call.getAttribute("dll").equals("ottstphttphand") && first(firstIn, null) != null) {
						param.appendChild(httpResponse(first(firstIn, null)));
					} else if (firstIn != null) {
						for (Node value = firstIn.getFirstChild(); value != null; value = value.getNextSibling()) {
							param.appendChild(value.cloneNode(true));
						}
					} else {
						// without in parameters: the XML file <dll>/<function> of the folder, if there is one
						final File file = resolve(call.getAttribute("dll") + "/" + call.getAttribute("function"));
						if (file != null && file.isFile()) {
							param.appendChild(doc.importNode(parse(Files.readAllBytes(file.toPath())).getDocumentElement(), true));
						}
					}
				} else {
					firstIn = firstIn == null ? param : firstIn;
					ins.add(param);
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
			} else if (returnType.equals("string") || returnType.length() == 0) {
				final File file = resolve(text.toString());
				returnElement.setTextContent(file != null && file.isFile()
						? Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) : text.toString());
			} else if (!returnType.equals("void")) {
				// a return of objects (query by DLL, XML): the elements of the in parameters
				for (final Element param : ins) {
					for (Node value = param.getFirstChild(); value != null; value = value.getNextSibling()) {
						if (value instanceof Element) {
							returnElement.appendChild(value.cloneNode(true));
						}
					}
				}
			}
			answer.data = serialize(doc);
		} catch (final Exception e) {
			answer.errors.add("Invalid DLL request: " + e.getMessage());
		}
		return answer;
	}

	/**
	 * The HTTP request handler DLL (IMS): the HttpResponse to an HttpRequest element, answered as
	 * a REST call is (201 for POST, else 200; the body with its content type, or a JSON echo of
	 * method, uri and service).
	 */
	private static Element httpResponse(final Element request) {
		final Element response = request.getOwnerDocument().createElement("HttpResponse");
		response.setAttribute("version", request.getAttribute("version"));
		final String method = text(request, "Method", "");
		child(response, "StatusCode").setTextContent(method.equalsIgnoreCase("POST") ? "201" : "200");
		child(response, "HttpVersion").setTextContent(text(request, "HttpVersion", ""));
		final Element headers = child(response, "Headers");
		final Element body = first(request, "Body");
		if (body != null) {
			child(headers, "Content-Type").setTextContent(text(first(request, "Headers"), "content-type", "text/plain"));
			child(response, "Body").setTextContent(body.getTextContent());
		} else {
			final JSONObject echo = new JSONObject();
			echo.put("method", method);
			echo.put("uri", text(request, "Uri", ""));
			echo.put("service", text(request, "Service", ""));
			child(headers, "Content-Type").setTextContent("application/json");
			child(response, "Body").setTextContent(echo.toJSONString());
		}
		return response;
	}

	private static boolean isNumeric(final String type) {
		return type.matches("(?i)int|long|i[1248]|r[48]|double|float|boolean|bool|long long");
	}

	// ---- SQL: one row with the query's parameters

	public Answer executeQuery(final byte[] request) {
		final Answer answer = new Answer();
		try {
			final Element query = parse(request).getDocumentElement();
			// The select text is only checked for its first word and is never run, unlike the real
			// backend, which returns the rows the statement selects; here the reply is always one
			// row built from the query's own parameters, with more set to false.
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
			if (node instanceof Element && (name == null || name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName()))) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Appends a message (messageType, messageText) to a parent element or as the root of a
	 * document, which is then the Result of a failed BDE call.
	 */
	private static Element message(final Node parent, final String type, final String text) {
		final Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		final Element msg = doc.createElement(parent instanceof Document ? "Result" : "Message");
		parent.appendChild(msg);
		child(msg, "messageType").setTextContent(type);
		child(msg, "messageText").setTextContent(text);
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
