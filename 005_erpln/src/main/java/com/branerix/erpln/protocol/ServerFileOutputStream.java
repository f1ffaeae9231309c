package com.branerix.erpln.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file on the backend through its message server, in blocks of up to 8 KB; the last block
 * is sent with the end-of-file flag when the stream is closed.
 */
public class ServerFileOutputStream extends OutputStream {
	private static final int BLOCK_SIZE = 8192;

	private int m_fileId;

	private MessageServer m_msgServer;

	private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();

	private boolean m_closed;

	public ServerFileOutputStream(final int fileId, final MessageServer msgServer) {
		m_fileId = fileId;
		m_msgServer = msgServer;
	}

	@Override
	public void write(final int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		if (m_closed) {
			throw new IOException("Stream closed");
		}
		m_buffer.write(b, off, len);
		if (m_buffer.size() >= BLOCK_SIZE) {
			flush();
		}
	}

	@Override
	public void flush() throws IOException {
		if (m_buffer.size() > 0) {
			m_msgServer.fileWriteBlock(m_fileId, false, m_buffer.toByteArray());
			m_buffer.reset();
		}
	}

	@Override
	public void close() throws IOException {
		if (!m_closed) {
			m_closed = true;
			m_msgServer.fileWriteBlock(m_fileId, true, m_buffer.toByteArray());
			m_msgServer.fileClose(m_fileId);
		}
	}
}
