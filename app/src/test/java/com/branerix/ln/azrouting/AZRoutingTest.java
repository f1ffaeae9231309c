/*
 * Tests availability-zone routing against a local HttpServer with two endpoints. A health endpoint
 * answers 200 or 503 depending on whether the Host header's name is in the healthy set, and counts
 * its calls. An active_az endpoint returns the zone stored for the tenant in the query. The
 * routing config comes from the example c4wsProperties.xml switched to cloud mode, with an
 * azrouting section added and the port replaced by the server's. The tests flip these maps to
 * steer the answers, and poll where work runs in the background.
 */
package com.branerix.ln.azrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.RoutingConfigCreator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One local server on 127.0.0.1 plays the common host ("127.0.0.1", the cloud environment's host
 * in the example c4wsProperties.xml) and the AZ host ("localhost"): it tells them apart by the
 * Host header.
 */
public class AZRoutingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * These collections are concurrent because the server's handler threads read them while the
     * test thread changes them.
     */
    private final Set<String> healthy = ConcurrentHashMap.newKeySet();
    private final Map<String, String> activeAz = new ConcurrentHashMap<>();
    private final AtomicInteger healthChecks = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/es_server/management/v1/health/alwayshealthy", exchange -> {
            healthChecks.incrementAndGet();
            // Drops the port from the Host header, so "localhost:51234" is matched as "localhost".
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            reply(exchange, healthy.contains(host) ? 200 : 503, "");
        });
        server.createContext("/es_server/management/v1/infrastructure/property/active_az", exchange -> {
            // A query of "tenant=tenant1" becomes the key "tenant1". A known tenant gets its zone
            // as a quoted JSON string such as "\"az1\"", and an unknown one gets 404.
            String az = activeAz.get(exchange.getRequestURI().getQuery().replace("tenant=", ""));
            reply(exchange, az == null ? 404 : 200, az == null ? "" : "\"" + az + "\"");
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Length -1 tells HttpServer there is no body. Passing 0 would mean a chunked body
        // instead.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The shipped example c4wsProperties.xml in cloud mode, with an azrouting section. */
    private C4WSProperties properties(String cloud) throws Exception {
        // The path is relative to the working directory and reads the example file from the
        // sibling module. The cloud flag is flipped only if the exact "false" element text is
        // present.
        String xml = new String(Files.readAllBytes(Paths.get("../004_erpln/src/main/config/c4wsProperties.xml")), StandardCharsets.UTF_8)
                .replace("<cloudEnabled>false</cloudEnabled>", "<cloudEnabled>true</cloudEnabled>")
                .replace("</c4ws>", cloud + "<azrouting TimeToLive=\"600\" HealthCheckInterval=\"30\">"
                        + "<route az=\"az1\">localhost</route><route az=\"az2\">127.0.0.1</route></azrouting></c4ws>");
        File file = new File(tmp.getRoot(), "c4wsProperties.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new C4WSProperties(file);
    }

    private RoutingConfig config() throws Exception {
        // The cloud element carries the environmentID, and the azrouting section is always added
        // by properties.
        RoutingConfig config = RoutingConfigCreator.createRoutingConfig(properties("<cloud><environmentID>LN</environmentID></cloud>"));
        // all hosts answer on one port (8080 unless set)
        config.setPort(server.getAddress().getPort());
        return config;
    }

    @Test
    public void routingIsConfiguredInCloudModeForTheCloudEnvironment() throws Exception {
        RoutingConfig config = config();
        assertEquals("127.0.0.1", config.getCommonHost());
        assertEquals(600, config.getTimeToLive());
        assertEquals(30, config.getHealthCheckInterval());
        assertEquals("localhost", config.getRoutes().get(0).getHost());
        assertEquals("az2", config.getRoutes().get(1).getAz());
        // Without a cloud section, createRoutingConfig returns null.
        assertNull(RoutingConfigCreator.createRoutingConfig(properties("")));
    }

    @Test
    public void tenantIsRoutedToTheHostOfItsActiveAz() throws Exception {
        healthy.add("localhost");
        activeAz.put("tenant1", "az1");
        AZRouting routing = new AZRouting(config());
        try {
            String host = routing.getHostname("tenant1");
            // Polls up to 100 times at 50 ms, about 5 seconds, because the answer can be other
            // than localhost until the routing's background work has run.
            for (int i = 0; i < 100 && !host.equals("localhost"); i++) {
                Thread.sleep(50);
                host = routing.getHostname("tenant1");
            }
            assertEquals("localhost", host);
        } finally {
            // shutdown is in finally so background work stops even when the assertion fails.
            routing.shutdown();
        }
    }

    @Test
    public void unhealthyOrUnknownAzFallsBackToTheCommonHost() throws Exception {
        HealthyHosts hosts = new HealthyHosts(config(), new HttpClient());
        try {
            // the timer's first run has handled the first route once the second is asked for
            for (int i = 0; i < 100 && healthChecks.get() < 2; i++) {
                Thread.sleep(50);
            }
            assertEquals("127.0.0.1", hosts.getHealthyHost("az1"));
            healthy.add("localhost");
            // Calls run directly to refresh the healthy hosts now instead of waiting for the
            // timer's next run.
            hosts.run();
            assertEquals("localhost", hosts.getHealthyHost("az1"));
            // An unknown zone and an empty zone name both get the common host.
            assertEquals("127.0.0.1", hosts.getHealthyHost("az3"));
            assertEquals("127.0.0.1", hosts.getHealthyHost(""));
            healthy.remove("localhost");
            hosts.run();
            assertEquals("127.0.0.1", hosts.getHealthyHost("az1"));
        } finally {
            hosts.shutdown();
        }
    }
}
