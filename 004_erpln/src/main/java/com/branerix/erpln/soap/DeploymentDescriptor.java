package com.branerix.erpln.soap;

import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.soap.servlet.WSServletContextListener;
import com.sun.xml.ws.wsdl.parser.WSDLConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Implementation for handling updates of the deployment descriptor
 * used for finding the endpoint names, matching the service names
 * and finding the connection point names.
 */

public class DeploymentDescriptor {

   /** Logger object */
   private static Logger LOG = ESAPI.getLogger(DeploymentDescriptor.class);

   /** Descriptor file for JAX-WS RI runtime */
   private static final String JAXWS_RI_RUNTIME = "sun-jaxws.xml";
   /** Descriptor file for cloud runtime */
   private static final String CLOUD_DESCRIPTOR_FILE = "cloud-jaxws.xml";

   /** Servlet context */
   private ServletContext m_context = null;
   /** Folder in the config location to store a backup copy of all WSDL files */
   private String m_wsdlBackupFolder = null;
   /** Full name of the endpoints file */
   private String m_filename;
   /** True if the config file is in the WEB-INF directory, false otherwise */
   private boolean m_configInWebInf;

   /**
    * Default constructor with servlet context parameter
    *
    * @param context servlet context
    */
   public DeploymentDescriptor(ServletContext context) {
      LOG.debug(Logger.EVENT_UNSPECIFIED, "constructor");

      m_context = context;

      // Is this a cloud build?
      C4WSPropertiesManager c4wsPropertiesManager = (C4WSPropertiesManager) context.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");
      // Without a properties manager in the context, the deployment counts as non-cloud and falls
      // back to WEB-INF below.
      boolean cloudEnabled = (c4wsPropertiesManager != null && c4wsPropertiesManager.getProperties().isCloudEnabled());

      // Setup object variables

      String defaultLocation = context.getRealPath("/WEB-INF");
      // A trailing separator is added so file names can simply be appended. For example,
      // ".../WEB-INF" plus "sun-jaxws.xml" gives ".../WEB-INF/sun-jaxws.xml".
      if (!defaultLocation.endsWith(File.separator)) {
         defaultLocation += File.separator;
      }
      String configLocation = (c4wsPropertiesManager != null ? c4wsPropertiesManager.getProperties().getConfigFolder() : null);
      if (configLocation == null) {
         // Config folder not set - use /WEB-INF
         configLocation = defaultLocation;
         m_configInWebInf = true;
      } else {
         if (!configLocation.endsWith(File.separator)) {
            configLocation += File.separator;
         }
         m_configInWebInf = false;
      }

      String fileNameWithoutPath = (cloudEnabled ? CLOUD_DESCRIPTOR_FILE : JAXWS_RI_RUNTIME);
      m_filename = configLocation + fileNameWithoutPath;

      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_UNSPECIFIED, "Deployment descriptor file: " + m_filename);
      }

      // The backup folder exists only when the config folder is outside WEB-INF. checkWSDL and the
      // add and remove methods treat a null m_wsdlBackupFolder as "no backup".
      if (!m_configInWebInf) {
         // Create a folder to store the backup copies of the WSDL files
         m_wsdlBackupFolder = configLocation + "wsdl";
         File backupFolder = new File(m_wsdlBackupFolder);
         if (!backupFolder.exists()) {
            backupFolder.mkdirs();
         }
      
         // If the descriptor file is missing in configLocation, copy it from WEB-INF
         File file = new File(m_filename);
         // The descriptor is seeded once from WEB-INF. After that, all reads and writes use the
         // copy in the config folder, and an existing copy is never overwritten.
         if (!file.exists()) {
            if (LOG.isDebugEnabled()) {
               LOG.debug(Logger.EVENT_UNSPECIFIED, "File " + fileNameWithoutPath + " is missing, copy from WEB-INF");
            }
            File sourceFile = new File(defaultLocation + fileNameWithoutPath);
            copyFile(sourceFile, file);
         }
      }
   }

   /** Return the name of the endpoints file
    *
    * @return the name of the endpoints file
    */
   public String getFilename() {
      return m_filename;
   }

   /**
    * List all endpoints.
    * @return array of endpoints
    * @throws Exception any exception
    */
   public Endpoint[] listEndpoints() throws Exception {
      // The string literal is interned, so every instance locks the same object. All reads and
      // rewrites of the descriptor file in this JVM are therefore serialized.
      synchronized (JAXWS_RI_RUNTIME) {

         LOG.debug(Logger.EVENT_UNSPECIFIED, "listEndpoints called");
         List<Endpoint> result = new ArrayList<Endpoint>();

         Document doc = readFile();
         Element root = doc.getDocumentElement();
         // Only a root element named "endpoints" is accepted. Only its direct "endpoint" children
         // count; text, comments and other elements are skipped.
         if (!root.getTagName().equals("endpoints")) {
            throw new Exception("Deployment descriptor does not contain endpoints");
         }

         Node child = root.getFirstChild();
         while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
               String nodeName = child.getNodeName();
               if (nodeName.equals("endpoint")) {
                  Element element = (Element) child;
                  Endpoint endpoint = new Endpoint(element);
                  result.add(endpoint);
               }
            }
            child = child.getNextSibling();
         }

         Endpoint[] array = result.toArray(new Endpoint[0]);
         // Sorting ignores case. Lookups by name in findEndpoint, however, are case-sensitive.
         Arrays.sort(array, new EndpointComparator());
         if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_SUCCESS, "listEndpoints returns " + array.length + " endpoints");
         }
         return array;
      }
   }

   /**
    * Get an endpoint. This function has an interface similar to listEndpoints,
    * easier interface when searching for a specific endpoint. The class does
    * not keep a copy of the file.
    *
    * @param name name of endpoint
    * @return Endpoint object or null if not found
    * @throws Exception any exception
    */
   public Endpoint getEndpoint(String name) throws Exception {
      synchronized (JAXWS_RI_RUNTIME) {

         if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "getEndpoint called for name " + name);
         }
   
         Document doc = readFile();
         Element element = findEndpoint(doc, name);
         if (element != null) {
            LOG.debug(Logger.EVENT_SUCCESS, "returned endpoint");
            return new Endpoint(element);
         }
         LOG.debug(Logger.EVENT_SUCCESS, "endpoint not found, returns null");
         return null;
      }
   }

   /**
    * Add an endpoint. If an endpoint with the same name is already present,
    * it is updated.
    *
    * @param endpoint Endpoint
    * @throws Exception any exception
    */
   public void add(Endpoint endpoint) throws Exception {
      synchronized (JAXWS_RI_RUNTIME) {

         String name = endpoint.getName();
         if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "add endpoint " + name);
         }
   
         Document doc = readFile();
         Element element = findEndpoint(doc, name);
         // An existing element is updated in place, so attributes not set below keep their old
         // values.
         if (element != null) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "endpoint already present, update it");
         } else {
            element = doc.createElementNS("http://java.sun.com/xml/ns/jax-ws/ri/runtime", "endpoint");
            Element root = doc.getDocumentElement();
            root.appendChild(element);
         }
   
         element.setAttribute("name", endpoint.getName());
         element.setAttribute("implementation", endpoint.getImplementation());
         element.setAttribute("wsdl", endpoint.getWsdlFileName());
         element.setAttribute("url-pattern", endpoint.getPattern());
         String tmp = endpoint.getServiceName();
         // A null service or port name leaves any previous attribute untouched; it does not remove
         // it.
         if (tmp != null) {
            element.setAttribute("service", tmp);
         }
         tmp = endpoint.getPortName();
         if (tmp != null) {
            element.setAttribute("port", tmp);
         }
   
         writeFile(doc);
      }
   }

   /**
    * Add an endpoint using a WSDL file. If an endpoint with the same connection point
    * is already present, it is updated. To prevent name collisions, if an endpoint
    * with the same name (and another connection point) is defined, the name is
    * extended until it is unique.
    *
    * @param name the name of the service
    * @param wsdl the DOM document contains the WSDL file
    * @param connectionpoint the connection point
    * @return the final (unique) endpoint name
    * @throws Exception any exception
    */
   public String add(String name, Document wsdl, String connectionpoint) throws Exception {
      // Determine unique name
      String uname = makeUniqueName(name, connectionpoint);

      // 1. Add endpoint in the deployment descriptor

      Endpoint endpoint = new Endpoint();
      endpoint.setName(uname);
      endpoint.setImplementation("com.branerix.erpln.soap.ProviderImpl");
      endpoint.setWsdlFileName("WEB-INF/wsdl/" + name + ".wsdl");
      // The WSDL path and URL pattern use the requested name, not the unique one. Endpoints for
      // the same service on different connection points therefore share one WSDL file but get
      // distinct patterns. For example, name "Order" with connection point "db 1" gives
      // "/services/Order/db+1".
      endpoint.setPattern("/services/" + encode(name) + "/" + encode(connectionpoint));
      // Both lookups throw on an invalid WSDL before add() runs, so a bad document leaves the
      // descriptor unchanged.
      endpoint.setServiceName(getServiceName(wsdl));
      endpoint.setPortName(getPortName(wsdl));

      // The descriptor entry is written before the WSDL file. Rolling back below
      // depends on this order.
      Endpoint previous = getEndpoint(uname);
      add(endpoint);

      // 2. Write wsdl file

      try {
         File wsdlFolder = new File(m_context.getRealPath("/WEB-INF/wsdl"));
         if (!wsdlFolder.exists()) {
            wsdlFolder.mkdir();
         }
         writeFile(wsdl, m_context.getRealPath("/" + endpoint.getWsdlFileName()));
      } catch (Exception ex) {
         // Restore the previous endpoint, or remove the new one from the descriptor file
         if (previous != null) {
            add(previous);
         } else {
            remove(endpoint);
         }
         throw ex;
      }
      if (m_wsdlBackupFolder != null) {
         // A failure here propagates, but the descriptor entry and the WEB-INF copy are kept.
         writeFile(wsdl, m_wsdlBackupFolder + File.separator + name + ".wsdl");
      }

      // 3. Done

      return uname;
   }

   /**
    * Removes an endpoint.
    *
    * @param endpoint Endpoint
    * @throws Exception any exception
    */
   public void remove(Endpoint endpoint) throws Exception {
      synchronized (JAXWS_RI_RUNTIME) {

         String name = endpoint.getName();
         if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "remove endpoint " + name);
         }
   
         Document doc = readFile();
         Element element = findEndpoint(doc, name);
         if (element != null) {
            // Also delete the following text node (whitespace)
            Node sibling = element.getNextSibling();
            if (sibling != null && sibling.getNodeType() == Node.TEXT_NODE) {
               // writeFile indents its output, so the whitespace after the element is removed with
               // it. This keeps blank lines from piling up after repeated removals.
               sibling.getParentNode().removeChild(sibling);
            }
            element.getParentNode().removeChild(element);
            writeFile(doc);
         } else {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "endpoint not found, file not changed");
         }
      }
   }

   /**
    * Removes an endpoint by name.
    *
    * @param name Endpoint name
    * @throws Exception any exception
    */
   public void remove(String name) throws Exception {
       Endpoint endpoint = getEndpoint(name);
       if (endpoint != null) {
          // The endpoint is removed first so that canRemoveWsdl no longer counts it. Only other
          // endpoints sharing the WSDL file keep it alive.
          remove(endpoint);
          // Delete the WSDL file, but only if there is no other endpoint
          // that uses the same wsdl file
          if (canRemoveWsdl(endpoint.getWsdlFileName())) {
             removeFile(m_context.getRealPath("/" + endpoint.getWsdlFileName()));
             if (m_wsdlBackupFolder != null) {
                removeFile(m_wsdlBackupFolder + File.separator + new File(endpoint.getWsdlFileName()).getName());
             }
          }
          // The per-endpoint setting is saved only if it existed, to avoid rewriting the settings
          // file needlessly.
          if (AdditionalSettings.removeIgnoreMetadata(name)) {
             AdditionalSettings.save();
          }
       } else {
          LOG.debug(Logger.EVENT_UNSPECIFIED, "endpoint not found, file not changed");
       }
   }

   /** Reload.
    * @throws Exception any exception
    */
   public void reload() throws Exception {
      LOG.debug(Logger.EVENT_UNSPECIFIED, "reload the servlet");
      WSServletContextListener listener = (WSServletContextListener) m_context.getAttribute("com.branerix.erpln.soap.servlet.contextListener");
      // The context listener must have stored itself under this attribute; it is not checked for
      // null here.
      listener.reload(m_context);
   }

   /**
    * If a config folder is used, copy the WSDL files that are missing
    * in WEB-INF/wsdl from the backup folder.
    */
   public void checkWSDL() {
      if (m_wsdlBackupFolder == null) {
         // m_wsdlBackupFolder is null if /WEB-INF was used for configuration
         return;
      }
      File backupFolder = new File(m_wsdlBackupFolder);
      if (!backupFolder.exists() || !backupFolder.isDirectory()) {
         // m_wsdlBackupFolder doesn't exist
         return;
      }

      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_UNSPECIFIED, "checkWSDL backup folder is " + m_wsdlBackupFolder);
      }

      String destinationPath = m_context.getRealPath("/WEB-INF/wsdl/");
      if (!destinationPath.endsWith(File.separator)) {
         destinationPath += File.separator;
      }

      // listFiles returns null if the folder cannot be read; that case is skipped below.
      File[] wsdlFiles = backupFolder.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            return name.endsWith(".wsdl");
         }
      });

      if (wsdlFiles != null) {
         for (File sourceFile : wsdlFiles) {
            String name = sourceFile.getName();
            File destinationFile = new File(destinationPath + name);
            // Only missing files are restored. A WSDL already in WEB-INF/wsdl is never overwritten
            // by its backup.
            if (!destinationFile.exists()) {
               if (LOG.isDebugEnabled()) {
                  LOG.debug(Logger.EVENT_UNSPECIFIED, "File " + name + " is missing, copy from backup");
               }
               copyFile(sourceFile, destinationFile);
            }
         }
      }
   }

   /**
    * Is the connection point in use?
    *
    * @param connectionPoint the connection point
    * @return true name used, false name not used
    */
   public boolean isConnectionPointInUse(String connectionPoint) {
      try {
         Endpoint[] endpoints = listEndpoints();
         for (int i = 0; i < endpoints.length; ++i) {
            Endpoint endpoint = endpoints[i];
            // The connection point comes from the Endpoint, not from this argument's format.
            // Comparison is exact and case-sensitive.
            if (endpoint.getConnectionPoint().equals(connectionPoint)) {
               return true;
            }
         }
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   ////////////////////////////////////////////////////////////
   //
   // Private functions
   //
   ////////////////////////////////////////////////////////////

   /**
    * Create a unique endpoint name. The database connection point
    * (together with the service name) should be unique in Web Servers. If
    * we want to create a new endpoint because a new connection point is used
    * we must make sure that the name is unique.
    *
    * @param name service name
    * @param connectionPoint database id
    * @return requested name, or if already used for a different database id,
    *         with _2 or _3 appended until an unused name is found.
    */
   private String makeUniqueName(String name, String connectionPoint) {
      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_UNSPECIFIED, "makeUniqueName called for name=" + name + " and connectionPoint=" + connectionPoint);
      }
      try {
         Endpoint endpoint = getEndpoint(name);
         if (endpoint != null) {
            // Service was found, but is it defined for a different database?
            String base = name;
            int nr = 1;
            // The loop stops on the first name whose endpoint has this connection point. When a
            // candidate name is free, endpoint is null and this call throws; the catch below then
            // returns that free name. Narrowing the catch would change this result. For example,
            // "Order" and "Order_2" taken by other connection points give "Order_3".
            while (!endpoint.getConnectionPoint().equals(connectionPoint)) {
               // try name_2, name_3, ...
               nr++;
               name = base + "_" + nr;
               endpoint = getEndpoint(name);
            }
         }
      } catch (Exception e) {
         // ignore
      }
      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_SUCCESS, "makeUniqueName returns name=" + name);
      }
      return name;
   }

   /**
    * Check if the wsdl file can be removed. This is possible if there
    * is no endpoint that uses the same wsdl file.
    *
    * @param path the path to the wsdl file
    * @return true if the wsdl file can be removed, false otherwise
    */
   private boolean canRemoveWsdl(String path) {
      try {
         Endpoint[] endpoints = listEndpoints();
         for (int i = 0; i < endpoints.length; ++i) {
            Endpoint endpoint = endpoints[i];
            // The comparison is on the relative path as stored, for example
            // "WEB-INF/wsdl/Order.wsdl".
            if (endpoint.getWsdlFileName().equals(path)) {
               return false;
            }
         }
         return true;
      } catch (Exception e) {
         // ignore
      }
      // If the descriptor cannot be read, the file is treated as removable.
      return true;
   }

   /**
    * Copy the file src to the file dst.
    *
    * @param src The full path and name for the source file
    * @param dst The full path and name for the destination file
    */
   private void copyFile(File src, File dst) {
      try {
         if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Copy from " + src + " to " + dst);
         }
         // The parent folders are created first, so a copy into a fresh config or wsdl folder
         // succeeds.
         if (!dst.getParentFile().exists()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Creating destination folder");
            dst.getParentFile().mkdirs();
         }
         try (InputStream in = new FileInputStream(src);
              OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. A zero-length read from a file stream only happens at
            // the end, so > 0 ends the loop.
            while ((len = in.read(buf)) > 0){
               out.write(buf, 0, len);
            }
         }
      } catch (Exception ex) {
         LOG.error(Logger.EVENT_FAILURE, "Failed to copy from " + src + " to " + dst, ex);
      }
   }

   /**
    * Read the deployment descriptor file.
    * @return Document object
    * @throws Exception any exception
    */
   private Document readFile() throws Exception {
      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_UNSPECIFIED, "readFile " + m_filename);
      }
      InputStream is = new FileInputStream(m_filename);
      Document doc;
      try {
         // The parser comes from XMLUtil's secure factory rather than the default one; the descriptor
         // is parsed only through it.
         DocumentBuilderFactory docFactory = XMLUtil.getSecureDocumentBuilderFactory();
         DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

         doc = docBuilder.parse(is);
      } finally {
         is.close();
      }
      LOG.debug(Logger.EVENT_SUCCESS, "readFile completed");
      return doc;
   }

   /**
    * Write the deployment descriptor file.
    * @param doc Document object
    * @throws Exception any exception
    */
   private void writeFile(Document doc) throws Exception {
      writeFile(doc, m_filename);
   }

   /**
    * Write a file.
    * @param doc Document object
    * @param filename Filename
    * @throws Exception any exception
    */
   private void writeFile(Document doc, String filename) throws Exception {
      if (LOG.isDebugEnabled()) {
         LOG.debug(Logger.EVENT_UNSPECIFIED, "writeFile " + filename);
      }
      DOMSource source = new DOMSource(doc);
      // The target file is truncated on open. A failure during transform can leave it partly
      // written.
      OutputStream os = new FileOutputStream(filename);
      try {
         StreamResult result = new StreamResult(os);

         TransformerFactory factory = XMLUtil.getSecureTransformerFactory();
         Transformer transformer = factory.newTransformer();
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.transform(source, result);
      } finally {
         os.close();
      }
      LOG.debug(Logger.EVENT_SUCCESS, "writeFile completed");
   }

   /**
    * Remove a file.
    * @param filename Filename
    * @throws Exception any exception
    */
   private void removeFile(String filename) throws Exception {
      File f = new File(filename);
      // The result of delete is ignored; a missing file is not an error.
      f.delete();
   }

   /**
    * Find the Element object for an endpoint.
    *
    * @param doc Document object
    * @param name name of the endpoint
    * @return Element object or null if not found
    * @throws Exception any exception
    */
   private Element findEndpoint(Document doc, String name) throws Exception {
      Element root = doc.getDocumentElement();
      if (!root.getTagName().equals("endpoints")) {
         throw new Exception("Deployment descriptor does not contain endpoints");
      }

      Node child = root.getFirstChild();
      while (child != null) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            String nodeName = child.getNodeName();
            if (nodeName.equals("endpoint")) {
               Element element = (Element) child;
               String attrname = element.getAttribute("name");
               // The first matching element wins, and the match is case-sensitive. A null name
               // throws here.
               if (name.equals(attrname)) {
                  return element;
               }
            }
         }
         child = child.getNextSibling();
      }
      return null;
   }

   /**
    * URL encode a name.
    *
    * @param s string to be encoded
    * @return encoded string
    */
   private String encode(String s) {
      try {
         // Every Java platform must support UTF-8, so the fallback below is not reached in
         // practice.
         return URLEncoder.encode(s, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // UTF-8 will be supported
         return s;
      }
   }

   /**
    * Get service name of a WSDL file.
    *
    * @param wsdl the WSDL file
    * @return the service name
    * @throws Exception if the WSDL file cannot be parsed
    */
   private String getServiceName(Document wsdl) throws Exception {
      Element definitions = wsdl.getDocumentElement();
      QName n = new QName(definitions.getNamespaceURI(), definitions.getLocalName());
      // The root must be a WSDL 1.1 definitions element in the WSDL namespace, not just any
      // element with that local name.
      if (!n.equals(WSDLConstants.QNAME_DEFINITIONS)) {
         throw new Exception("Invalid WSDL file");
      }
      String namespace = definitions.getAttribute("targetNamespace");
      // This searches the whole tree, not only direct children. Exactly one service is required,
      // so multi-service WSDLs are rejected.
      NodeList services = definitions.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "service");
      if (services.getLength() != 1) {
         throw new Exception("Invalid WSDL file: does not contain 1 <service>");
      }
      Element service = (Element) services.item(0);
      // The result is in QName string form. For example, targetNamespace "ns" and service
      // "OrderService" give "{ns}OrderService".
      return "{" + namespace + "}" + service.getAttribute("name");
   }

   /**
    * Get port name of a WSDL file.
    *
    * @param wsdl the WSDL file
    * @return the port name
    * @throws Exception if the WSDL file cannot be parsed
    */
   private String getPortName(Document wsdl) throws Exception {
      Element definitions = wsdl.getDocumentElement();
      QName n = new QName(definitions.getNamespaceURI(), definitions.getLocalName());
      if (!n.equals(WSDLConstants.QNAME_DEFINITIONS)) {
         throw new Exception("Invalid WSDL file: does not contain <definitions>");
      }
      String namespace = definitions.getAttribute("targetNamespace");
      NodeList services = definitions.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "service");
      if (services.getLength() != 1) {
         throw new Exception("Invalid WSDL file: <definitions> does not contain 1 <service>");
      }
      Element service = (Element) services.item(0);
      // The service must contain exactly one port, otherwise the endpoint's port would be
      // ambiguous.
      NodeList ports = service.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "port");
      if (ports.getLength() != 1) {
         throw new Exception("Invalid WSDL file: <service> does not contain 1 <port>");
      }
      Element port = (Element) ports.item(0);
      return "{" + namespace + "}" + port.getAttribute("name");
   }

   ////////////////////////////////////////////////////////////
   //
   // Helper classes
   //
   ////////////////////////////////////////////////////////////

   /**
    * Used to sort endpoints alphabetically.
    */
   private class EndpointComparator implements Comparator<Endpoint> {
      @Override
      public int compare(Endpoint first, Endpoint second) {
         // Ordering ignores case, so "order" and "Order" compare equal and their relative order is
         // arbitrary. A null name throws.
         return first.getName().compareToIgnoreCase(second.getName());
      }
   }
}
