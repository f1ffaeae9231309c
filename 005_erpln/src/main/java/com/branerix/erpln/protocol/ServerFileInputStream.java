/*
 * Serves reads from the current block fetched with fileReadBlock and fetches the next block only
 * when that one is used up, until the backend flags end of file or the stream is closed.
 */
package com.branerix.erpln.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file on the backend block by block through its message server.
 */
public class ServerFileInputStream extends InputStream {
	private int m_fileId;

	private MessageServer m_msgServer;

	private byte[] m_block = new byte[0];

	private int m_pos;

	private boolean m_eof;

	private boolean m_closed;

	public ServerFileInputStream(final int fileId, final MessageServer msgServer) {
		m_fileId = fileId;
		m_msgServer = msgServer;
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		// The & 0xff maps a byte of -16 to 240, so only end of stream returns -1.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		// A null or empty block without the end flag makes the loop fetch again; the data of the
		// flagged last block is still returned before -1.
		while (m_pos >= m_block.length) {
			if (m_eof || m_closed) {
				return -1;
			}
			final boolean[] eof = new boolean[1];
			final byte[] block = m_msgServer.fileReadBlock(m_fileId, eof);
			m_block = block == null ? new byte[0] : block;
			m_pos = 0;
			m_eof = eof[0];
		}
		// For example, 200 bytes left with len 500 gives 200; the rest of the request waits for
		// the next call.
		final int count = Math.min(len, m_block.length - m_pos);
		System.arraycopy(m_block, m_pos, b, off, count);
		m_pos += count;
		return count;
	}

	@Override
	public void close() throws IOException {
		if (!m_closed) {
			m_closed = true;
			m_msgServer.fileClose(m_fileId);
		}
	}
}
