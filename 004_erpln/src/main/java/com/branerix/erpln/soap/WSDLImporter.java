/*
 * Gets a JCA connection from a connection factory held in the servlet context, then sends BDE
 * requests over it to the BusinessInterfaceImplementationRuntime component. The connection comes
 * either from a named connection point, resolved through the properties manager also held in the
 * context, or from a given connection spec. listWSDL runs a List call and returns sorted service
 * names; getWSDL runs a Show call and returns one service's WSDL text. Both need an initialize
 * call first, because checkInit rejects requests while the connection point or the connection is
 * unset. After close clears the connection point, requests fail until initialize runs again.
 */
package com.branerix.erpln.soap;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.BdeElementIterator;
import com.branerix.erpln.jca.bdeclient.BdeException;
import com.branerix.erpln.jca.bdeclient.BdeFilter;
import com.branerix.erpln.jca.bdeclient.BdeSelection;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WSDLImporter calls the List and Show methods of the BusinessInterfaceImplementationRuntime BOI
 * to list the available services and to retrieve their WSDL documents.
 * The requests are sent via JCA. 
 */
public class WSDLImporter 
{
  private static Logger LOG = ESAPI.getLogger (WSDLImporter.class);

  private ServletContext m_context;
  /**
   * A non-null value tells checkInit that initialize has run; it is cleared by close.
   */
  private String m_connectionPoint;
  private Connection m_jcaConnection = null;
  
  public WSDLImporter (ServletContext context)
  {
    LOG.debug (Logger.EVENT_UNSPECIFIED, "constructor");
    m_context = context;
    m_connectionPoint = null;
  }
  
  /**
   * Create BDE connection for connectionpoint
   * @param connectionPoint
   */
  public void initialize (String connectionPoint) throws Exception
  {
    if (LOG.isInfoEnabled())
      LOG.debug (Logger.EVENT_UNSPECIFIED, "initialize WSDL importer for connection point " + connectionPoint);
    
    try
    {
      // The factory must already be stored under this attribute name; if it is absent, the
      // ResourceException is caught below, logged and rethrown to the caller.
      ConnectionFactoryImpl factory = (ConnectionFactoryImpl)m_context.getAttribute ("com.branerix.erpln.soap.connectionFactory");
      if (factory == null)
        throw new ResourceException ("no connection factory");
        
      C4WSPropertiesManager man = (C4WSPropertiesManager)m_context.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");
      C4WSProperties properties = man.getProperties ();
      ConnectionSpecImpl connectionSpec = properties.getConnectionSpec (connectionPoint);
      
      m_jcaConnection = factory.getConnection (connectionSpec);
      if (m_jcaConnection == null)
        throw new ResourceException ("no connection");
        
      // Recorded only after a connection is obtained, so a failure above leaves the previous value
      // of this field in place.
      m_connectionPoint = connectionPoint;
      
      if (LOG.isInfoEnabled())
        LOG.debug (Logger.EVENT_SUCCESS, "connection created for " + m_connectionPoint);
    }
    catch (ResourceException e)
    {
      LOG.error (Logger.EVENT_FAILURE, "create connection failed", e);
      throw e;
    }
  }
  
  /**
   * Create BDE connection for connectionSpec
   * @param connectionSpec
   */
  public void initialize (ConnectionSpecImpl connectionSpec) throws Exception
  {
    // A spec without a connection point gets a placeholder so that checkInit still counts the
    // importer as initialized; a null point becomes "[Cloud]".
    m_connectionPoint = connectionSpec.getConnectionPoint();
    if (m_connectionPoint == null)
      m_connectionPoint = "[Cloud]";
      
    if (LOG.isInfoEnabled())
      LOG.debug (Logger.EVENT_UNSPECIFIED, "Initialize WSDL importer for connectionSpec " + m_connectionPoint);

    try
    {
      ConnectionFactoryImpl factory = (ConnectionFactoryImpl)m_context.getAttribute ("com.branerix.erpln.soap.connectionFactory");
      if (factory == null)
        throw new ResourceException ("no connection factory");

      m_jcaConnection = factory.getConnection (connectionSpec);
      if (m_jcaConnection == null)
        throw new ResourceException ("no connection");
        
      if (LOG.isInfoEnabled())
        LOG.debug (Logger.EVENT_SUCCESS, "connection created for " + m_connectionPoint);
    }
    catch (ResourceException e)
    {
      // Unlike the other overload, this one does not rethrow. The connection is cleared while the
      // connection point stays set, so the next listWSDL or getWSDL call fails in checkInit with
      // "not connected".
      m_jcaConnection = null;
      LOG.error (Logger.EVENT_FAILURE, "create connection failed", e);
    }
  }
  
  /**
   * Close BDE connection
   */
  public void close () throws Exception
  {
    if (LOG.isInfoEnabled())
      LOG.debug (Logger.EVENT_UNSPECIFIED, "close connection for " + m_connectionPoint);

    // Cleared before the close attempt, so later requests are refused by checkInit even if closing
    // throws.
    m_connectionPoint = null;
    
    try
    {
      m_jcaConnection.close ();
      LOG.debug (Logger.EVENT_SUCCESS, "connection closed");
    }
    catch (ResourceException e)
    {
      LOG.error (Logger.EVENT_FAILURE, "failed to close connection", e);
      throw e;
    }
  }
  
