/*
 * Opens a TCP connection to the application server, logs in by rexec or by one of two BaanLogin
 * variants, starts a bshell through ipc_boot, and then hands the same socket streams to a
 * DsMessageServer that serves all later requests. State moves from IDLE to VALIDATED in
 * connectSetup, once the socket is open and the login is accepted. It moves to ESTABLISHED in
 * connect, once the ipc_boot and bshell handshakes and initProtocol succeed, and close returns it
 * to IDLE from any state. validate may run first, so that a later connect with the same method,
 * user and password reuses the socket that is already logged in. Every login and handshake step
 * exchanges NUL-terminated UTF-8 strings and big-endian shorts over this one socket, in a fixed
 * order.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;
import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 * 
 * This class is responsible for the communication with the application server,
 * using daemoncaller/socketcommunication over IPC or Java Messageserver.
 * 
 */
public class DsSessionLayer implements SessionLayer
{

	private static Logger LOG = Logger.getLogger(DsSessionLayer.class);
	/**
	 * Single socket used for the login, the ipc_boot and bshell handshakes and then by the message
	 * server; null after close.
	 */
	private Socket m_socket;
	private DataInputStream m_is;
	/**
	 * Buffered, so bytes written with writeShort only leave when WriteNullString flushes.
	 */
	private DataOutputStream m_os;
	/**
	 * Rebuilt by initIPCargs on every connect and sent last-to-first by sendIPCargs.
	 */
	private Vector<String> m_ipcboot_args;
	private DsMessageServer m_mesServer;
	/**
	 * Holds IDLE, VALIDATED or ESTABLISHED; only connectSetup, connect and close change it.
	 */
	private int m_state;
	private String m_backend;
	private int m_portNumber;
	/**
	 * Method, user and password of the last login, compared in connect to decide whether the
	 * validated socket can be reused.
	 */
	private int m_method;
	private String m_user;
	private String m_password;
	/**
	 * Set only when connect receives at least one message, so an empty list keeps the text of an
	 * earlier connect.
	 */
	private String m_startupMessages;
	/**
	 * Plain sockets unless the SSL constructor supplies another factory.
	 */
	private SocketFactory m_socketFactory = SocketFactory.getDefault();

	/**
	 * Upper bound in bytes for one string read by ReadNullString.
	 */
	private static final int MAXSTRLEN = 1024;
	private static final String IPC_BOOT = "/bin/ipc_boot";
	private static final String IPC_BOOT_VERSION = "6.2";
	private static final String BL_REQUEST_TAG = "BaaNLogin";
	private static final int BL_PROTOCOL_VERSION_1 = 1;
	private static final int BL_PROTOCOL_VERSION_2 = 2;
	/**
	 * Sent as the cypher field of both BaanLogin requests and passed to initProtocol.
	 */
	private static final int BL_ENCRYPT_CYPHER = 3; // type of encryption algorithm

	private static final int BL_LOGIN_USER = 1;
	private static final int BL_LOGIN_SSO = 2;

	private static final int BL_VALIDATE_ONLY = 0;

	private static final int IDLE = 0;
	private static final int VALIDATED = 1;
	private static final int ESTABLISHED = 2;

	public DsSessionLayer()
	{
		m_state = IDLE;
		LOG.info("Construct DsSessionLayer, initial state=" + getState());
	}

	/**
	 * For baanlogin_ssl: the login goes over the sockets of this factory.
	 */
	public DsSessionLayer(SocketFactory socketFactory)
	{
		this();
		m_socketFactory = socketFactory;
	}

	@Override
	public boolean isValid()
	{
		// A connection that was only validated is never valid; the message server must also run
		// with more than one process.
		return m_state == ESTABLISHED && m_mesServer != null && m_mesServer.isRunning() && m_mesServer
				.getNumberProcesses() > 1;
	}

