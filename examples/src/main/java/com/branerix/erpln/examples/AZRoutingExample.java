package com.branerix.erpln.examples;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.RoutingConfigCreator;
import com.branerix.ln.azrouting.AZRouting;
import com.branerix.ln.azrouting.RoutingConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * AZ routing from the azrouting section of a c4wsProperties.xml in cloud mode: two AZs, the host
 * chosen for two tenants. A server on a free loopback port answers both the AZ look-ups (at the
 * common host, 127.0.0.1: tenant1 is in az1, tenant2 in az2) and the health checks of the AZ hosts.
 */
public class AZRoutingExample {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/es_server/management/v1/health/alwayshealthy", exchange -> {
			System.out.println("health check of " + exchange.getRequestHeaders().getFirst("Host") + ": 200");
			reply(exchange, "healthy");
		});
		server.createContext("/es_server/management/v1/infrastructure/property/active_az", exchange -> {
			String az = exchange.getRequestURI().getQuery().replace("tenant=tenant", "az");
			System.out.println("AZ look-up " + exchange.getRequestURI().getQuery() + ": " + az);
			reply(exchange, "\"" + az + "\"");
		});
		server.start();

		File file = File.createTempFile("c4wsProperties", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<c4ws><general><cloudEnabled>true</cloudEnabled></general>"
				+ "<environments><environment name='LN'><host>127.0.0.1</host></environment></environments>"
				+ "<cloud><environmentID>LN</environmentID></cloud>"
				+ "<azrouting TimeToLive='600' HealthCheckInterval='30'>"
				+ "<route az='az1'>localhost</route><route az='az2'>127.0.0.1</route></azrouting></c4ws>").getBytes(StandardCharsets.UTF_8));
		RoutingConfig config = RoutingConfigCreator.createRoutingConfig(new C4WSProperties(file));
		config.setPort(server.getAddress().getPort());

		AZRouting routing = new AZRouting(config);
		String[] tenants = { "tenant1", "tenant2" };
		for (String tenant : tenants) {
			System.out.println(tenant + " before its AZ is known: " + routing.getHostname(tenant));
		}
		Thread.sleep(1000);
		for (String tenant : tenants) {
			System.out.println(tenant + ": " + routing.getHostname(tenant));
		}
		routing.shutdown();
		server.stop(0);
	}

	/** Answers 200 with the body. */
	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
