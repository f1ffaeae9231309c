/*
 * Carries request and reply traffic for one socket connection. A caller thread sends a request
 * through the Connector, then blocks in waitForReply on this object's monitor until a receive
 * handler stores the result in a shared field, sets m_replyReceived and calls notify. The receive
 * handlers are reached through the dispatch methods or the public setters. Each request is
 * bracketed by getRequestToken and releaseRequestToken around a synchronized block, so the single
 * set of result fields is reused from call to call. initProtocol must succeed before any call that
 * reaches assertProtocolVersion, because that method reads m_eisMetaData. signalException records
 * a failure, marks the server stopped and wakes the waiter, which then throws a
 * BaanConnectionException built from m_errors.
 */
package com.branerix.erpln.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The raw Hashtable and Enumeration use in the dispatch and signal methods is why unchecked
 * warnings are suppressed.
 */
@SuppressWarnings("unchecked")
public class MessageServer extends Thread {
	/**
	 * Taken before each request's synchronized block and released after the reply fields have been
	 * copied out.
	 */
	private RequestToken m_token;

	/**
	 * Keyed by each handler's getBdeManId, so a second handler with the same id replaces the
	 * first; every entry is told of a connection failure by signalException.
	 */
	private Hashtable<Integer, JcaHandler> m_waitingBdeMan;

	protected NetReader m_netReader;

	private Socket m_socket;

	/**
	 * Set in start, cleared by stopServer and signalException; while false, waitForReply throws
	 * instead of waiting.
	 */
	protected boolean m_running;

	/**
	 * Wait condition: cleared by waitForReply just before it waits, and set under the monitor by
	 * each receive handler.
	 */
	private boolean m_replyReceived;

	/**
	 * Null until setConnectorObject; getBdeManager and initProtocol then send nothing and fail,
	 * and the open methods throw "Not connected".
	 */
	protected Connector m_connector;

	/**
	 * A non-null value ends the wait loop and picks the error category in throwBaanException.
	 */
	protected Exception m_exception;

	/**
	 * Failure text added by the handlers, joined into the thrown message, and drained by
	 * getAndClearAllErrors; waitForReply clears it before each wait.
	 */
	protected Vector<String> m_errors = new Vector<String>();

	/**
	 * Set by setBdeManager; still null after the reply means the open failed.
	 */
	protected JcaHandler m_bdeManager;

	/**
	 * Set only by a positive init reply; its protocol version gates getBdeManager, openForRead and
	 * openForWrite.
	 */
	private EISMetaData m_eisMetaData;

	private Listener m_listener;

	/**
	 * Reset to 0 before each open; a negative id in the acknowledgement makes the open methods
	 * throw.
	 */
	private int m_fileId;

	private byte[] m_readBuffer;

	private int m_returnValue;

	/**
	 * Read only by logConnectionData.
	 */
	protected ConnectionConfig m_connectData;

	private static Logger LOG = Logger.getLogger(MessageServer.class);

	/**
	 * Does not start the thread; no request can be sent until setConnectorObject supplies a
	 * connector.
	 */
	public MessageServer(final Socket socket, final NetReader netReader) {
		super("MessageServer");

		m_socket = socket;
		m_netReader = netReader;
		m_exception = null;
		m_connector = null;
		m_token = new RequestToken();
		m_waitingBdeMan = new Hashtable<Integer, JcaHandler>();
	}

