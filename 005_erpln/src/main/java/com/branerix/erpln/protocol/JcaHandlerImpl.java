/*
 * Turns each BDE, BOD, REST, DLL, SQL, local-transaction and close request into a blocking call. A
 * method sends its request through the BdeConnector under this handler's id, then waitForReply
 * registers the handler with the MessageServer and waits on its own monitor. Replies reach
 * dispatchReplyMessage, which reads the action code and result attributes and calls a receive
 * method. That method stores the result in fields, sets m_replyReceived and notifies, while
 * signalException wakes the waiter with an error instead. Once a close acknowledgement arrives,
 * the handler stays closed and refuses every further request.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BODResponse;
import com.branerix.erpln.jca.RestResponse;
import com.branerix.erpln.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JcaHandlerImpl implements JcaHandler
{
	private MessageServer m_msgServer;
	private BdeConnector m_bdeConnector;
	/**
	 * Id passed with every request sent through the connector.
	 */
	private int m_bdeManId;
	/**
	 * Set by signalException to end a wait with an error; cleared at the start of each wait.
	 */
	private Exception m_exception;
	/**
	 * The result slots m_returnValue, m_dispatchResult, m_result and m_headers are written by the
	 * receive methods and read by the request method once its wait ends.
	 */
	private int m_returnValue;
	private DispatchBdeResult m_dispatchResult;
	/**
	 * Set by a receive method; the wait loop ends on it or on m_exception.
	 */
	private boolean m_replyReceived;
	/**
	 * Becomes true only from a close acknowledgement and is never reset.
	 */
	private boolean m_closed;
	private byte[] m_result;
	private byte[] m_headers;
	
	private static Logger LOG=Logger.getLogger(JcaHandlerImpl.class);
	
	JcaHandlerImpl(MessageServer msgServer, BdeConnector conn, int bdeManId)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Construct BdeManagerImpl");
		}
		m_msgServer = msgServer;
		m_bdeConnector = conn;
		m_bdeManId = bdeManId;
		m_closed = false;
	}

	@Override
	public synchronized DispatchBdeResult dispatchBDE(String bdeName, String dispatchData, byte[] xmlData)throws BaanConnectionException
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("dispatchBDE BdeName='" + bdeName + "' Method='" + dispatchData + "'\n" + XmlUtil.getPrettyXml(xmlData));
		}
		m_bdeConnector.sendDispatchBde(m_bdeManId, bdeName, dispatchData, xmlData);
		waitForReply(false);
		// The result is taken and the field cleared, so a later call cannot return this reply.
		DispatchBdeResult result = m_dispatchResult;
		m_dispatchResult = null;
		if (LOG.isInfoEnabled())
		{
			LOG.info("BDE return value:'" + Integer.toString(result.getReturnValue())
					+ "'\n" + XmlUtil.getPrettyXml(result.getResponse()));
		}
		return result;
	}

	@Override
	public synchronized int dispatchBOD(byte[] bodHeaderData, byte[] bodXmlData)throws BaanConnectionException
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("dispatchBOD()\n\n" + "-BOD Header- \n" + XmlUtil.getPrettyXml(bodHeaderData) + "\n" + "-BOD message- \n" + XmlUtil.getPrettyXml(bodXmlData));
		}
		// Reset before sending; receiveBodDispReply overwrites it with the returned value.
		m_returnValue = 0;
		m_bdeConnector.sendDispatchBOD(m_bdeManId, bodHeaderData, bodXmlData);
		waitForReply(false);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Leave: dispatchBOD()");
		}
		if (LOG.isInfoEnabled())
		{
			LOG.info("dispatchBOD() return value: " + m_returnValue);
		}
		return m_returnValue;
	}

	@Override
	public synchronized BODResponse dispatchBODV2(byte[] jsonHeader, byte[] xmlBod) throws BaanConnectionException
	{
		m_result = null;
		m_bdeConnector.sendRequest(m_bdeManId, SessionLayer.IND_BODV2_REQ, jsonHeader, xmlBod);
		waitForReply(false);
		return new BODResponse(m_returnValue, m_result);
	}

	@Override
	public synchronized RestResponse executeRestCall(byte[] jsonRequest, byte[] body) throws BaanConnectionException
	{
		m_result = null;
		// m_headers is only set when the reply carries the headers attribute, so it is cleared
		// here to avoid returning the headers of an earlier call.
		m_headers = null;
		m_bdeConnector.sendRequest(m_bdeManId, SessionLayer.IND_REST_REQ, jsonRequest, body);
		waitForReply(false);
		return new RestResponse(m_returnValue, m_headers, m_result);
	}

	@Override
	public synchronized byte[] executeBaanDll(byte[] xmlData, Vector<String> errorMessages, OutputStream outputStream)throws BaanConnectionException
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("executeBaanDll() request: \n\n" + XmlUtil.getPrettyXml(xmlData));
		}
		// DLL execution checks protocol version 3 through the message server, and SQL queries
		// check version 4; the check runs before anything is sent.
		m_msgServer.assertProtocolVersion(3);
		// With an output stream, the message server collects ds messages during the call, and they
		// are copied into the stream after the reply.
		if (outputStream != null)
		{
			m_msgServer.setDsMessageCollecting();
		}
		// reset the result before sending the request
		m_result = null;
		m_bdeConnector.sendExecuteDll(m_bdeManId, xmlData);
		waitForReply(false);
		// Errors gathered by the message server during the call are moved into the caller's list
		// and cleared there.
		if (errorMessages != null)
		{
			m_msgServer.getAndClearAllErrors(errorMessages);
		}
		if (outputStream != null)
		{
			m_msgServer.fillDsMessageOutputStream(outputStream);
		}
		if (LOG.isInfoEnabled())
		{
			LOG.info("executeBaanDll() response: \n\n" + XmlUtil.getPrettyXml(m_result));
		}
		return m_result;
	}

	@Override
	public synchronized byte[] executeSQLQuery(byte[] xmlData, Vector<String> errorMessages)throws BaanConnectionException
	{
		if (LOG.isInfoEnabled())
		{
			LOG.info("executeSQLQuery() request: \n\n" + XmlUtil.getPrettyXml(xmlData));
		}
		m_msgServer.assertProtocolVersion(4);
		// reset the result before sending the request
		m_result = null;
		m_bdeConnector.sendExecuteQuery(m_bdeManId, xmlData);
		waitForReply(false);
		if (errorMessages != null)
		{
			m_msgServer.getAndClearAllErrors(errorMessages);
		}
		if (LOG.isInfoEnabled())
		{
			LOG.info("executeSQLQuery() response: \n\n" + XmlUtil.getPrettyXml(m_result));
		}
		return m_result;
	}

	@Override
	public synchronized int startLocalTransaction()throws BaanConnectionException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Enter: startLocalTransaction()");
		}
		m_returnValue = 0;
		m_bdeConnector.sendSimpleCommand(m_bdeManId, SessionLayer.IND_LOC_START_REQ);
		waitForReply(false);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Leave: startLocalTransaction()");
		}
		return m_returnValue;
	}

	@Override
	public synchronized int abortLocalTransaction()throws BaanConnectionException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Enter: abortLocalTransaction()");
		}
		m_returnValue = 0;
		m_bdeConnector.sendSimpleCommand(m_bdeManId, SessionLayer.IND_LOC_ABORT_REQ);
		waitForReply(false);
		LOG.debug("Leave: abortLocalTransaction()");
		return m_returnValue;
	}

	@Override
	public synchronized int commitLocalTransaction()throws BaanConnectionException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Enter: commitLocalTransaction()");
		}
		m_returnValue = 0;
		m_bdeConnector.sendSimpleCommand(m_bdeManId, SessionLayer.IND_LOC_COMMIT_REQ);
		waitForReply(false);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Leave: commitLocalTransaction()");
		}
		return m_returnValue;
	}

	@Override
	public synchronized int close()throws BaanConnectionException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Enter: close()");
		}
		m_returnValue = 0;
		m_bdeConnector.sendSimpleCommand(m_bdeManId, SessionLayer.IND_BDE_CLOSE_REQ);
		// Passing true lets the wait end normally even though this reply sets m_closed.
		waitForReply(true);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Leave: close()");
		}
		return m_returnValue;
	}

	@Override
	public boolean isRunning()
	{
		// False after a close acknowledgement or once the message server stops.
		return !m_closed && m_msgServer.isRunning();
	}

	private void waitForReply(boolean closeAction) throws BaanConnectionException
	{
		// A closed handler or a stopped message server fails at once, before anything is
		// registered.
		if (m_closed)
		{
			throw new BaanConnectionException("BdeManager Interface already closed", BaanConnectionException.COMM_ERROR_HANDLER);
		}
		if (!m_msgServer.isRunning())
		{
			throw new BaanConnectionException("Baan connection is lost.", BaanConnectionException.COMM_ERROR_BSHELL);
		}
		m_exception = null;
		m_replyReceived = false;
		// The handler is registered only while waiting and is removed right after the loop ends.
		m_msgServer.addWaitingBdeManager(this);
		// wait releases this monitor so the synchronized receive methods can set the flags;
		// interrupts are swallowed and the loop keeps waiting.
		while (!m_replyReceived && m_exception == null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ignore)
			{
			}
		}
		m_msgServer.removeWaitingBdeManager(this);
		// An exception signalled during the wait takes precedence over any reply and is rethrown
		// as BaanConnectionException.
		if (m_exception != null)
		{
			throwBaanException();
		}
		// A close acknowledgement arriving for any other request means the BDE manager closed by
		// itself; pending errors are appended to the message, one per line.
		if (!closeAction && m_closed)
		{
			Vector errorList = new Vector();
			m_msgServer.getAndClearAllErrors(errorList);
			StringBuffer messageBuffer = new StringBuffer();
			if (!errorList.isEmpty())
			{
				Enumeration enumeration = errorList.elements();
				while (enumeration.hasMoreElements())
				{
					messageBuffer.append("\n");
					messageBuffer.append((String) enumeration.nextElement());
				}
			}
			throw new BaanConnectionException("Unexpected close of BDEManager" + messageBuffer.toString(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}

	public void dispatchReplyMessage(DsMessage dsMessage) throws ThreeGLException
	{
		// Each used attribute, including type 7, is removed from the table after it is read.
		Hashtable attributes = dsMessage.getAttributes();
		int action = 0;
		int retval = 0;
		byte[] xmlData = null;
		Enumeration enumeration = attributes.elements();
		while (enumeration.hasMoreElements())
		{
			DsAttribute dsAttribute = (DsAttribute) enumeration.nextElement();
			int key = dsAttribute.getType();
			switch (key)
			{
			case 52: // read the retval
				retval = dsAttribute.getValueInt();
				break;
			case 215: // read the
						// xmldata
				xmlData = dsAttribute.getValueVoid();
				break;
			case 353: // read the action code
				action = dsAttribute.getValueInt();
				break;
			case 216: // the headers of a REST reply
				m_headers = dsAttribute.getValueVoid();
				break;
			case 7:
				break;
			default:
				// continue skips the removal, so unknown attribute types stay in the message.
				continue;
			}
			// remove used attributes, so we can tell which attributes
			// are not used
			attributes.remove(new Integer(key));
		}

		// The action code picks the receive method; action 0 stores nothing and wakes no waiter,
		// and an unknown action throws to the caller of this method.
		switch (action)
		{
		case 0:
			// OK
			break;
		case SessionLayer.IND_DLL_EXEC_ACK:
			receiveExecDllReply(xmlData);
			break;
		case SessionLayer.IND_BDE_DISP_ACK:
			// retVal and xmlData are returned
			receiveBdeDispReply(retval, xmlData);
			break;
		case SessionLayer.IND_LOC_START_ACK:
		case SessionLayer.IND_LOC_ABORT_ACK:
		case SessionLayer.IND_LOC_COMMIT_ACK:
			receiveBdeSimpleReply(retval);
			break;
		case SessionLayer.IND_BDE_CLOSE_ACK:
			receiveBdeCloseReply(retval);
			break;
		case SessionLayer.IND_BOD_DISP_ACK:
			receiveBodDispReply(retval);
			break;
		case SessionLayer.IND_SQL_EXEC_ACK:
			receiveExecSqlReply(xmlData);
			break;
		case SessionLayer.IND_REST_ACK:
		case SessionLayer.IND_BODV2_ACK:
			// REST and BODV2 replies both carry a return value plus a data body.
			receiveTwoPartReply(retval, xmlData);
			break;
		default:
			throw new ThreeGLException("Not supported value for DsNaction: " + action);
		}
	}

	/**
	 * Each receive method is synchronized, so its field writes are visible to the waiting thread
	 * when it wakes.
	 */
	public synchronized void receiveBdeSimpleReply(int returnValue)
	{
		m_returnValue = returnValue;
		m_replyReceived = true;
		notify();
	}

	public synchronized void receiveBdeCloseReply(int returnValue)
	{
		m_returnValue = returnValue;
		// Closing is final: every later request fails in waitForReply.
		m_closed = true;
		m_replyReceived = true;
		notify();
	}

	private synchronized void receiveBdeDispReply(int returnValue, byte[] xmlData)
	{
		m_dispatchResult = new DispatchBdeResultImpl(returnValue, xmlData);
		m_replyReceived = true;
		notify();
	}

	private synchronized void receiveBodDispReply(int returnValue)
	{
		m_returnValue = returnValue;
		m_replyReceived = true;
		notify();
	}

	private synchronized void receiveExecDllReply(byte[] data)
	{
		m_result = data;
		m_replyReceived = true;
		notify();
	}

	private synchronized void receiveTwoPartReply(int returnValue, byte[] data)
	{
		m_returnValue = returnValue;
		m_result = data;
		m_replyReceived = true;
		notify();
	}

	private synchronized void receiveExecSqlReply(byte[] queryResult)
	{
		m_result = queryResult;
		m_replyReceived = true;
		notify();
	}

	public int getBdeManId()
	{
		return m_bdeManId;
	}

	public synchronized void signalException(Exception exception)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("BdeManagerImpl signalException");
		}
		// Ends the current wait; if no request is waiting, the exception is discarded when the
		// next waitForReply clears it.
		m_exception = exception;
		notify();
	}

	protected void throwBaanException() throws BaanConnectionException
	{
		// Only the cause's toString text is kept; the class of the cause picks the error category.
		if (m_exception instanceof IOException)
		{
			throw new BaanConnectionException(m_exception.toString(), BaanConnectionException.COMM_ERROR_BSHELL);
		}
		else if (m_exception instanceof ThreeGLException)
		{
			throw new BaanConnectionException(m_exception.toString(), BaanConnectionException.APPL_ERROR);
		}
		else
		{
			throw new BaanConnectionException(m_exception.toString(), BaanConnectionException.COMM_ERROR_HANDLER);
		}
	}
}