	@Override
	public void connect(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		LOG.info("Setup connection: HOST='" + connectionConfig.getBackend() + "', TYPE='" + connectionConfig
				.getConnectionMethodString() + "(" + connectionConfig.getPort() + ")', BSE='" + connectionConfig
				.getBSE() + "'");
		// Logs in again unless validate left a VALIDATED socket for the same method, user and
		// password; m_user and m_password are only read when the state is VALIDATED, so
		// connectSetup has set them by then.
		if (m_state != VALIDATED || m_socket == null || m_method != connectionConfig.getConnectionMethod() || !m_user
				.equals(connectionConfig.getUser()) || !m_password.equals(connectionConfig.getPassword()))
		{
			connectSetup(connectionConfig); // first (re-)connect and login on the backend
		}

		try
		{
			// ipc_boot must answer before the bshell handshake, and both run over the same socket
			// in this order.
			handleIpcBoot(connectionConfig); // connect with ipc_boot etc

			handleBshellSetup(connectionConfig); // connect with BshellServer
		}
		catch (BaanConnectionException ex)
		{
			// Any handshake failure closes the socket and drops back to IDLE, so the next connect
			// starts with a fresh login.
			close();
			throw ex;
		}

		// create and start message server, given the connection with the backend
		m_mesServer = new DsMessageServer(m_socket, new DsNetReader(m_is), new DsNetWriter(m_os), connectionConfig
				.getClientLocationIP(), connectionConfig);
		// From here on the message server reads and writes the socket streams; this class sends
		// nothing more on them.
		m_mesServer.start();
		// Blocks until the connector exists and returns the messages collected meanwhile; they
		// become m_startupMessages below.
		Vector vector = m_mesServer.waitForConnectorCreation();
		
		try
		{
			// On failure close stops the message server started above, as well as closing the
			// socket.
			m_mesServer.initProtocol(BL_ENCRYPT_CYPHER, connectionConfig);
		}
		catch (BaanConnectionException ex)
		{
			LOG.error("initProtocol failed", ex);
			close();
			throw ex;
		}
		// Only now do getBdeManager, openForRead and openForWrite accept calls.
		m_state = ESTABLISHED;
		LOG.info("connect: state changed to " + getState());

		if (!vector.isEmpty())
		{
			StringBuffer messsageLog = new StringBuffer();
			Enumeration enumeration = vector.elements();
			while (enumeration.hasMoreElements())
			{
				String message = (String) enumeration.nextElement();
				messsageLog.append(message);
				messsageLog.append("\n");
				LOG.info(message);
			}
			m_startupMessages = messsageLog.toString();
		}
	}

