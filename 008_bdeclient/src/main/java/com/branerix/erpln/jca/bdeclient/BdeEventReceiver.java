package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.BDEConsumer;
import com.branerix.erpln.jca.ConnectionImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Receives the BDE messages the backend publishes on an inbound connection: it registers itself
 * as the connection's listener and queues each message until it is taken.
 */
public class BdeEventReceiver implements BDEConsumer {
  private final static Logger LOG = ESAPI.getLogger(BdeEventReceiver.class);

  private final BlockingQueue<byte[]> mMessages = new LinkedBlockingQueue<byte[]>();

  public BdeEventReceiver(ConnectionImpl iConnection) throws ResourceException {
    iConnection.activateListener(this);
  }

  @Override
  public int onBDEMessage(byte[] iBdeMessage) {
    LOG.debug(Logger.EVENT_UNSPECIFIED, "BDE message received");
    mMessages.add(iBdeMessage);
    return 0;
  }

  /**
   * @return the next message received, or null when none came within the timeout
   */
  public byte[] getMessage(long iTimeoutMillis) throws InterruptedException {
    return mMessages.poll(iTimeoutMillis, TimeUnit.MILLISECONDS);
  }
}
