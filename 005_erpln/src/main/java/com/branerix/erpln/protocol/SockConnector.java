/*
 * Writes each request to the backend as big-endian fields through a DataOutputStream: an int
 * action code from SessionLayer, then action-specific ints, modified-UTF strings and
 * length-prefixed byte blocks, flushed once the message is complete. Every IOException is
 * swallowed, so callers get no error from these methods. The only state is the protocol version,
 * which starts at 1 and, once set from the backend's init reply, decides whether a BDE open
 * carries its id.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SockConnector sends request messages to the server
 */

public class SockConnector implements Connector, BdeConnector {
	private DataOutputStream m_os;

	/**
	 * Read here only by sendOpenBdeRequest.
	 */
	private int m_protocolVersion = 1; // start with 1, but will change if

	// initProtocol succeeded

	public SockConnector(final DataOutputStream os) {
		m_os = os;
	}

	/**
	 * Layout: 14, client version, mode (2 for SSO, otherwise 1), company, then two UTF strings:
	 * backend name and encoded password for SSO, otherwise user name and an empty string, so both
	 * forms have the same field count.
	 */
	public void sendInitProtocol(final int protocolVersion, final ConnectionConfig connectData) {
		try {
			m_os.writeInt(SessionLayer.IND_INIT_REQ);
			m_os.writeInt(protocolVersion);

			if (connectData.getConnectionMethod() == ConnectionConfig.SOCKETOUT_SSO) {
				m_os.writeInt(2);
			} else {
				m_os.writeInt(1);
			}

			m_os.writeInt(connectData.getCompany());

			if (connectData.getConnectionMethod() == ConnectionConfig.SOCKETOUT_SSO) {
                String encodedPassword = PasswordEncryption.getEncryptionPassword(connectData.getPassword());
				m_os.writeUTF(connectData.getBackend());
				m_os.writeUTF(encodedPassword);
			} else {
				m_os.writeUTF(connectData.getUser());
				m_os.writeUTF("");
			}

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * Example: at version 3 with channel 4 the ints 16 and 4 are sent; at version 1 only 16.
	 */
	public void sendOpenBdeRequest(final int channel) {
		try {
			m_os.writeInt(SessionLayer.IND_BDE_OPEN_REQ);

			// File id (Bdeman id) is omitted for protocol version 1:
			if (m_protocolVersion > 1) {
				m_os.writeInt(channel);
			}

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * A persistent open sends action 12 instead of 3; both continue with the mode int and the
	 * path.
	 */
	public void sendOpenFileRequest(final String path, final int openMode, final boolean persistent) {
		try {
			if (persistent) {
				m_os.writeInt(SessionLayer.IND_FILE_OPENP_REQ);
			} else {
				m_os.writeInt(SessionLayer.IND_FILE_OPEN_REQ);
			}
			m_os.writeInt(openMode);
			m_os.writeUTF(path);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendReadRequest(final int fileId) {
		try {
			m_os.writeInt(SessionLayer.IND_FILE_READ_REQ);
			m_os.writeInt(fileId);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * Example: a final 3-byte block to file 7 sends 7, 7, 1, 3 and then the three bytes.
	 */
	public void sendWriteRequest(final int fileId, final boolean eof, final byte[] data) {
		try {
			m_os.writeInt(SessionLayer.IND_FILE_WRITE_REQ);
			m_os.writeInt(fileId);

			m_os.writeInt(eof ? 1 : 0);

			m_os.writeInt(data.length);
			m_os.write(data, 0, data.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendCloseRequest(final int fileId) {
		try {
			m_os.writeInt(SessionLayer.IND_FILE_CLOSE_REQ);
			m_os.writeInt(fileId);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendStopConnector() {
		// Nothing
	}

	/**
	 * MessageServer passes 1 as version and its 1 or -1 result as the second int.
	 */
	public void sendPubInitAck(final int protocolVersion, final int publicationNumber, final byte[] entitiesAndFields) {
		try {
			m_os.writeInt(SessionLayer.IND_PUBINIT_ACK);

			m_os.writeInt(protocolVersion);
			m_os.writeInt(publicationNumber);

			m_os.writeInt(entitiesAndFields.length);
			m_os.write(entitiesAndFields, 0, entitiesAndFields.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendPubBdeAck(final int status) {
		try {
			m_os.writeInt(SessionLayer.IND_PUBBDE_ACK);

			m_os.writeInt(status);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * After action 18 and channel, the command and input format go as UTF strings before the
	 * length-prefixed data.
	 */
	public void sendDispatchBde(final int channel, final String command, final String inputFormat, final byte[] bdeData) {
		try {
			m_os.writeInt(SessionLayer.IND_BDE_DISP_REQ);

			m_os.writeInt(channel);

			m_os.writeUTF(command);
			m_os.writeUTF(inputFormat);

			m_os.writeInt(bdeData.length);
			m_os.write(bdeData, 0, bdeData.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * Two length-prefixed blocks follow the channel, header first.
	 */
	public void sendDispatchBOD(final int channel, final byte[] bodHeader, final byte[] bodData) {
		try {
			m_os.writeInt(SessionLayer.IND_BOD_DISP_REQ);

			m_os.writeInt(channel);

			m_os.writeInt(bodHeader.length);
			m_os.write(bodHeader, 0, bodHeader.length);

			m_os.writeInt(bodData.length);
			m_os.write(bodData, 0, bodData.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendExecuteDll(final int channel, final byte[] dllData) {
		try {
			m_os.writeInt(SessionLayer.IND_DLL_EXEC_REQ);

			m_os.writeInt(channel);

			m_os.writeInt(dllData.length);
			m_os.write(dllData, 0, dllData.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	public void sendExecuteQuery(final int channel, final byte[] queryData) {
		try {
			m_os.writeInt(SessionLayer.IND_SQL_EXEC_REQ);

			m_os.writeInt(channel);

			m_os.writeInt(queryData.length);
			m_os.write(queryData, 0, queryData.length);

			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * Field order: action, channel, then both blocks as length and bytes; null is sent as empty.
	 */
	public void sendRequest(final int channel, final int action, final byte[] header, final byte[] data) {
		try {
			m_os.writeInt(action);
			m_os.writeInt(channel);
			for (final byte[] block : new byte[][] { header == null ? new byte[0] : header, data == null ? new byte[0] : data }) {
				m_os.writeInt(block.length);
				m_os.write(block, 0, block.length);
			}
			m_os.flush();
		} catch (final IOException exc) {
			// Nothing
		}
	}

	/**
	 * Only action and channel, with no payload.
	 */
	public void sendSimpleCommand(final int channel, final int action) {
		try {
			m_os.writeInt(action);
			m_os.writeInt(channel);
			m_os.flush();
		} catch (final IOException e) {
			// Nothing.
		}
	}

	public void setProtocolVersion(final int protocolVersion) {
		m_protocolVersion = protocolVersion;
	}

	public int getProtocolVersion() {
		return m_protocolVersion;
	}
}