	@Override
	public void validate(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		// Works only from IDLE, so it cannot replace a live or already validated connection; close
		// has to run first.
		if (m_state != IDLE)
		{
			throw new BaanConnectionException("Illegal state for validate method, state=" + getState(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
		// Leaves the state VALIDATED on success, so a following connect with the same credentials
		// reuses this socket.
		connectSetup(connectionConfig);
	}

	@Override
	public void close()
	{
		LOG.info("close: stop message server");
		// Each step checks for null, so close may run in any state and more than once.
		if (m_mesServer != null)
		{
			m_mesServer.stopServer();
			m_mesServer = null;
		}
		if (m_socket != null)
		{
			try
			{
				m_socket.close();
			}
			catch (IOException ioe)
			{
				// A failed socket close is only logged; the state still returns to IDLE.
				LOG.info("close: socket close failed", ioe);
			}
		}
		m_socket = null;
		m_state = IDLE;
		LOG.info("close: state changed to " + getState());
	}

	@Override
	public void activateListener(BDEConsumer bdeConsumer, byte[] request)throws BaanConnectionException
	{
		throw new BaanConnectionException("Not yet implemented", BaanConnectionException.COMM_ERROR_HANDLER);
	}

	@Override
	public JcaHandler getBdeManager(int handle) throws BaanConnectionException
	{
		// Requests are refused until connect has reached ESTABLISHED.
		if (m_state == ESTABLISHED)
		{
			return m_mesServer.getBdeManager(handle);
		}
		else
		{
			throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	public InputStream openForRead(String path,boolean writeLocked,boolean persistent) throws IOException, BaanConnectionException
	{
		if (m_state == ESTABLISHED)
		{
			return m_mesServer.openForRead(path,writeLocked,persistent);
		}
		else
		{
			throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	public OutputStream openForWrite(String path,boolean writeLocked) throws IOException,
			BaanConnectionException
	{
		if (m_state == ESTABLISHED)
		{
			return m_mesServer.openForWrite(path,writeLocked);
		}
		else
		{
			throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	/**
	 * No state check here; m_mesServer must have been set by a completed connect and not cleared
	 * by close.
	 */
	public EISMetaData getMetaData()
	{
		return m_mesServer.getMetaData();
	}

	@Override
	public String getStartupMessages()
	{
		return m_startupMessages;
	}

	private String getState()
	{
		switch (m_state)
		{
		case IDLE:
			return "IDLE";
		case VALIDATED:
			return "VALIDATED";
		case ESTABLISHED:
			return "ESTABLISHED";
		default:
			return "UNKNOWN";
		}
	}

	private void connectSetup(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		// Starts from IDLE, stopping any earlier message server and socket.
		close();
		m_backend = connectionConfig.getBackend();
		m_method = connectionConfig.getConnectionMethod();
		m_user = connectionConfig.getUser();
		m_password = connectionConfig.getPassword();

		// A rexec connection without a positive port uses 512, the standard rexec port; every
		// other method uses the configured port as given.
		if (connectionConfig.getConnectionMethod() == ConnectionConfig.REXEC && connectionConfig.getPort() <= 0) // rexec
		{
			m_portNumber = 512;
		}
		else
		{
			m_portNumber = connectionConfig.getPort();
		}
		try
		{
			m_socket = m_socketFactory.createSocket(m_backend, m_portNumber);
			// Disables Nagle's algorithm, so each flushed handshake string is sent at once instead
			// of being held back for coalescing.
			m_socket.setTcpNoDelay(true);
			m_is = new DataInputStream(m_socket.getInputStream());
			m_os = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
		}
		catch (IOException ioe)
		{
			LOG.error("Connect with " + m_backend + " (port=" + m_portNumber + ") failed", ioe);
			close();
			throw new BaanConnectionException("Connect failed with host: " + connectionConfig.getBackend()
					+ " and port: " + connectionConfig.getPort(), BaanConnectionException.HOST_ERROR);
		}

		try
		{
			// The login decides whether the server accepts the user, and it must finish before any
			// ipc_boot arguments are sent.
			switch (connectionConfig.getConnectionMethod())
			{
			case ConnectionConfig.REXEC:
				rexec(connectionConfig); // create Bshell Server using rexec
				break;
			case ConnectionConfig.BAANLOGIN:
			case ConnectionConfig.BAANLOGIN_SSL: // the same login over SSL
				baanLogin1(connectionConfig); // create Bshell Server using BaanLogin (Porter) Protocol version 1
				break;
			case ConnectionConfig.BAANLOGIN_SSO:
				baanLogin2(connectionConfig); // create Bshell Server using BaanLogin (Porter) Protocol version 2
				break;
			default:
				throw new BaanConnectionException("Unsupported connection method: "
						+ connectionConfig.getConnectionMethod(), BaanConnectionException.HOST_ERROR);
			}
		}
		catch (BaanConnectionException ex)
		{
			// A rejected login closes the socket, so the state never stays VALIDATED after a
			// failed login.
			close();
			throw ex;
		}

		m_state = VALIDATED;
		LOG.info("connectSetup: state changed to " + getState());
	}

	private void rexec(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		// Example: BSE '/opt/bse' gives '/opt/bse/bin/ipc_boot6.2', the command the rexec daemon
		// runs.
		String script = connectionConfig.getBSE() + IPC_BOOT + IPC_BOOT_VERSION;
		String result;
		try
		{
			// The rexec request starts with the empty stderr-port string, followed by user,
			// password and command, each NUL-terminated.
			WriteNullString(""); // handshake
			WriteNullString(connectionConfig.getUser());
			WriteNullString(connectionConfig.getPassword());
			WriteNullString(script);
			result = ReadNullString(); // ipc_boot response
		}
		catch (IOException ioe)
		{
			throw new BaanConnectionException("Connection broken during login", BaanConnectionException.COMM_ERROR_BSHELL);
		}

		// Any non-empty reply is taken as the server's error text; only an empty string counts as
		// success.
		if (!result.equals(""))
		{
			throw new BaanConnectionException("Failed to login on Application Server\nResponse: " + result, BaanConnectionException.LOGIN_ERROR);
		}
	}

	private void baanLogin1(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		// User and password are converted by PasswordEncryption before sending, and the byte
		// lengths below are those of the converted strings.
		String user = PasswordEncryption.getEncryptionPassword(connectionConfig.getUser());
		String password = PasswordEncryption.getEncryptionPassword(connectionConfig.getPassword());
		String script = connectionConfig.getBSE() + IPC_BOOT;
		// Counts the cypher short (2), user and password each with its NUL, the login-type short
		// (2) and the script with its NUL, but not the version string sent last. Example: a 4-byte
		// user, 8-byte password and 20-byte script give 2+5+9+2+21 = 39.
		int messageLength = 2 + utf8Length(user) + 1 + utf8Length(password) + 1 + 2 + utf8Length(script) + 1;

		short serverVersion;
		String result;
		try
		{
			WriteNullString(BL_REQUEST_TAG);
			// Big-endian shorts from DataOutputStream wait in the buffer until the next
			// WriteNullString flushes them.
			m_os.writeShort(BL_PROTOCOL_VERSION_1);
			m_os.writeShort(messageLength);
			m_os.writeShort(BL_ENCRYPT_CYPHER);
			WriteNullString(user);
			WriteNullString(password);
			m_os.writeShort(BL_LOGIN_USER);
			WriteNullString(script);
			WriteNullString(IPC_BOOT_VERSION);

			// Reply layout: version short, account short, error short, then the ipc_boot response
			// string.
			serverVersion = m_is.readShort();
			m_is.readShort(); // account (not used here)
			if (serverVersion != BL_PROTOCOL_VERSION_1)
			{
				throw new BaanConnectionException(
						"illegal BaanLogin protocol version:" + serverVersion, BaanConnectionException.COMM_ERROR_HANDLER);
			}
			m_is.readShort(); // error code; not checked, the ipc_boot response tells the result
			result = ReadNullString(); // ipc_boot response
		}
		catch (IOException ioe)
		{
			throw new BaanConnectionException("Connection broken during login", BaanConnectionException.COMM_ERROR_BSHELL);
		}

		if (!result.equals(""))
		{
			throw new BaanConnectionException("Failed to login on Application Server\nResponse: " + result, BaanConnectionException.LOGIN_ERROR);
		}
	}

	private void baanLogin2(ConnectionConfig connectionConfig) throws BaanConnectionException
	{

		// SSO login sends an empty user name through the same conversion; only the password field
		// carries a credential.
		String user = PasswordEncryption.getEncryptionPassword("");
		String password = PasswordEncryption.getEncryptionPassword(connectionConfig.getPassword());
		String applicationServer = connectionConfig.getBackend();
		String script = connectionConfig.getBSE();
		// Same layout as version 1 plus the application server name. Example: a 4-byte user,
		// 8-byte password, 10-byte server and 8-byte BSE give 2+5+9+2+11+9 = 38.
		int messageLength = 2 + utf8Length(user) + 1 + utf8Length(password) + 1 + 2 + utf8Length(applicationServer) + 1
				+ utf8Length(script) + 1;

		short serverVersion;
		short errorCode;
		String result;

		try
		{
			WriteNullString(BL_REQUEST_TAG);

			m_os.writeShort(BL_PROTOCOL_VERSION_2);
			m_os.writeShort(messageLength);
			m_os.writeShort(BL_ENCRYPT_CYPHER);
			WriteNullString(user);
			WriteNullString(password);
			m_os.writeShort(BL_LOGIN_SSO);
			WriteNullString(applicationServer);
			WriteNullString(script);

			serverVersion = m_is.readShort();
			m_is.readShort(); // account (not used here)
			if (serverVersion != BL_PROTOCOL_VERSION_1)
			{
				throw new BaanConnectionException(
						"illegal BaanLogin protocol version:" + serverVersion, BaanConnectionException.COMM_ERROR_HANDLER);
			}
			// Unlike version 1, the error code decides success here, and the string is only
			// reported alongside it.
			errorCode = m_is.readShort();
			result = ReadNullString();  // error string
		}
		catch (IOException ioe)
		{
			throw new BaanConnectionException("Connection broken during login", BaanConnectionException.COMM_ERROR_BSHELL);
		}
		// Zero means accepted, whatever the string holds.
		if (errorCode != 0)
		{
			throw new BaanConnectionException("Failed to login on Application Server\nReturnCode: " + errorCode
					+ "\nResponse: " + result, BaanConnectionException.LOGIN_ERROR);
		}
	}

	private static int utf8Length(String str)
	{
		// Counts bytes as WriteNullString encodes them, so non-ASCII text counts more than
		// str.length(); for example, "é" gives 2.
		return str.getBytes(Charset.forName("UTF-8")).length;
	}

	private void WriteNullString(String str) throws IOException
	{
		// The flush also sends any shorts written just before, so the following read does not wait
		// on data still held in the buffer.
		String str1 = str + "\0";
		byte[] byteArray = str1.getBytes("UTF-8");
		m_os.write(byteArray);
		m_os.flush();
	}

	private String ReadNullString() throws IOException
	{
		String str;
		byte[] byteArray = new byte[MAXSTRLEN];

		int i = 0;
		int j = m_is.read();
		// Stops at the NUL byte (read returns 0), at end of stream (-1) or after MAXSTRLEN bytes;
		// the NUL is consumed but not stored.
		while (i < MAXSTRLEN && j > 0)
		{
			byteArray[i] = (byte) j;
			i++;
			j = m_is.read();
		}
		// End of stream before any byte is an error, while end of stream after some bytes returns
		// what was read.
		if (j < 0 && i == 0)
		{
			throw new EOFException("Connection closed while reading string");
		}
		if (i > 0)
		{
			// Bytes are collected in full before decoding, so multi-byte UTF-8 characters are
			// decoded whole.
			str = new String(byteArray, 0, i, "UTF-8");
		}
		else
		{
			// A leading NUL gives the empty string, which rexec and BaanLogin version 1 treat as
			// success.
			str = new String("");
		}
		return str;
	}

	private void handleIpcBoot(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		String result;
		try
		{
			// The arguments include the socket's local port, so the socket must already be open.
			initIPCargs(connectionConfig);
			sendIPCargs();
			result = ReadNullString();
		}
		catch (IOException ioe)
		{
			throw new BaanConnectionException("Connection broken during ipc_boot", BaanConnectionException.IPCBOOT_ERROR);
		}

		// ipc_boot confirms with exactly 'ipc_boot oke'; anything else, including its error text,
		// fails the connect.
		if (!result.equals("ipc_boot oke"))
		{
			throw new BaanConnectionException("Failed to connect to ipc_boot\nipc_boot returned: " + result, BaanConnectionException.IPCBOOT_ERROR);
		}
	}

	private void initIPCargs(ConnectionConfig connectionConfig)
	{
		m_ipcboot_args = new Vector<String>(14);

		m_ipcboot_args.addElement(connectionConfig.getBshellName());
		m_ipcboot_args.addElement("0"); // listener port number
		m_ipcboot_args.addElement("549"); // release & patch level
		m_ipcboot_args.addElement(connectionConfig.getBSE());
		m_ipcboot_args.addElement(connectionConfig.getUser());
		m_ipcboot_args.addElement(connectionConfig.getUser()); // 2nd user
		m_ipcboot_args.addElement("0"); // not used
		m_ipcboot_args.addElement("0"); // socket_low

		// socketnum <- construct socketnum
		String client_info = connectionConfig.getUser() + "@" + connectionConfig.getClientLocationHost() + ":"
				+ m_socket.getLocalPort();
		// Example: user u, client host h and local port 40000 give 'u@h:40000/SOCKET<u@h:40000>'.
		String socketnr = client_info + "/SOCKET<" + client_info + ">";
		m_ipcboot_args.addElement(socketnr);

		m_ipcboot_args.addElement("-dsunicode"); // signal for
														// unicode
		m_ipcboot_args.addElement("-nodebug");

		if (connectionConfig.getCommand() != null)
		{
			// The command is split on whitespace, '--' tokens are dropped, and the rest is
			// appended in order before the daemoncaller defaults.
			StringTokenizer st = new StringTokenizer(connectionConfig.getCommand());
			while (st.hasMoreTokens())
			{
				String aString = new String(st.nextToken());
				if (!aString.equals("--"))
				{
					m_ipcboot_args.addElement(aString);
				}
			}
		}
		// put default options for the daemoncaller
		m_ipcboot_args.addElement("-set");
		// The bshell name is also passed as the BSHELL_TAG setting, followed by the daemon to
		// start.
		m_ipcboot_args.addElement("BSHELL_TAG=" + connectionConfig.getBshellName());
		m_ipcboot_args.addElement("ottstpjcadaemon");

		if (connectionConfig.getDaemonOptions() != null)
		{
			// Daemon options come last, split on whitespace and added unchanged.
			StringTokenizer st = new StringTokenizer(connectionConfig.getDaemonOptions());
			while (st.hasMoreTokens())
			{
				String aString = new String(st.nextToken());
				m_ipcboot_args.addElement(aString);
			}
		}
	}

	private void sendIPCargs() throws IOException
	{
		// send the number of arguments first
		int num_args = m_ipcboot_args.size();
		// The count goes first, as a decimal string.
		WriteNullString(new Integer(num_args).toString());

		// arguments are sent in reverse order
		while (num_args > 0)
		{
			// Example: arguments [a, b, c] are sent as '3', 'c', 'b', 'a'.
			num_args--;
			WriteNullString(m_ipcboot_args.elementAt(num_args));
		}
	}

	private void handleBshellSetup(ConnectionConfig connectionConfig) throws BaanConnectionException
	{
		try
		{
			// The bshell started by ipc_boot first reports 'server oke'.
			String result = ReadNullString();
			if (!result.equals("server oke"))
			{
				throw new BaanConnectionException("Failed to connect to bshell: " + connectionConfig.getBshellName()
						+ "\nbshell returned: " + result, BaanConnectionException.BSHELL_ERROR);
			}
			// Names the bshell as backend!bshellName; the peer must answer 'O.K.', and echoing
			// 'O.K.' back ends the handshake.
			WriteNullString(connectionConfig.getBackend() + "!" + connectionConfig.getBshellName());

			result = ReadNullString();
			if (!result.equals("O.K."))
			{
				throw new BaanConnectionException("Failed to connect to bshell: " + connectionConfig.getBshellName()
						+ "\nbshell returned: " + result, BaanConnectionException.BSHELL_ERROR);
			}
			WriteNullString("O.K.");
		}
		catch (IOException ioe)
		{
			throw new BaanConnectionException("Failed to connect to bshell: " + connectionConfig.getBshellName(), BaanConnectionException.COMM_ERROR_BSHELL);
		}
	}
}
