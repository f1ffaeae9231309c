/*
 * Stand-in for the ERP LN backend (application server, bshell and its JCA daemon), which can't be
 * had here. It listens on one port and speaks both paths of the JCA adapter with the project's own
 * protocol classes: the socket path (SockConnector's frames, answered in SockReader's frames) and
 * the DS path (rexec or BaanLogin login, optionally over TLS, ipc_boot, bshell handshake, then DS
 * messages through DsNetReader/DsNetWriter). Every answer is computed from the request by
 * ErpBackend; files are served from and stored in the folder given at start. It can also publish
 * a BDE message to a listening adapter. Formats: stubs/src/erp/PROTOCOL.md.
 *
 * Usage: ErpStandIn [port (7150)] [folder (.)] [-users user=password,...] [-keystore file -storepass pwd]
 *        ErpStandIn publish host port file
 */
package com.branerix.erpln.stubs.erp;

import com.branerix.erpln.protocol.SessionLayer;
import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ErpStandIn {
	public static final String PRODUCT = "ERP LN stand-in";
	public static final String VERSION = "10.7";
	/** The protocol version this backend speaks (REST and BOD v2 need 6). */
	public static final int PROTOCOL_VERSION = 6;

	private final ServerSocket m_serverSocket;
	private final File m_folder;
	private final Map<String, String> m_users;
	private SSLSocketFactory m_sslFactory;
	private volatile boolean m_running = true;

	/**
	 * @param users user to password; when empty every login is accepted
	 */
	public ErpStandIn(final InetAddress address, final int port, final File folder, final Map<String, String> users)
			throws IOException {
		m_serverSocket = new ServerSocket(port, 50, address);
		m_folder = folder;
		m_users = users;
	}

	/**
	 * Accepts TLS connections (baanlogin_ssl) with the key in this key store.
	 */
	public void setKeyStore(final String path, final String password) throws Exception {
		final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password.toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		m_sslFactory = context.getSocketFactory();
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	public File getFolder() {
		return m_folder;
	}

	public void start() {
		final Thread acceptor = new Thread("ErpStandIn") {
			@Override
			public void run() {
				while (m_running) {
					try {
						final Socket socket = m_serverSocket.accept();
						final Thread session = new Thread("ErpStandIn session") {
							@Override
							public void run() {
								serve(socket);
							}
						};
						session.setDaemon(true);
						session.start();
					} catch (final IOException e) {
						// stopped
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		m_running = false;
		m_serverSocket.close();
	}

	/**
	 * A login is accepted when no users are configured, or the user's password matches.
	 */
	boolean checkLogin(final String user, final String password) {
		return m_users.isEmpty() || (m_users.containsKey(user) && m_users.get(user).equals(password));
	}

	/**
	 * A ticket or single sign-on secret stands for the user whose password it is.
	 */
	String userOfTicket(final String ticket) {
		if (m_users.isEmpty()) {
			return ticket.length() > 0 ? "sso" : null;
		}
		for (final Map.Entry<String, String> entry : m_users.entrySet()) {
			if (entry.getValue().equals(ticket)) {
				return entry.getKey();
			}
		}
		return null;
	}

	static String decrypt(final String encrypted) {
		try {
			return PasswordEncryption.getDecryptedPasswords(encrypted);
		} catch (final RuntimeException e) {
			return null;
		}
	}

	/**
	 * The first bytes tell the path: 0x16 starts TLS, int 14 the socket path, 'B' a BaanLogin,
	 * anything else rexec.
	 */
	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			int first = in.read();
			if (first == 0x16 && m_sslFactory != null) {
				final SSLSocket ssl = (SSLSocket) m_sslFactory.createSocket(socket,
						new ByteArrayInputStream(new byte[] { 0x16 }), true);
				ssl.setUseClientMode(false);
				socket = ssl;
				in = socket.getInputStream();
				first = in.read();
			}
			final byte[] head = new byte[4];
			head[0] = (byte) first;
			int length = 1;
			if (first == 0) {
				for (; length < 4; length++) {
					head[length] = (byte) in.read();
				}
			}
			final DataInputStream is = new DataInputStream(new SequenceInputStream(
					new ByteArrayInputStream(head, 0, length), in));
			final DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			final ErpBackend backend = new ErpBackend(m_folder);
			try {
				if (length == 4 && head[3] == SessionLayer.IND_INIT_REQ && head[1] == 0 && head[2] == 0) {
					serveSocketPath(is, os, backend);
				} else {
					new DsBshell(this, is, os, backend, socket instanceof SSLSocket).serve(first == 'B');
				}
			} finally {
				backend.closeAll();
			}
		} catch (final IOException e) {
			// session ended
		} finally {
			try {
				socket.close();
			} catch (final IOException e) {
				// Nothing
			}
		}
	}

	// ---- socket path: SockConnector's request frames, SockReader's reply frames

	private void serveSocketPath(final DataInputStream is, final DataOutputStream os, final ErpBackend backend)
			throws IOException {
		int version = 1;
		while (true) {
			final int action = is.readInt();
			switch (action) {
			case SessionLayer.IND_INIT_REQ: {
				version = is.readInt();
				final int mode = is.readInt();
				is.readInt(); // company
				final String first = is.readUTF();
				final String second = is.readUTF();
				String user = null;
				if (mode == 2) { // backend and encrypted ticket
					final String ticket = decrypt(second);
					user = ticket == null ? null : userOfTicket(ticket);
				} else { // a bshell that listens on a socket runs for whoever connects
					user = first;
				}
				os.writeInt(SessionLayer.IND_INIT_ACK);
				os.writeInt(user == null ? -6 : 1);
				os.writeInt(PROTOCOL_VERSION);
				os.writeUTF(user == null ? "" : user);
				os.writeUTF(PRODUCT);
				os.writeUTF(VERSION);
				break;
			}
			case SessionLayer.IND_BDE_OPEN_REQ:
				os.writeInt(SessionLayer.IND_BDE_OPEN_ACK);
				os.writeInt(backend.openBdeManager(version > 1 ? is.readInt() : -1));
				break;
			case SessionLayer.IND_FILE_OPEN_REQ:
			case SessionLayer.IND_FILE_OPENP_REQ: {
				final int mode = is.readInt();
				os.writeInt(SessionLayer.IND_FILE_OPEN_ACK);
				os.writeInt(backend.openFile(is.readUTF(), mode));
				break;
			}
			case SessionLayer.IND_FILE_READ_REQ: {
				final int fileId = is.readInt();
				final ErpBackend.Answer answer = backend.readFile(fileId);
				writeHead(os, SessionLayer.IND_FILE_READ_ACK, fileId, answer.returnValue);
				writeBlock(os, answer.data);
				break;
			}
			case SessionLayer.IND_FILE_WRITE_REQ: {
				final int fileId = is.readInt();
				is.readInt(); // eof
				writeHead(os, SessionLayer.IND_FILE_WRITE_ACK, fileId, backend.writeFile(fileId, readBlock(is)));
				break;
			}
			case SessionLayer.IND_FILE_CLOSE_REQ: {
				final int fileId = is.readInt();
				writeHead(os, SessionLayer.IND_FILE_CLOSE_ACK, fileId, backend.closeFile(fileId));
				break;
			}
			case SessionLayer.IND_BDE_DISP_REQ: {
				final int channel = is.readInt();
				final String bdeName = is.readUTF();
				final String method = is.readUTF();
				final ErpBackend.Answer answer = backend.dispatchBde(bdeName, method, readBlock(is));
				writeHead(os, SessionLayer.IND_BDE_DISP_ACK, channel, answer.returnValue);
				writeBlock(os, answer.data);
				break;
			}
			case SessionLayer.IND_LOC_START_REQ:
			case SessionLayer.IND_LOC_ABORT_REQ:
			case SessionLayer.IND_LOC_COMMIT_REQ: {
				final int channel = is.readInt();
				writeHead(os, action + 1, channel, backend.transaction(channel, action == SessionLayer.IND_LOC_START_REQ));
				break;
			}
			case SessionLayer.IND_BDE_CLOSE_REQ:
				writeHead(os, SessionLayer.IND_BDE_CLOSE_ACK, is.readInt(), 0);
				break;
			case SessionLayer.IND_BOD_DISP_REQ: {
				final int channel = is.readInt();
				final byte[] header = readBlock(is);
				writeHead(os, SessionLayer.IND_BOD_DISP_ACK, channel, backend.dispatchBod(header, readBlock(is)));
				break;
			}
			case SessionLayer.IND_DLL_EXEC_REQ:
			case SessionLayer.IND_SQL_EXEC_REQ: {
				final int channel = is.readInt();
				final byte[] request = readBlock(is);
				final ErpBackend.Answer answer = action == SessionLayer.IND_DLL_EXEC_REQ ? backend.executeDll(request)
						: backend.executeQuery(request);
				os.writeInt(action + 1);
				os.writeInt(channel);
				writeErrors(os, answer.errors);
				writeBlock(os, answer.data);
				break;
			}
			case SessionLayer.IND_REST_REQ:
			case SessionLayer.IND_BODV2_REQ: {
				final int channel = is.readInt();
				final byte[] header = readBlock(is);
				final byte[] data = readBlock(is);
				final ErpBackend.Answer answer = action == SessionLayer.IND_REST_REQ ? backend.executeRest(header, data)
						: backend.dispatchBodV2(header, data);
				writeHead(os, action + 1, channel, answer.returnValue);
				if (action == SessionLayer.IND_REST_REQ) {
					writeBlock(os, answer.headers);
				}
				writeBlock(os, answer.data);
				break;
			}
			default:
				throw new IOException("Unknown action " + action);
			}
			os.flush();
		}
	}

	private static void writeHead(final DataOutputStream os, final int action, final int id, final int returnValue)
			throws IOException {
		os.writeInt(action);
		os.writeInt(id);
		os.writeInt(returnValue);
	}

	private static void writeErrors(final DataOutputStream os, final List<String> errors) throws IOException {
		os.writeInt(errors.size());
		for (final String error : errors) {
			os.writeUTF(error);
		}
	}

	static void writeBlock(final DataOutputStream os, final byte[] data) throws IOException {
		if (data == null) {
			os.writeInt(-1);
		} else {
			os.writeInt(data.length);
			os.write(data);
		}
	}

	static byte[] readBlock(final DataInputStream is) throws IOException {
		final int length = is.readInt();
		if (length < 0) {
			return null;
		}
		final byte[] data = new byte[length];
		is.readFully(data);
		return data;
	}

	// ---- publishing to a listening adapter (socketin)

	/**
	 * Connects to a listening adapter, initialises the publication and publishes one BDE message.
	 *
	 * @return the adapter's status: its listener's result, or the negative init result
	 */
	public static int publish(final String host, final int port, final byte[] bdeMessage) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			final DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			final DataInputStream is = new DataInputStream(socket.getInputStream());
			os.writeInt(SessionLayer.IND_PUBINIT_REQ);
			os.writeInt(PROTOCOL_VERSION);
			os.flush();
			expect(is, SessionLayer.IND_PUBINIT_ACK);
			is.readInt(); // protocol version
			final int result = is.readInt();
			final byte[] metaData = new byte[is.readInt()];
			is.readFully(metaData);
			if (result < 0) {
				return result;
			}
			os.writeInt(SessionLayer.IND_PUBBDE_REQ);
			writeBlock(os, bdeMessage);
			os.flush();
			expect(is, SessionLayer.IND_PUBBDE_ACK);
			return is.readInt();
		}
	}

	private static void expect(final DataInputStream is, final int action) throws IOException {
		final int received = is.readInt();
		if (received != action) {
			throw new IOException("Expected action " + action + ", received " + received);
		}
	}

	public static void main(final String[] args) throws Exception {
		if (args.length == 4 && args[0].equals("publish")) {
			final byte[] message = Files.readAllBytes(new File(args[3]).toPath());
			System.out.println("status " + publish(args[1], Integer.parseInt(args[2]), message));
			return;
		}
		int port = 7150;
		File folder = new File(".");
		final Map<String, String> users = new HashMap<String, String>();
		String keyStore = null;
		String storePassword = "";
		int positional = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-users")) {
				for (final String pair : args[++i].split(",")) {
					final int eq = pair.indexOf('=');
					users.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			} else if (args[i].equals("-keystore")) {
				keyStore = args[++i];
			} else if (args[i].equals("-storepass")) {
				storePassword = args[++i];
			} else if (positional++ == 0) {
				port = Integer.parseInt(args[i]);
			} else {
				folder = new File(args[i]);
			}
		}
		final ErpStandIn standIn = new ErpStandIn(InetAddress.getByName("127.0.0.1"), port, folder, users);
		if (keyStore != null) {
			standIn.setKeyStore(keyStore, storePassword);
		}
		standIn.start();
		System.out.println(PRODUCT + " listening on 127.0.0.1:" + standIn.getPort() + ", files in "
				+ folder.getCanonicalPath());
		Thread.currentThread().join();
	}
}
