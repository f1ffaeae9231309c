/*
 * Runs the reader loop of a DS session: each message read from the network reader is handled by
 * family and request type, and any reply is written back through the DsNetWriter. A table of
 * DsProcess objects keyed by pid is filled by init and create requests and emptied by destroy
 * requests. Most other requests are routed through it to the owning process. Programming errors
 * and server messages are collected as text in the inherited m_errors list, which
 * waitForConnectorCreation returns once a connector is registered. stopServer and closeServer
 * coordinate shutdown through this object's monitor, and an optional collector gathers char-mode
 * messages for fillDsMessageOutputStream.
 */
package com.branerix.erpln.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DsMessageServer extends MessageServer {

    private DsNetWriter m_netWriter;
    
    /**
     * Keyed by pid; a put for an existing pid replaces the old process without disposing it.
     */
    private Hashtable<Integer, DsProcess> m_processTable = new Hashtable<Integer, DsProcess>();
    
    private String m_clientLocation;
    
    /**
     * Null means collecting is off; handleIncomingMessage checks it for each message read by run,
     * hence volatile.
     */
    private volatile Vector<DsMessage> m_dsMessageCollector;
    
    /**
     * Milliseconds, so 20 seconds; used for both the connector-creation wait and the stop wait.
     */
    private final static int CONNECTION_TIMEOUT = 20000;
    
    private static Logger LOG = Logger.getLogger(DsMessageServer.class);
    
    private static final int DS_BW = 3;
    
    private static final int DS_OSWEBTOP = 5;

    private static final String PORTINGSET = "6.2.01";
    
    /**
     * Distinct bits, so the sum in initServer equals their OR: 1+2+4+8 = 15.
     */
    private static final int DS_GRAPHICS    = 0x01;
    private static final int DS_HAS_MENUS   = 0x02;
    private static final int DS_HAS_BUTTONS = 0x04;
    private static final int DS_RESIZABLE   = 0x08;

    /**
     * Severity codes read from attribute 36 in sendMessage; any other value is reported as Error.
     */
    private static final int DS_MESSAGE     = 1;
    private static final int DS_WARNING     = 2;
    private static final int DS_ERROR       = 3;
    private static final int DS_FATAL_ERROR = 4;
    
    public DsMessageServer(Socket baanBdeSocket, DsNetReader reader, DsNetWriter writer, String localAddr, ConnectionConfig connectData) {
        super(baanBdeSocket, reader);
        
        m_netWriter = writer;
        m_clientLocation = localAddr;
        m_connectData = connectData;
    }

    public int getNumberProcesses() {
        return m_processTable.size();
    }

    /**
     * Linear scan that returns true on the first process with an equal name, since names need not
     * be unique.
     */
    public boolean processExists(String name) {
        Enumeration enumeration = m_processTable.elements();
        while (enumeration.hasMoreElements()) {
            DsProcess proc = (DsProcess) enumeration.nextElement();
            if (proc.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    synchronized public Vector waitForConnectorCreation() throws BaanConnectionException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enter: waitForConnectorCreation()");
        }
        Vector messages = new Vector();
        
        // Each pass waits up to the full timeout; an early notify, for example from closeServer,
        // rechecks the condition, and a new 20 second window starts if nothing changed.
        while (m_running && (m_connector == null) && (m_exception == null)) {
            long waitUntil = System.currentTimeMillis() + CONNECTION_TIMEOUT;
            try {
                wait(CONNECTION_TIMEOUT);
                // Only a wait that used its whole timeout counts as a timeout; interrupts are
                // swallowed and the loop continues.
                if (System.currentTimeMillis() >= waitUntil) {
                    m_exception = new IOException("connection timeout");
                    // m_connector is null here, so stopServer skips its own stop wait and goes
                    // straight to the base shutdown.
                    stopServer();
                }
            } catch (InterruptedException iex) {
                // ignored
            }
        }
        
        if (m_exception != null) {
            throwBaanException();
        }
        // Errors collected so far are returned even on success, copied into a new Vector so the
        // result is separate from m_errors.
        if (!m_errors.isEmpty()) {
            messages.addAll(m_errors);
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Leave: waitForConnectorCreation()");
        }
        return messages;
    }

    public void removeObject(DsObject obj) {
        Enumeration enumeration = m_processTable.elements();
        while (enumeration.hasMoreElements()) {
            DsProcess proc = (DsProcess) enumeration.nextElement();
            // Every process is asked to drop the object, whether or not it holds it.
            proc.removeObject(obj);
        }
    }

    public DsProcess getProcess(int pid) {
        return m_processTable.get(new Integer(pid));
    }

    public void sendEvent(DsMessage event) {
        try {
            m_netWriter.writeMessage(event);
        } catch (IOException iex) {
            // Write failures are passed to signalException instead of being thrown to the caller.
            signalException(iex);
        }
    }

    public int objectReferenceCount(int objectId) {
        int refs = 0;
        Enumeration enumeration = m_processTable.elements();
        while (enumeration.hasMoreElements()) {
            DsProcess proc = (DsProcess) enumeration.nextElement();
            // Counts processes, not references within a process, so the result is at most
            // getNumberProcesses().
            if (proc.getObject(objectId) != null) {
                refs++;
            }
        }
        return refs;
    }

    public void killProcess(int pid, String name) {
        DsMessage message = new DsMessage();
        message.setSignal(1, pid, 0);
        try {
            m_netWriter.writeMessage(message);
        } catch (IOException iex) {
            signalException(iex);
        }
    }

    public void run() {
        logConnectionData();
        // Handles one message per pass; a handling failure does not end the loop, only m_running
        // turning false does, for example via closeServer.
        while (m_running) { // runs until the server is stopped
            try {
                DsMessage request = m_netReader.readMessage();
                DsMessage reply = null;
                try {
                    reply = handleIncomingMessage(request);
                } catch (ThreeGLException exception) {
                    String name = request.getName();
                    // The text is kept for the caller of waitForConnectorCreation before the
                    // failure is signalled.
                    m_errors.add(new String("3GL programming error for " + name + ": " + exception.getMessage()));
                    // A request that expects a reply still gets an error reply, so the peer is not
                    // left waiting for one.
                    if (request.expectReply()) {
                        reply = new DsMessage();
                        reply.setErrorReply(request);
                    }
                    signalException(exception);
                }
                if (reply != null) {
                    logConnectionData();
                    // A failed reply write lands in the IOException handler too, since the write
                    // is inside the same try.
                    m_netWriter.writeMessage(reply);
                }
            } catch (IOException iex) {
                // IOExceptions after the server was stopped are ignored
                if (m_running) {
                    signalException(iex);
                }
            }
        }
    }

    
    synchronized public void stopServer() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enter: stopServer()");
        }
        // With a connector present, the peer is asked to stop and this thread waits up to 20
        // seconds; wait releases the monitor so the reader thread can enter closeServer, whose
        // notify ends the wait early.
        if (m_connector != null) {
            m_connector.sendStopConnector();
            try {
                wait(CONNECTION_TIMEOUT);
            } catch (InterruptedException e) {
                // ignored
            }
        }
        // Runs after the wait, whether the wait ended by notify, timeout or interrupt.
        super.stopServer();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Leave: stopServer()");
        }
    }
    
    public void setDsMessageCollecting() {
        // Replaces any existing collector, discarding the messages it held.
        m_dsMessageCollector = new Vector();
    }
    
    public void fillDsMessageOutputStream(OutputStream out) {
        LOG.debug("fillDsMessageOutputStream()");
        Vector<DsMessage> collector = m_dsMessageCollector;
        if (collector != null) {
            // Clearing the field first stops further collecting; collecting stays off until
            // setDsMessageCollecting is called again.
            m_dsMessageCollector = null;
            // Vector methods such as addElement lock the same monitor, so additions cannot
            // interleave with the write loop.
            synchronized (collector) {
                try {
                    DsNetWriter writer = new DsNetWriter(new DataOutputStream(out));
                    for (DsMessage msg : collector) {
                        writer.writeMessage(msg);
                    }
                } catch (IOException e) {
                    LOG.error("IOException caught in fillDsMessageOutputStream()");
                }
                // Cleared even after a write failure, so messages not yet written are dropped.
                collector.clear();
            }
        }
    }

    private DsMessage handleIncomingMessage(DsMessage request) throws ThreeGLException {
        DsMessage reply = null;
        
        int family = request.getFamily();
        switch (family) {

        case DsMessage.FAMILY_REQUEST:
            // Collect char-mode messages when output collecting is enabled
            if (m_dsMessageCollector != null) {
                // Runs before the request is handled, so a message is collected even if its
                // handling throws.
                handleCharMessage(request);
            }
            switch (request.getType()) {
            case 0:
                reply = initServer(request);
                break;
            case 1:
                createProcess(request);
                break;
            // These types, and any type not listed, are routed to the process named by the
            // message's pid.
            case 2:
            case 7:
            case 13:
            case 14:
            case 15:
            case 18:
                reply = dispatchToProcess(request);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 16:
            case 17:
            case 21:
            case 22:
            case 33:
            case 38:
            case 40:
            case 41:
                // The exception makes run record an error and, when a reply is expected, send an
                // error reply.
                throw new ThreeGLException("request no longer supported");
            case 8:
                destroyProcess(request);
                break;
            case 10:
                closeServer(request);
                break;
            case 11:
            // Accepted without a reply or any other action.
            case 19:
                break;
            case 20:
                logConnectionData();
                // Server messages are turned into text in m_errors; no reply is sent.
                sendMessage(request);
                break;
            case 34:
                reply = DsObject.getObjectClassList(request);
                break;
            case 35:
                reply = DsObject.getObjectClass(request);
                break;
            case 36:
                reply = DsObject.getSubObjectClass(request);
                break;
            case 37:
                reply = DsAttribute.getResource(request);
                break;
            case 39:
                reply = DsMessage.getEventClass(request);
                break;
            default:
                reply = dispatchToProcess(request);
                break;
            }
            break;

        case DsMessage.FAMILY_ECHO:
            // The request object itself is written back as the reply.
            reply = request; // Echo message
            break;

        default:
            // Other families are read and dropped without a reply.
            reply = null;
            break;
        }
        
        return reply;
    }

    private void handleCharMessage(DsMessage request) throws ThreeGLException {

        boolean charwindow = false;
        int pid = request.getPid();

        switch (request.getType()) {
        case 23:
            {
                DsAttribute attr = request.getAttribute(67);
                // A type 23 message is collected regardless of its process when attribute 67
                // equals 2 and attribute 15 is the string charwindow.
                if (attr != null && attr.getValueInt() == 2) {
                    attr = request.getAttribute(15);
                    if (attr != null) {
                        String name = attr.getValueString();
                        if ("charwindow".equals(name)) { // charmode via charwindow
                            charwindow = true;
                        }
                    }
                }
            }
            break;
        case 24:
            {
                DsAttribute attr = request.getAttribute(55);
                if (attr != null) {
                    // For type 24 the process is taken from attribute 55 instead of the message
                    // pid, so the char-mode check uses that process.
                    pid = attr.getValueInt();
                }
            }
            break;
        case 25:
        case 30:
        case 31:
            return; // we don't want these messages in the collector
        }
        Vector<DsMessage> collector = m_dsMessageCollector;
        DsProcess process = getProcess(pid);
        // Otherwise only messages of a process marked char mode by createProcess are kept; a clone
        // is stored so later changes to request do not reach the collector.
        if (collector != null && (charwindow || (process != null && process.isCharmode()))) {
            collector.addElement(request.clone());
        }
    }

    private DsMessage initServer(DsMessage request) throws ThreeGLException {
        
        DsProcess proc = new DsProcess(this, request.getPid(), "init process");
        // Registers the init process under the request's pid, replacing any entry already there.
        m_processTable.put(new Integer(request.getPid()), proc);

        DsMessage reply = new DsMessage();
        reply.setReply(request);
        
        // feature list reported to the server
        short features[] = new short[8];
        features[0] = 1024; // screen width
        features[1] = 768; // screen height
        features[2] = 0;
        features[3] = 0;
        features[4] = 32767;
        features[5] = 128;
        features[6] = 5;
        features[7] = 0;
        
        DsAttribute attr = new DsAttribute(42);
        attr.setValue(features);
        reply.addAttribute(attr);

        attr = new DsAttribute(61);
        attr.setValue(DS_BW);
        reply.addAttribute(attr);

        attr = new DsAttribute(62);
        attr.setValue(PORTINGSET);
        reply.addAttribute(attr);

        attr = new DsAttribute(210);
        attr.setValue("Baan.Application");
        reply.addAttribute(attr);

        attr = new DsAttribute(50);
        attr.setValue(DS_GRAPHICS + DS_HAS_MENUS + DS_HAS_BUTTONS + DS_RESIZABLE);
        reply.addAttribute(attr);
        
        attr = new DsAttribute(14);
        // Attribute 14 carries the local address given to the constructor.
        attr.setValue(m_clientLocation);
        reply.addAttribute(attr);
        
        return reply;
    }

    /*
     * Private methods
     */

    synchronized private void closeServer(DsMessage request) {
        // flag the thread to stop
        m_running = false;

        // close all processes
        Enumeration enumeration = m_processTable.elements();
        // Processes are disposed but left in the table.
        while (enumeration.hasMoreElements()) {
            DsProcess proc = (DsProcess) enumeration.nextElement();
            proc.dispose();
        }
        
        // Wakes one thread waiting on this monitor, such as the wait in stopServer or
        // waitForConnectorCreation; the run loop ends after this message because m_running is now
        // false.
        notify();
    }

    private void createProcess(DsMessage request) throws ThreeGLException {
        int pid = request.getPid();
        
        DsAttribute attr = request.getAttribute(14);
        if (attr == null) {
            // A create request without attribute 14 is rejected, so no process gets a null name.
            throw new ThreeGLException("Process " + pid + " has no name");
        }
        String procName = attr.getValueString();
        DsProcess proc = new DsProcess(this, pid, procName);
        
        // Processes with these three names are marked char mode, which makes handleCharMessage
        // collect their messages.
        if (procName.equals("ttaad4500") || 
            procName.equals("ttaad4100") || 
            procName.equals("ottstpmess")) {
            proc.setCharmode(true);
        }
        m_processTable.put(new Integer(pid), proc);
    }

    private void destroyProcess(DsMessage request) throws ThreeGLException {
        int pid = request.getPid();
        DsProcess proc = m_processTable.get(new Integer(pid));
        // An unknown pid throws, which run turns into an error entry and, if a reply is expected,
        // an error reply.
        if (proc == null) {
            throw new ThreeGLException("Invalid process identifier " + pid);
        }
        proc.dispose();
        m_processTable.remove(new Integer(pid));
    }

    private void sendMessage(DsMessage request) throws ThreeGLException {
        StringBuffer message = new StringBuffer();
        int pid = request.getPid();
        // Example: pid 12, attribute 36 = 2 and attribute 11 "disk full" give "Process 12 -
        // Warning : disk full"; pid 0 drops the prefix.
        if (pid != 0) {
            message.append("Process " + pid + " - ");
        }
        DsAttribute attr = request.getAttribute(36);
        // A missing attribute 36, or an unknown value in it, yields Error.
        int severity = DS_ERROR;
        if (attr != null) {
            severity = attr.getValueInt();
        }
        switch (severity) {
        case DS_MESSAGE:
            message.append("Message");
            break;
        case DS_WARNING:
            message.append("Warning");
            break;
        case DS_ERROR:
            message.append("Error");
            break;
        case DS_FATAL_ERROR:
            message.append("Fatal Error");
            break;
        default:
            message.append("Error");
            break;
        }
        message.append(" : ");
        attr = request.getAttribute(11);
        // Missing text is shown as ?.
        String text = "?";
        if (attr != null) {
            text = attr.getValueString();
        }
        message.append(text);
        m_errors.add(new String(message));
    }

    private DsMessage dispatchToProcess(DsMessage request) throws ThreeGLException {
        int pid = request.getPid();
        DsProcess proc = m_processTable.get(new Integer(pid));
        // Unknown pids throw here, as in destroyProcess.
        if (proc == null) {
            throw new ThreeGLException("Invalid process identifier " + pid);
        }
        return proc.handleIncomingMessage(request);
    }
}