	/**
	 * Besides storing the connector, it sets m_replyReceived and notifies, so a caller waiting at
	 * that moment wakes as if a reply had come.
	 */
	public synchronized void setConnectorObject(final Connector connector) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("setConnectorObject()");
		}

		m_connector = connector;
		m_replyReceived = true;
		this.notify();
	}

	@Override
	public void start() {
		// Set before super.start so a request made right after start is not rejected by
		// waitForReply.
		m_running = true;
		m_errors.clear();
		super.start();
	}

	/**
	 * Kills the channel connection.
	 */
	public void stopServer() {
		// Clearing the flag first makes any later waitForReply throw at once; a failure to close
		// is ignored while stopping.
		m_running = false;
		try {
			m_socket.close();
		} catch (final IOException e) {
			// Nothing.
		}
	}

	public boolean isRunning() {
		return m_running;
	}

	/**
	 * Requests a {@link JcaHandler} object from the backend.
	 *
	 * @return the assigned {@link JcaHandler} object
	 *
	 */
	public JcaHandler getBdeManager(final int bdeManId) throws BaanConnectionException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Enter: getBdeManager()");
		}

		// -1 means no id, which protocol version 1 accepts; any other id needs version 2, e.g. id
		// 5 against a version 1 backend throws "too old".
		if (bdeManId != -1) {
			// bdemanId is omitted for protocol version 1
			assertProtocolVersion(2);
		}

		if (m_connector != null) {
			m_token.getRequestToken();

			// Reset, send and wait share one monitor hold, so the handler, which also needs the
			// monitor, cannot record the reply before wait releases it.
			synchronized (this) {
				m_bdeManager = null;
				m_exception = null;

				m_connector.sendOpenBdeRequest(bdeManId);

				waitForReply();
			}

			m_token.releaseRequestToken();
		}

		// Null here when no connector was set or when a failure reply arrived; both end in
		// throwBaanException.
		if (m_bdeManager == null) {
			throwBaanException();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Leave: getBdeManager()");
		}
		return m_bdeManager;
	}

	public InputStream openForRead(final String path, final boolean writeLocked) throws IOException,
			BaanConnectionException {
		return openForRead(path, writeLocked, false);
	}

	public InputStream openForRead(final String path, final boolean writeLocked, final boolean persistent)
			throws IOException, BaanConnectionException {
		LOG.debug("Enter: openForRead()");

		// A persistent open needs backend version 5, a plain one version 3.
		assertProtocolVersion(persistent ? 5 : 3);

		if (m_connector == null) {
			throw new BaanConnectionException("Not connected", BaanConnectionException.COMM_ERROR_HANDLER);
		}

		// Example: writeLocked gives 1 | 0x10 = 0x11, i.e. 17.
		int openMode = 1; // open for reading

		if (writeLocked) {
			openMode |= 0x10; // exclusive
		}

		m_token.getRequestToken();

		synchronized (this) {
			m_exception = null;
			m_fileId = 0;

			m_connector.sendOpenFileRequest(path, openMode, persistent);

			waitForReply();
		}

		m_token.releaseRequestToken();

		if (m_fileId < 0) {
			throw new IOException("Open of server file failed");
		}

		final ServerFileInputStream stream = new ServerFileInputStream(m_fileId, this);

		LOG.debug("Leave: openForRead()");
		return stream;
	}

	public OutputStream openForWrite(final String path, final boolean writeLocked) throws IOException,
			BaanConnectionException {
		LOG.debug("Enter: openForWrite()");

		assertProtocolVersion(3);

		if (m_connector == null) {
			throw new BaanConnectionException("Not connected", BaanConnectionException.COMM_ERROR_HANDLER);
		}

		// Example: writeLocked gives 2 | 0x10 = 0x12, i.e. 18; writes are never sent as
		// persistent.
		int openMode = 2; // open for writing

		if (writeLocked) {
			openMode |= 0x10; // exclusive
		}

		m_token.getRequestToken();

		synchronized (this) {
			m_exception = null;
			m_fileId = 0;

			m_connector.sendOpenFileRequest(path, openMode, false);

			waitForReply();
		}

		m_token.releaseRequestToken();

		if (m_fileId < 0) {
			throw new IOException("Open of server file failed");
		}

		final ServerFileOutputStream stream = new ServerFileOutputStream(m_fileId, this);

		LOG.debug("Leave: openForWrite()");
		return stream;
	}

	/**
	 * Reads the next block of a server file.
	 *
	 * @param fileId The file to read from
	 * @param eof A boolean pointer that is used to return eof to the caller.
	 *
	 * @return a byte array, or null if no more data is available
	 *
	 * @throws IOException on any InforErpLN failure
	 *
	 */
	public byte[] fileReadBlock(final int fileId, final boolean eof[]) throws IOException {
		LOG.debug("Enter: fileReadBlock()");

		m_token.getRequestToken();

		synchronized (this) {
			// The block holds the monitor, and the receive handlers are synchronized too. So
			// the reply cannot be recorded before wait() releases it, and resetting the fields after
			// sending is still in time.
			m_connector.sendReadRequest(fileId);

			m_readBuffer = null;
			m_returnValue = 0;

			try {
				waitForReply();
			} catch (final BaanConnectionException bce) {
				m_token.releaseRequestToken();
				throw new IOException("Connection broken: " + bce.toString());
			}
		}
		// Copied to locals before the token is released, since the next request resets these
		// shared fields.
		final int returnValue = m_returnValue;
		final byte[] readBuffer = m_readBuffer;

		m_token.releaseRequestToken();

		if (returnValue != 0 && returnValue < 0) {
			// Something went wrong.
			throw new IOException("Read of server file failed");
		}

		eof[0] = returnValue == 1; // bdlisten may return 0=ok, 1=eof, <0 if not ok

		LOG.debug("Leave: fileReadBlock()");
		return readBuffer;
	}

	/**
	 * Writes a block to a server file.
	 *
	 * @param fileId The file to write to
	 * @param eof A boolean that indicates "End-of-file", i.e. no more writes.
	 * @param data A byte array, containing the data to write
	 *
	 * @throws IOException on any InforErpLN failure
	 *
	 */
	public void fileWriteBlock(final int fileId, final boolean eof, final byte[] data) throws IOException {
		LOG.debug("Enter: fileWriteBlock()");

		m_token.getRequestToken();

		synchronized (this) {
			m_connector.sendWriteRequest(fileId, eof, data);

			m_returnValue = 0;

			try {
				waitForReply();
			} catch (final BaanConnectionException bce) {
				m_token.releaseRequestToken();
				throw new IOException("Connection broken: " + bce.toString());
			}
		}
		final int returnValue = m_returnValue;

		m_token.releaseRequestToken();

		if (returnValue < 0) { // <0 means error
			// Something went wrong.
			throw new IOException("Write of server file failed");
		}

		LOG.debug("Leave: fileWriteBlock()");
	}

	/**
	 * Closes a server file.
	 *
	 * @param fileId The file to close
	 *
	 * @throws IOException
	 *
	 */
	public void fileClose(final int fileId) throws IOException {
		LOG.debug("Enter: fileClose()");

		m_token.getRequestToken();

		synchronized (this) {
			m_connector.sendCloseRequest(fileId);

			m_returnValue = 0;

			try {
				waitForReply();
			} catch (final BaanConnectionException bce) {
				m_token.releaseRequestToken();
				throw new IOException("Connection broken: " + bce.toString());
			}
		}
		final int returnValue = m_returnValue;

		m_token.releaseRequestToken();

		if (returnValue < 0) { // <0 means error
			// Something went wrong.
			throw new IOException("Close of server file failed");
		}

		LOG.debug("Leave: fileClose()");
	}

	public EISMetaData getMetaData() {
		return m_eisMetaData;
	}

	/**
	 * Sends the client version and connection data, waits for the init reply, and stores the
	 * backend metadata that later version checks read.
	 */
	public EISMetaData initProtocol(final int clientVersion, final ConnectionConfig connectData)
			throws BaanConnectionException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Enter: initProtocol()");
		}

		if (m_connector != null) {
			m_token.getRequestToken();

			synchronized (this) {
				m_exception = null;
				m_eisMetaData = null;

				m_connector.sendInitProtocol(clientVersion, connectData);
				waitForReply();
			}

			m_token.releaseRequestToken();
		}
		if (m_eisMetaData == null) {
			throwBaanException();
		}

		// Passes the backend version to the connector, which changes request layout, e.g. the BDE
		// id is written only above version 1.
		m_connector.setProtocolVersion(m_eisMetaData.getEISprotocolVersion());

		if (LOG.isDebugEnabled()) {
			LOG.debug("Leave: initProtocol()");
		}
		return m_eisMetaData;
	}

	/**
	 * Blocks until a reply or an exception has been signalled.
	 */
	private void waitForReply() throws BaanConnectionException {
		if (!m_running) {
			m_token.releaseRequestToken();
			if (LOG.isDebugEnabled()) {
				LOG.debug("MessageServer not running anymore");
			}
			throw new BaanConnectionException("Baan connection is lost.", BaanConnectionException.BSHELL_ERROR);
		}
		// Clearing here drops anything recorded before this request, so only the coming reply can
		// end the loop.
		m_exception = null;
		m_errors.clear();
		m_replyReceived = false;
		// The loop re-checks after every wake-up, so a spurious wake or a swallowed interrupt
		// keeps waiting.
		while (!m_replyReceived && m_exception == null) {
			try {
				this.wait();
			} catch (final InterruptedException dummy) {
			}
		}

		if (m_exception != null) {
			m_token.releaseRequestToken();
			throwBaanException();
		}
	}

	/**
	 * Collects known attribute types into locals and removes each consumed entry, keyed by its
	 * type, from the message table; unknown types are left in place through continue.
	 */
	public void dispatchReplyMessage(final DsMessage dsMessage) throws ThreeGLException {
		final Hashtable attributes = dsMessage.getAttributes();

		// returnValue starts at -1, so a reply without type 52 counts as failure, e.g. an init
		// acknowledgement without it throws; action 0 reaches the default case.
		int action = 0, returnValue = -1;
		int failureCode = -1;
		int fileId = -1;

		String eisIdentifier = "", eisProductName = "", eisVersion = "";
		int eisprotocolVersion = 0;
		byte[] readBuffer = null;

		for (final Enumeration e = attributes.elements(); e.hasMoreElements();) {
			final DsAttribute attribute = (DsAttribute) e.nextElement();
			final int type = attribute.getType();

			switch (type) {
			case 7: // consumed without being used
				break;
			case 8:
				failureCode = attribute.getValueInt();
				break;
			case 15:
				eisIdentifier = attribute.getValueString();
				break;
			case 52:
				returnValue = attribute.getValueInt();
				break;
			case 62:
				eisVersion = attribute.getValueString();
				break;
			case 200:
				eisProductName = attribute.getValueString();
				break;
			case 215:
				readBuffer = attribute.getValueVoid();
				break;
			case 223:
				eisprotocolVersion = attribute.getValueInt();
				break;
			case 349:
				fileId = attribute.getValueInt();
				break;
			case 353:
				action = attribute.getValueInt();
				break;
			default:
				continue;
			}

			attributes.remove(new Integer(type));
		}

		switch (action) {
		case SessionLayer.IND_FILE_OPEN_ACK:
			receiveFileOpenAck(fileId);
			break;
		case SessionLayer.IND_FILE_READ_ACK:
			receiveFileReadAck(fileId, returnValue, readBuffer);
			break;
		case SessionLayer.IND_FILE_WRITE_ACK:
			receiveFileWriteAck(fileId, returnValue);
			break;
		case SessionLayer.IND_FILE_CLOSE_ACK:
			receiveFileCloseAck(fileId, returnValue);
			break;
		case SessionLayer.IND_INIT_ACK:
			receiveInitReply(eisIdentifier, eisProductName, eisVersion, eisprotocolVersion, returnValue);
			break;
		// Only the failure path of a BDE open is dispatched here; a granted manager arrives
		// through setBdeManager.
		case SessionLayer.IND_BDE_OPEN_ACK:
			startBdeManagerFailed(failureCode);
			break;
		default:
			throw new ThreeGLException("Not supported value for DsNaction: " + action); //$NON-NLS-1$
		}
	}

	/**
	 * Publication requests are answered straight through the connector; no waiting caller is
	 * woken.
	 */
	public void dispatchPubMessage(final DsMessage dsMessage) throws ThreeGLException {
		final Hashtable attributes = dsMessage.getAttributes();

		int action = 0, producerVersion = 0;
		byte[] voidValue = null;
		Object entityAndItems = null;

		for (final Enumeration e = attributes.elements(); e.hasMoreElements();) {
			final DsAttribute attribute = (DsAttribute) e.nextElement();
			final int type = attribute.getType();

			switch (type) {
			case 33:
				entityAndItems = attribute.getValueVoid();
				break;
			case 215:
				voidValue = attribute.getValueVoid();
				break;
			case 223:
				producerVersion = attribute.getValueInt();
				break;
			case 353:
				action = attribute.getValueInt();
				break;
			default:
				continue;
			}

			attributes.remove(new Integer(type));
		}

		switch (action) {
		case SessionLayer.IND_PUBINIT_REQ:
			handlePubInitRequest(producerVersion);
			break;
		case SessionLayer.IND_PUBBDE_REQ:
			handlePubBdeRequest(voidValue);
			break;
		default:
			throw new ThreeGLException("Not supported value for DsNaction: " + action); //$NON-NLS-1$
		}
	}

	/**
	 * Zero or negative counts as failure; the IOException set here makes throwBaanException report
	 * COMM_ERROR_BSHELL.
	 */
	private synchronized void receiveInitReply(final String eisIdentifier, final String eisProductName,
			final String eisVersion, final int eisprotocolVersion, final int returnValue) {
		if (returnValue > 0) // a positive returnValue means success
		{
			m_eisMetaData = new EISMetaDataImpl(eisIdentifier, eisProductName, eisVersion, eisprotocolVersion);
		} else {
			m_errors.add(new String("Failed to initialize protocol"));
			m_errors.add(errorCodeToString(returnValue));
			m_exception = new IOException();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("receiveInitReply()");
		}

		m_replyReceived = true;
		this.notify();
	}

	/**
	 * A null argument still wakes the waiter; with m_exception unset, getBdeManager then throws a
	 * BSHELL_ERROR.
	 */
	public synchronized void setBdeManager(final JcaHandler BDEManager) {
		m_bdeManager = BDEManager;
		if (LOG.isDebugEnabled()) {
			LOG.debug("setBdeManager()");
		}
		m_replyReceived = true;
		this.notify();
	}

	public synchronized void startBdeManagerFailed(final int reasonCode) {
		m_errors.add(new String("Failed to start bdemanager"));
		m_errors.add(errorCodeToString(reasonCode));
		m_exception = new IOException();

		LOG.debug("startBdeManagerFailed()");

		m_replyReceived = true;
		this.notify();
	}

	/**
	 * Maps -1 to -6; any other value, positive ones included, gives "reason: Unknown", e.g. -3
	 * yields "reason: Package combination does not correspond with new company number.".
	 */
	private String errorCodeToString(final int reasonCode) {
		String errorMessage = "reason: ";
		switch (reasonCode) {
		case -1:
			errorMessage += "Company not available";
			break;
		case -2:
			errorMessage += "No permission to change to this company.";
			break;
		case -3:
			errorMessage += "Package combination does not correspond with new company number.";
			break;
		case -4:
			errorMessage += "First day of the week does not correspond to first day of the week of original company.";
			break;
		case -5:
			errorMessage += "Wrong internal state";
			break;
		case -6:
			errorMessage += "Activation failure";
			break;
		default:
			errorMessage += "Unknown";
			break;
		}
		return errorMessage;
	}

	public void addWaitingBdeManager(final JcaHandlerImpl bdeManager) {
		m_waitingBdeMan.put(new Integer(bdeManager.getBdeManId()), bdeManager);
	}

	public void removeWaitingBdeManager(final JcaHandlerImpl bdeManager) {
		m_waitingBdeMan.remove(new Integer(bdeManager.getBdeManId()));
	}

	/**
	 * Only the id is recorded; an open acknowledgement carries no return value.
	 */
	public synchronized void receiveFileOpenAck(final int fileId) {
		LOG.debug("receiveFileOpenAck()");
		m_fileId = fileId;
		m_replyReceived = true;
		this.notify();
	}

	public synchronized void receiveFileReadAck(final int fileId, final int returnValue, final byte[] readBuffer) {
		LOG.debug("receiveFileReadAck()");
		m_fileId = fileId;
		m_returnValue = returnValue;
		m_readBuffer = readBuffer;

		m_replyReceived = true;
		this.notify();
	}

	public synchronized void receiveFileWriteAck(final int fileId, final int returnValue) {
		LOG.debug("receiveFileWriteAck()");
		m_fileId = fileId;
		m_returnValue = returnValue;

		m_replyReceived = true;
		this.notify();
	}

	public synchronized void receiveFileCloseAck(final int fileId, final int returnValue) {
		LOG.debug("receiveFileCloseAck()");
		m_fileId = fileId;
		m_returnValue = returnValue;

		m_replyReceived = true;
		this.notify();
	}

	public void setListener(final Listener listener) {
		m_listener = listener;
	}

	public Listener getListener() {
		return m_listener;
	}

	/**
	 * Appends to the caller's vector rather than replacing it.
	 */
	public void getAndClearAllErrors(final Vector<String> allErrors) {
		allErrors.addAll(m_errors);
		m_errors.clear();
	}

	/**
	 * Checks if the connected backend supports the specified protocol version
	 * 
	 * @param minimumNecessaryVersion minimum protocol version which is needed
	 */
	public void assertProtocolVersion(final int minimumNecessaryVersion) throws BaanConnectionException {
		if (m_eisMetaData.getEISprotocolVersion() < minimumNecessaryVersion) {
			throw new BaanConnectionException("Backend protocol version too old, currently: "
					+ m_eisMetaData.getEISprotocolVersion() + ", must be at least: " + minimumNecessaryVersion,
					BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	public void setDsMessageCollecting() {
		// Nothing
	}

	public void fillDsMessageOutputStream(final OutputStream o) {
		// Nothing
	}

	/**
	 * Answers with version 1 and result 1, or -1 plus an empty metadata array when no listener is
	 * set.
	 */
	private synchronized void handlePubInitRequest(final int producerVersion) {
		LOG.debug("handlePubInitRequest(), producerVersion: " + Integer.toString(producerVersion));

		int result = 1; // <0 if not successful

		if (m_listener == null) {
			result = -1;
		}

		m_connector.sendPubInitAck(1, result, m_listener != null ? m_listener.getMetaData() : new byte[0]);
	}

	/**
	 * The listener's return code is sent back unchanged; without a listener -1 is sent.
	 */
	private void handlePubBdeRequest(final byte[] bdeData) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("handlePubBdeRequest()");
		}

		int result = -1; // <0 if not successful

		if (m_listener != null) {
			result = m_listener.onBDEMessage(bdeData);
		}

		m_connector.sendPubBdeAck(result);
	}

	/**
	 * Records the exception, stops the server and wakes up all waiting callers.
	 *
	 */
	protected synchronized void signalException(final Exception exception) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("signalException: " + exception);
		}
		m_exception = exception;
		m_running = false;
		this.notify();

		if (!m_waitingBdeMan.isEmpty()) {
			for (final Enumeration e = m_waitingBdeMan.elements(); e.hasMoreElements();) {
				((JcaHandlerImpl) e.nextElement()).signalException(exception);
			}
		}

		if (m_listener != null) {
			m_listener.removeMessageServer(this);
		}
	}

	/**
	 * Helper method to throwing a new exception.
	 *
	 * @throws BaanConnectionException
	 */
	protected void throwBaanException() throws BaanConnectionException {
		StringBuffer message = new StringBuffer();

		if (LOG.isDebugEnabled()) {
			LOG.debug("throwsBaanException()");
		}

		if (!m_errors.isEmpty()) {
			for (final Enumeration e = m_errors.elements(); e.hasMoreElements();) {
				message.append((String) e.nextElement());
				message.append("\n");
			}
		}

		if (m_exception == null) {
			// No real exception but an EssErrorBshell message
			if (LOG.isDebugEnabled()) {
				LOG.debug("No exception set, Bshell message: " + message.toString());
			}
			throw new BaanConnectionException(message.toString(), BaanConnectionException.BSHELL_ERROR);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Causing exception: " + m_exception.toString());
		}

		// A ThreeGLException maps to APPL_ERROR with no prefix; any other type gets the "Unknow
		// exception" prefix and COMM_ERROR_HANDLER.
		if (m_exception instanceof IOException) {
			message.insert(0, "Communication failure\n");
			throw new BaanConnectionException(message.toString(), BaanConnectionException.COMM_ERROR_BSHELL);
		} else if (m_exception instanceof ThreeGLException) {
			throw new BaanConnectionException(message.toString(), BaanConnectionException.APPL_ERROR);
		} else {
			message.insert(0, "Unknow exception in MessageServer\n");
			throw new BaanConnectionException(message.toString(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	/**
	 * Log the given connection data (without password)
	 *
	 */
	protected void logConnectionData() {
		if (m_connectData != null) {
			if (LOG.isDebugEnabled()) {
				try {
					LOG.debug("Backend='" + m_connectData.getBackend() //$NON-NLS-1$
							+ "', User='" + m_connectData.getUser() //$NON-NLS-1$
							+ "', BSE='" + m_connectData.getBSE() //$NON-NLS-1$
							+ "', Bshell='" + m_connectData.getBshellName() //$NON-NLS-1$
							+ "', Port=" + m_connectData.getPort() //$NON-NLS-1$
							+ ", Company=" + m_connectData.getCompany()); //$NON-NLS-1$
				} catch (final Exception ex) {
					// Nothing
				}
			}
		}
	}
}