  /**
   * List available services.
   *
   * @return
   *          list of service names (business interface definitions), sorted ignoring case
   */
  public String[] listWSDL () throws Exception
  {
    LOG.debug (Logger.EVENT_UNSPECIFIED, "list WSDL");
    
    // before we start, check if initialization has been done
    checkInit ();

    try
    {
      JcaBdeManager jcaManager = new JcaBdeManager (m_jcaConnection);

      // create BDE selection 
      BdeSelection bdeSelection = null;
      bdeSelection = jcaManager.createBdeSelection();
      // Only the businessInterfaceDefinition attribute is requested, so each returned row carries
      // just the service name.
      bdeSelection.addSelection ("businessInterfaceDefinition");
      
      // create BDE filter
      BdeFilter bdeFilter = jcaManager.createBdeFilter();
      // The filter keeps only runtimes whose wsdlStructure is not null, so services without a WSDL
      // never appear in the list.
      BdeFilter.Expression comparisonNotEqual 
        = bdeFilter.createComparisonNotEqual( "BusinessInterfaceImplementationRuntime.wsdlStructure", null);
      bdeFilter.setExpression (comparisonNotEqual);

      // execute List method
      BdeElementIterator bdeIterator = jcaManager.executeList ("BusinessInterfaceImplementationRuntime", "List", bdeSelection, bdeFilter, -1);
      List<String> list = new ArrayList<String>();
      while ( bdeIterator.hasNext() )
      {
        Element e = bdeIterator.nextElement(); 
        try
        {
          // Each row is read as element, then its first child, then that child's first child,
          // whose value is the name. A row of any other shape throws inside this try and is
          // skipped, so the list can be shorter than the number of rows returned.
          Node nBusinessInterfaceImplementationRuntime = e.getFirstChild ();
  
          Node nbusinessInterfaceDefinition = nBusinessInterfaceImplementationRuntime.getFirstChild ();
          list.add (nbusinessInterfaceDefinition.getNodeValue()); 
        }
        catch (Exception x) 
        {}
      }
      
      // Sorted case-insensitively by StringComparator; for example "beta", "Alpha" becomes
      // "Alpha", "beta".
      String[] array = list.toArray(new String[0]);
      
      // sort list on service name.
      Arrays.sort (array, new StringComparator());
      
      if (LOG.isInfoEnabled())
        LOG.debug (Logger.EVENT_SUCCESS, "listWSDL returns " + array.length + " services");
        
      return array;
    }
    catch (BdeException e)
    {
      LOG.error (Logger.EVENT_FAILURE, "failed to list WSDL services", e);
      throw e;
    }
  }
  
  
  /**
   * Get WSDL document for service.
   * 
   * @param name
   *        name of service. Get from service list.
   * 
   * @return 
   *        WSDL document as string
   */
  public String getWSDL (String name) throws Exception
  {
    if (LOG.isInfoEnabled())
      LOG.debug (Logger.EVENT_UNSPECIFIED, "getWSDL for service " + name);
    
    // before we start, check if initialization has been done
    checkInit ();

    try
    {
      JcaBdeManager jcaManager = new JcaBdeManager (m_jcaConnection);
      DocumentBuilder db = XMLUtil.getSecureDocumentBuilderFactory().newDocumentBuilder();
      Document d = db.newDocument();
      // Builds a request of the form BusinessInterfaceImplementationRuntime >
      // businessInterfaceDefinition > name, which is the key the Show method looks up.
      Element request = d.createElement("BusinessInterfaceImplementationRuntime");
      Element definitionElement = (Element)request.appendChild(d.createElement("businessInterfaceDefinition")); 
      definitionElement.appendChild (d.createTextNode(name));

      Element eReply = jcaManager.executeMethod(request, "Show");
      NodeList nl = eReply.getElementsByTagName ("wsdlStructure");
      
      // Only the first wsdlStructure element in the reply is used.
      Node nWSDL = nl.item(0);
      String wsdl = null;
      if (nWSDL != null)
      {
        StringBuffer sb = new StringBuffer();
        for (Node child = nWSDL.getFirstChild(); child != null; child = child.getNextSibling())
        {
          // Only direct text-node children are joined, so CDATA sections or nested elements under
          // wsdlStructure add nothing to the result.
          if (child.getNodeType() == Node.TEXT_NODE)
            sb.append (child.getNodeValue());
        }
        
        wsdl = sb.toString();
      }
        
      // A missing wsdlStructure element and an empty one both end here, with an exception that
      // names the service.
      if (wsdl == null || wsdl.length() == 0)
      {
        LOG.error (Logger.EVENT_FAILURE, "response does not contain WSDL data");
        throw new Exception ("There is no WSDL document available for " + name);
      }

      LOG.debug (Logger.EVENT_SUCCESS, "return WSDL string");
      return wsdl;
    }
    catch (BdeException e)
    {
      LOG.error (Logger.EVENT_FAILURE, "failed to get WSDL for service " + name, e);
      throw e;
    }
  }
  
  
  /**
   * check if WSDLImporter is initialized, and connection has been created
   * Throw exception if not ready.
   */
  private void checkInit () throws Exception
  {
    // The connection point is checked first, so a never-initialized importer reports "not
    // initialized" rather than "not connected".
    if (m_connectionPoint == null)
    {
      LOG.error (Logger.EVENT_FAILURE, "WSDLImporter not initialized");
      throw new Exception ("WSDLImporter not initialized");
    }
  
    if (m_jcaConnection == null)
    {
      LOG.error (Logger.EVENT_FAILURE, "WSDLImporter not connected");
      throw new Exception ("WSDLImporter not connected");
    }
  }
  
  
  /**
   * StringComparator is used to sort the service list.
   */
  private class StringComparator implements Comparator<String> 
  {
    @Override
    public int compare (String arg0, String arg1) 
    {
      // Case-insensitive order, so "abc" and "ABC" compare as equal and keep their relative order
      // from the list.
      return arg0.compareToIgnoreCase (arg1);
    }
  }
}
