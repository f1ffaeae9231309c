/*
 * Opens one connection to connection point LN and runs every ERP client library over it in turn,
 * then tries a second login with a wrong password. The connection spec comes from
 * c4wsProperties.xml in the configuration folder, and the optional second argument overrides its
 * port. All calls in the try block share the one ConnectionImpl, which is closed in finally before
 * the login attempt, and the factory is destroyed last.
 */
package com.branerix.erpln.examples;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.BdeElementIterator;
import com.branerix.erpln.jca.bdeclient.BdeSelection;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.jca.restclient.RestReply;
import com.branerix.erpln.jca.restclient.RestRequest;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.branerix.erpln.json4bde.JsonBdeHandler;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

/**
 * The JCA adapter and the ERP client libraries against the ERP stand-in, on connection point LN of
 * a C4WS configuration folder: BDE calls through the BDE client and in JSON, a REST call, a DLL call,
 * a BaanSQL query, and a login with a wrong password.
 * Arguments: [configuration folder (004_erpln/src/main/config)] [port (the folder's)].
 */
public class JcaExample {
	public static void main(String[] args) throws Exception {
		// Without arguments the folder is a relative path, so the example must then run from the
		// directory that holds 004_erpln.
		C4WSProperties properties = new C4WSProperties(new File(args.length > 0 ? args[0] : "004_erpln/src/main/config", "c4wsProperties.xml"));
		ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
		ConnectionImpl connection = (ConnectionImpl) factory.getConnection(spec(properties, args));
		try {
			JcaBdeManager manager = new JcaBdeManager(connection);
			// Both orders are created first so that Show (for SO2) and List have rows to return.
			manager.executeMethod(xml("<SalesOrder><orderNumber>SO1</orderNumber><customer>C1</customer></SalesOrder>"), "Create");
			manager.executeMethod(xml("<SalesOrder><orderNumber>SO2</orderNumber><customer>C2</customer></SalesOrder>"), "Create");
			// Casting null to BdeSelection fixes the parameter type of the call at compile time.
			print("BDE Show: ", manager.executeShow(xml("<SalesOrder><orderNumber>SO2</orderNumber></SalesOrder>"), "Show", (BdeSelection) null, null));
			// The loop has no update clause because nextElement advances the iterator.
			for (BdeElementIterator orders = manager.executeList("SalesOrder", "List", (BdeSelection) null, null); orders.hasNext();) {
				print("BDE List: ", orders.nextElement());
			}
			// The JSON handler takes and returns raw bytes; the request nests the key of SO1,
			// created above, under ShowRequest, DataArea and SalesOrder.
			System.out.println("JSON BDE Show: " + new String(JsonBdeHandler.getInstance(connection).executeBDE("SalesOrder", "Show",
					"{\"ShowRequest\":{\"DataArea\":{\"SalesOrder\":{\"orderNumber\":\"SO1\"}}}}".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

			RestRequest rest = new RestRequest();
			rest.setMethod("POST");
			rest.setUri("/api/orders");
			rest.addHeader("Content-Type", "application/json");
			rest.setRequestBody("{\"orderNumber\":\"SO3\"}".getBytes(StandardCharsets.UTF_8));
			// The REST request goes over the same connection as the BDE calls.
			RestReply reply = rest.execute(connection);
			System.out.println("REST: " + reply.getHTTPStatusCode() + " " + new String(reply.getBody(), StandardCharsets.UTF_8));

			// The out parameter gets no value of its own; the same object goes into the array
			// below, so printing it after execute shows what the call left in it.
			Parameter total = parameter("total", "out", null);
			// The inputs are handed over as text together with type long, and the long return
			// value is read with getReturnIntValue.
			BaanDLLCall dll = manager.createDLLCall("otccomdll", "add", "long",
					new Parameter[] { parameter("a", "in", "2"), parameter("b", "in", "40"), total });
			dll.execute();
			System.out.println("DLL add(2, 40): return " + dll.getReturnIntValue() + ", out total " + total);

			BaanSQLQuery query = new BaanSQLQuery();
			query.setQuery("q1", "select tccom100.bpid, tccom100.nama from tccom100 where tccom100.bpid = :bpid");
			// The bind values are elements named like the placeholders, each typed by its dt
			// attribute; :bpid in the query matches the bpid element.
			query.setAdditionalInfo(xml("<parameters><bpid dt='string'>C1</bpid><nama dt='string'>Smith</nama></parameters>"), null, null);
			// The connection must be attached before execute.
			query.attachConnection(connection);
			query.execute();
			for (Element row : query.getDataset()) {
				print("BaanSQL row: ", row);
			}
		} finally {
			connection.close();
		}

		// The same helper builds the second spec, so it keeps the port override; only the
		// activation type and password are changed.
		ConnectionSpecImpl wrong = spec(properties, args);
		wrong.setActivationType("baanlogin");
		wrong.setPassword("wrong");
		try {
			// An accepted login is closed at once; a refused one surfaces as ResourceException.
			factory.getConnection(wrong).close();
			System.out.println("Wrong password: accepted (the stand-in runs without -users)");
		} catch (ResourceException e) {
			// The cause's message is appended only when there is a cause.
			System.out.println("Wrong password: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
		}
		factory.destroy();
	}

	/**
	 * A second argument that is not a number makes parseInt throw NumberFormatException.
	 */
	private static ConnectionSpecImpl spec(C4WSProperties properties, String[] args) throws ResourceException {
		ConnectionSpecImpl spec = properties.getConnectionSpec("LN");
		if (args.length > 1) {
			spec.setPort(Integer.parseInt(args[1]));
		}
		return spec;
	}

	/**
	 * A null value leaves the parameter unset, as the out parameter needs.
	 */
	private static Parameter parameter(String name, String scope, String value) {
		Parameter parameter = new Parameter(name, scope);
		parameter.setType("long");
		if (value != null) {
			parameter.changeValue(value);
		}
		return parameter;
	}

	/**
	 * The cast assumes the root of each literal becomes an Element.
	 */
	private static Element xml(String text) throws Exception {
		return (Element) XmlUtil.convertStringToNode(text);
	}

	private static void print(String label, Element element) {
		System.out.println(label + XmlUtil.toString(element, false));
	}
}
