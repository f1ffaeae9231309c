package com.branerix.erpln.protocol;

import java.io.IOException;

/**
 * Reads the next message the backend sends, blocking until one is complete.
 */
public interface NetReader {

	DsMessage readMessage() throws IOException;
}
