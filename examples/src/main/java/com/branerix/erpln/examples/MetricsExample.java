/*
 * Starts an HTTP receiver on a free loopback port, points the metrics dispatcher at its /write
 * path, sends one BDE and one IMS measurement and prints each request body received. The
 * receiver's handler thread hands bodies to main through a blocking queue, so main waits up to
 * five seconds for each line instead of reading shared state.
 */
package com.branerix.erpln.examples;

import com.branerix.erpln.metrics.HttpDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * The metrics dispatcher posting a BDE and an IMS measurement to a receiver that this example
 * runs on a free loopback port; prints the line-protocol lines received.
 */
public class MetricsExample {
	public static void main(String[] args) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/write", exchange -> {
			String line = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			// Length -1 sends a 204 with no body; the answer goes out before the line is queued.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			received.add(line);
		});
		receiver.start();
		String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/write";
		HttpDispatcher dispatcher = HttpDispatcher.getInstance(url, 10, 60000, null);
		dispatcher.sendBdeMetric("tenant1", "SalesOrder", "Show", true, 1, 2, 30, 4, 5, 42);
		dispatcher.sendImsMetric(null, "ping", false, 2, 0, 7, 1, 0, 10);
		// Two polls, one per metric sent; a poll that times out returns null, which is printed as
		// such.
		for (int i = 0; i < 2; i++) {
			System.out.println("received by " + url + ": " + received.poll(5, TimeUnit.SECONDS));
		}
		// The dispatcher is shut down before the receiver stops.
		dispatcher.shutdown();
		receiver.stop(0);
	}
}
