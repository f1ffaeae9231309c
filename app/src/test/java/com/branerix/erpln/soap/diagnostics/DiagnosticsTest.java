/*
 * Runs seven diagnostics checks on the test's runtime; each must pass, and its message must name a
 * version or an implementation.
 */
package com.branerix.erpln.soap.diagnostics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The diagnostics checks of the web app's runtime and libraries.
 */
public class DiagnosticsTest {

	@Test
	public void everyCheckFindsItsVersion() {
		IDiagnostics[] checks = { new JavaVersionCheck(), new JAXPVersionCheck(), new JAXBVersionCheck(),
				new SAAJVersionCheck(), new JAXWSVersionCheck(), new C4WSVersionCheck(), new JCAVersionCheck() };
		for (IDiagnostics check : checks) {
			// The class name and message go into the failure text, so a failing check can be told
			// apart.
			assertTrue(check.getClass().getSimpleName() + ": " + check.getMessage(), check.check());
			assertTrue(check.getMessage(), check.getMessage().contains("Version") || check.getMessage().contains("implementation"));
		}
	}
}
