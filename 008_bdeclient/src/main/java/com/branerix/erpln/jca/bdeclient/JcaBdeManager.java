/*
 * Sends XML requests to a remote BDE service over a JCA CCI Connection and parses the XML replies;
 * it also creates DLL calls and opens server file streams. The list methods hand off to
 * BdeElementIterator, passing this manager and the current fetch size. The show and method calls
 * build a BdeRequest and go through executeBdeCall, which adds the stored processing scope,
 * local-time flag and control attributes before doBdeCall serializes, executes and parses. The
 * DocumentBuilder, InteractionSpecBde and BDERequestRecord are created once and reused, so every
 * call on an instance overwrites the same objects.
 */
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.jca.BDEException;
import com.branerix.erpln.jca.BDERequestRecord;
import com.branerix.erpln.jca.BDEResponseRecord;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.InteractionSpecBde;
import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class JcaBdeManager {
  private final static Logger LOG = ESAPI.getLogger(JcaBdeManager.class);

  private Connection mConnection;
  private DocumentBuilder mDocBuilder;

  private InteractionSpecBde mInteractionSpec;
  private BDERequestRecord mBdeRequest;
  /**
   * Set to 250 in init and passed by value to each iterator when it is created, so a later change
   * affects only iterators created after it.
   */
  private int mIteratorFetchSize;

  /**
   * Zero means no scope is sent; only a nonzero value is put on a request, and setProcessingScope
   * keeps it within 0 to 3.
   */
  private int mProcessingScope = 0;
  /**
   * Information area of the latest reply, replaced by every executeBdeCall and read by
   * hasInformation and getInformation.
   */
  private Element mInformation;

  private Element mAdditionalControlAreaElement = null;
  private SpecificControlAttributes mSpecificControlAttributes = null;

  private final boolean mNamespaceAware;
  private boolean mLocalTime = false;

  public JcaBdeManager() throws BdeException {
    this(null, false);
  }

  public JcaBdeManager(Connection iConnection) throws BdeException {
    this(iConnection, false);
  }

  /**
   * The connection may be null; doBdeCall then returns null without contacting the server until
   * attachConnection supplies one.
   */
  public JcaBdeManager(Connection iConnection, boolean bNamespaceAware)
          throws BdeException {
    mNamespaceAware = bNamespaceAware;
    init();
    mConnection = iConnection;
  }

  /**
   * A parser configuration failure is logged and rethrown as a BdeException with its flag false,
   * so no half-built manager is returned.
   */
  private void init() throws BdeException {
    LOG.info(Logger.EVENT_UNSPECIFIED, "init()");
    try {
      mDocBuilder = XmlUtil.newDocumentBuilder(mNamespaceAware);
      mInteractionSpec = new InteractionSpecBde();
      mBdeRequest = new BDERequestRecord();
      mIteratorFetchSize = 250;
    } catch (ParserConfigurationException e) {
      LOG.error(Logger.EVENT_FAILURE, "ParserConfigurationException, " + e.getMessage(), e);
      throw new BdeException("ParserConfigurationException", e, false);
    }
  }

  // connection handling
  public void attachConnection(Connection iConnection) {
    mConnection = iConnection;
  }

  /**
   * Gives the connection back to the caller without closing it; later calls get null results until
   * another connection is attached.
   */
  public Connection detachConnection() {
    Connection retVal = mConnection;
    mConnection = null;
    return retVal;
  }

  /**
   * Only a ConnectionImpl can report where it came from, so any other Connection type, or null,
   * yields false.
   */
  public boolean isTakenFromPool() {
    if (mConnection instanceof ConnectionImpl) {
      return ((ConnectionImpl) mConnection).isTakenFromPool();
    } else {
      return false;
    }
  }

  public void closeConnection() throws BdeException {
    try {
      if (mConnection != null) {
        mConnection.close();
      }
    } catch (ResourceException e) {
      LOG.error(Logger.EVENT_FAILURE, "Closing connection failed, " + e.getMessage(), e);
      throw new BdeException("Closing connection failed", e, false);
    }
  }

  /**
   * Requires the connection to be a ConnectionImpl because of the cast; a null connection or one
   * that is not running gives BdeException.
   */
  public void ping() throws BdeException {
    if (mConnection != null && ((ConnectionImpl) mConnection).isRunning()) {
      return;
    }
    LOG.error(Logger.EVENT_FAILURE, "No connection");
    throw new BdeException("No connection");
  }

  // BDE handling
  public BdeFilter createBdeFilter() {
    return new BdeFilter();
  }

  public BdeSelection createBdeSelection() {
    return new BdeSelection();
  }

  public BdeElementIterator executeList(String bdeName,
          String bdeMethod,
          BdeSelection iSelection,
          BdeFilter iFilter)
          throws BdeException,
          JcaBdeResultException {
    return executeList(bdeName, bdeMethod, iSelection, iFilter, -1);
  }

  public BdeElementIterator executeList(String bdeName,
          String bdeMethod,
          Element selection,
          Element filter)
          throws BdeException,
          JcaBdeResultException {
    return executeList(bdeName, bdeMethod, selection, filter, -1);
  }

  /**
   * A null selection or filter wrapper stays a null element and is passed on as null.
   */
  public BdeElementIterator executeList(String bdeName,
          String bdeMethod,
          BdeSelection iSelection,
          BdeFilter iFilter,
          int maxNrObjects)
          throws BdeException,
          JcaBdeResultException {
    Element selection = null;
    Element filter = null;

    if (iSelection != null) {
      selection = iSelection.getRoot();
    }
    if (iFilter != null) {
      filter = iFilter.getRoot();
    }

    return executeList(bdeName, bdeMethod, selection, filter, maxNrObjects);
  }

  /**
   * The shorter overloads pass -1 as maxNrObjects; the fetch size is read at this moment.
   */
  public BdeElementIterator executeList(String bdeName,
          String bdeMethod,
          Element selection,
          Element filter,
          int maxNrObjects)
          throws BdeException,
          JcaBdeResultException {
    return new BdeElementIterator(this,
            maxNrObjects,
            mIteratorFetchSize,
            bdeName,
            bdeMethod,
            selection,
            filter);
  }

  public BdeElementIterator executeSpecialList(String bdeName,
          String bdeMethod,
          BdeSelection selection,
          Element bdeElement)
          throws BdeException,
          JcaBdeResultException {

    return new BdeElementIterator(this,
            mIteratorFetchSize,
            selection,
            bdeElement,
            bdeName,
            bdeMethod);
  }

  /**
   * Same as executeShow with no selection and no filter, so the BDE name is the node name of
   * bdeElement.
   */
  public Element executeMethod(Element bdeElement, String methodName)
          throws BdeException,
          JcaBdeResultException {
    return executeShow(bdeElement, methodName, (Element) null, (Element) null);
  }

  public Element executeShow(Element bdeElement,
          String methodName,
          BdeSelection iSelection,
          BdeFilter iFilter)
          throws BdeException,
          JcaBdeResultException {
    Element selection = null;
    Element filter = null;

    if (iSelection != null) {
      selection = iSelection.getRoot();
    }
    if (iFilter != null) {
      filter = iFilter.getRoot();
    }
    return executeShow(bdeElement, methodName, selection, filter);
  }

  /**
   * The BDE name comes from the root node name of bdeElement, e.g. an element named Order calls
   * the BDE Order, and only the BDE part of the reply is returned.
   */
  public Element executeShow(Element bdeElement,
          String methodName,
          Element selection,
          Element filter)
          throws BdeException {
    BdeRequest requestWrapper = new BdeRequest(methodName);
    requestWrapper.setBdeElement(bdeElement);
    String bdeName = bdeElement.getNodeName();
    requestWrapper.setSelection(selection);
    requestWrapper.setFilter(filter);

    BdeReply replyWrapper = executeBdeCall(bdeName, methodName, requestWrapper);
    return replyWrapper.getBde();
  }

  /**
   * Sends no BDE element and returns the whole response element rather than only the BDE part.
   */
  public Element executeMethod(String bdeName,
          String methodName,
          Element selection,
          Element filter,
          Element extraControlAttributes)
          throws BdeException {

    BdeRequest requestWrapper = new BdeRequest(methodName);
    requestWrapper.setSelection(selection);
    requestWrapper.setFilter(filter);
    // This value is replaced in executeBdeCall whenever an additional control area element has
    // been set on the manager.
    requestWrapper.setApplicationControlData(extraControlAttributes);

    BdeReply replyWrapper = executeBdeCall(bdeName, methodName, requestWrapper);

    return replyWrapper.getResponse();
  } // executeMethod


  /**
   * The order matters: information is cleared, the stored settings are copied onto the wrapper,
   * the request element is built from them, and only then is it sent. Specific control attributes
   * are read back from the reply after the new information area is stored.
   */
  BdeReply executeBdeCall(String bdeName,
          String bdeMethod,
          BdeRequest requestWrapper)
          throws BdeException {
    // Cleared first so that a call which throws leaves no information from an earlier call behind.
    mInformation = null;// Make sure it is reset

    if (mProcessingScope != 0) {
      requestWrapper.setProcessingScope(mProcessingScope);
    }
    requestWrapper.setLocalTime(mLocalTime);

    if (mSpecificControlAttributes != null) {// Use if available
      mSpecificControlAttributes.setAttributesForMethodInRequest(bdeMethod, requestWrapper);
    }
    // Overrides any application control data the caller already put on the wrapper, including
    // extraControlAttributes from executeMethod.
    if (mAdditionalControlAreaElement != null) {// Use if available 
      requestWrapper.setApplicationControlData(mAdditionalControlAreaElement);
    }
    Element request = requestWrapper.createRequestElement(); // And use them in the request !!

    Element result = doBdeCall(bdeName, bdeMethod, request);
    BdeReply replyWrapper = new BdeReply(result);
    mInformation = replyWrapper.getInformationArea();

    if (mSpecificControlAttributes != null) {// if needed 
      mSpecificControlAttributes.retrieveAttributesFromReply(bdeMethod, replyWrapper);
    }
    return replyWrapper;
  } // executeBdeCall

  public void clearInformation() {
    mInformation = null;
  }

  /**
   * An information element with no child nodes counts as no information.
   */
  public boolean hasInformation() {
    if (mInformation != null) {
      return mInformation.hasChildNodes();
    }
    return false;
  }

  /**
   * Throws instead of returning an empty iterator, so callers should check hasInformation first.
   */
  public BdeMessageIterator getInformation() throws BdeException {
    if (hasInformation()) {
      return new BdeMessageIterator(mInformation);
    }

    LOG.error(Logger.EVENT_FAILURE, "getInformation: No information available");
    throw new BdeException("No information available");

  }

  /**
   * Takes a finished request element and applies none of the manager's scope, time or control
   * settings. Returns null when no connection is attached. The interaction is closed in finally
   * and a close failure is only logged, so it neither masks the result nor replaces the original
   * exception. A BDEException from the server becomes a JcaBdeResultException built from its
   * result bytes; ResourceException becomes BdeException with flag true; parse and IO errors
   * become BdeException with flag false.
   */
  public Element doBdeCall(String bdeName, String bdeMethod, Element request)
          throws BdeException {
    Element result;
    if (mConnection != null) {

      try (DomSerializer serializer = new DomSerializer(request);) {
        Interaction inter = mConnection.createInteraction();
        try {
          // The shared request record and interaction spec are overwritten here on every call.
          mBdeRequest.setData(serializer.getBytes());

          mInteractionSpec.setBdeName(bdeName);
          mInteractionSpec.setBdeMethod(bdeMethod);

          BDEResponseRecord bdeResponse = (BDEResponseRecord) inter.execute(mInteractionSpec,
                  mBdeRequest);
          // The raw response bytes are parsed with the shared builder, and the document root
          // becomes the result.
          ByteArrayInputStream response = new ByteArrayInputStream(bdeResponse.getResponse());
          Document doc = mDocBuilder.parse(response);
          result = doc.getDocumentElement();
        } finally {
          try {
            inter.close();
          } catch (ResourceException e) {
            LOG.warning(Logger.EVENT_FAILURE, "Closing interaction failed, " + e.getMessage(), e);
          }
        }
      } catch (BDEException e) {
        LOG.info(Logger.EVENT_FAILURE, e.getMessage(), e);
        throw getJcaBdeResultException(e);
      } catch (ResourceException e) {
        LOG.error(Logger.EVENT_FAILURE, "ResourceException during doBdeCall, " + e.getMessage(), e);
        throw new BdeException("ResourceException during doBdeCall", e, true);
      } catch (SAXException | IOException e) {
        LOG.error(Logger.EVENT_FAILURE, "Exception during doBdeCall, " + e.getMessage(), e);
        throw new BdeException("Exception during doBdeCall", e, false);
      }
    } else {
      result = null;
    }

    return result;
  }

  public int getIteratorFetchSize() {
    return (mIteratorFetchSize);
  }

  public void setIteratorFetchSize(int iteratorSize) {
    mIteratorFetchSize = iteratorSize;
  }

  /**
   * Accepts 0 to 3 inclusive; for example 2 is stored, while -1 or 4 is logged and rejected with
   * BdeException.
   */
  public void setProcessingScope(int iProcessingScope) throws BdeException {
    if (0 <= iProcessingScope && iProcessingScope <= 3) {
      mProcessingScope = iProcessingScope;
    } else {
      String sError = "not a valid processing scope ( 0<" + iProcessingScope + "<3 )";
      LOG.error(Logger.EVENT_FAILURE, sError);
      throw new BdeException(sError);
    }
  }

  public void setLocalTime(boolean iSet) {
    mLocalTime = iSet;
  }

  /**
   * Once set, this element becomes the application control data of every later request until it is
   * set to null.
   */
  public void setadditionalControlAreaElement(Element iAdditionalControlAreaElement) {
    mAdditionalControlAreaElement = iAdditionalControlAreaElement;
  }

  /**
   * Replaces any earlier attributes and their values. The setters and getters below call the
   * object created here, so this must be called before them or they hit a null field.
   */
  public void setSpecificControlAttributeMetaData(String sControlAttributeMetaData) {
    mSpecificControlAttributes = new SpecificControlAttributes(sControlAttributeMetaData);
  }

  public void setSpecificControlAttribute(int iMetaDataIndex, String sValue)
          throws BdeException {
    mSpecificControlAttributes.setControlAttribute(iMetaDataIndex, sValue);
  }

  public String getSpecificControlAttribute(int iMetaDataIndex) throws BdeException {
    return mSpecificControlAttributes.getControlAttribute(iMetaDataIndex);
  }

  public void unSetSpecificControlAttribute(int iMetaDataIndex) {
    mSpecificControlAttributes.unSetSpecificControlAttribute(iMetaDataIndex);
  }

  public boolean hasSpecificControlAttribute(int iMetaDataIndex) {
    return mSpecificControlAttributes.hasControlAttribute(iMetaDataIndex);
  }

  /**
   * Returns the exception rather than throwing it, so doBdeCall can throw it. If the result bytes
   * cannot be parsed, a plain BdeException is thrown instead.
   */
  private JcaBdeResultException getJcaBdeResultException(BDEException iException)
          throws BdeException {
    ByteArrayInputStream response = new ByteArrayInputStream(iException.getResult());
    try {
      Document doc = mDocBuilder.parse(response);
      return new JcaBdeResultException(doc.getDocumentElement());
    } catch (SAXException | IOException e) {
      LOG.error(Logger.EVENT_FAILURE, "Exception creating JcaBdeResultException, " + e.getMessage(), e);
      throw new BdeException("Exception creating JcaBdeResultException", e, false);
    }
  }

  // DllCall handling
  public com.branerix.erpln.jca.dllclient.Parameter createParameter(String iName, String iScope) {
    return new com.branerix.erpln.jca.dllclient.Parameter(iName, iScope);
  }

  /**
   * The DLL call is given the current connection and the shared document builder at creation.
   */
  public com.branerix.erpln.jca.dllclient.BaanDLLCall createDLLCall() {
    return new com.branerix.erpln.jca.dllclient.BaanDLLCall(mConnection, mDocBuilder);
  }

  public com.branerix.erpln.jca.dllclient.BaanDLLCall createDLLCall(String iDllName,
          String iFunction, String iReturnType,
          com.branerix.erpln.jca.dllclient.Parameter[] iParameters) {
    com.branerix.erpln.jca.dllclient.BaanDLLCall call = new com.branerix.erpln.jca.dllclient.BaanDLLCall(mConnection, mDocBuilder);
    call.setDLL(iDllName);
    call.setFunction(iFunction);
    call.setReturnType(iReturnType);
    call.setParameters(iParameters);
    return call;
  }

  // file handling
  public InputStream openForRead(String iServerFile, boolean iTextMode)
          throws IOException, BdeException {
    return openForRead(iServerFile, iTextMode, false);
  }

  /**
   * Requires a ConnectionImpl; a ResourceException is wrapped in BdeException, while an
   * IOException reaches the caller unchanged. The two-argument form passes false for iPolling.
   */
  public InputStream openForRead(String iServerFile, boolean iTextMode, boolean iPolling)
          throws IOException, BdeException {
    ConnectionImpl conn = (ConnectionImpl) mConnection;
    try {
      return conn.openForRead(iServerFile, iTextMode, iPolling);
    } catch (ResourceException e) {
      LOG.error(Logger.EVENT_FAILURE, "openForRead failed: " + e.getMessage(), e);
      throw new BdeException("openForRead failed", e, false);
    }
  }

  /**
   * Same requirements and error handling as openForRead.
   */
  public OutputStream openForWrite(String iServerFile, boolean iTextMode)
          throws IOException, BdeException {
    ConnectionImpl conn = (ConnectionImpl) mConnection;
    try {
      return conn.openForWrite(iServerFile, iTextMode);
    } catch (ResourceException e) {
      LOG.error(Logger.EVENT_FAILURE, "openForWrite failed: " + e.getMessage(), e);
      throw new BdeException("openForWrite failed", e, false);
    }
  }
}
