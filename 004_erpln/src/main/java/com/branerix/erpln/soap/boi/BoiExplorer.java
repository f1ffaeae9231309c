package com.branerix.erpln.soap.boi;

import com.garrarix.b3.boi1.BusinessObjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * BoiExplorer is a singleton class to explore and store BOIs from the jar files.
 * The scan is executed in a separate thread.
 * The caller can use 2 methods, one for starting the thread and one for waiting for the result.
 */
public class BoiExplorer 
{
  private static Logger LOG = ESAPI.getLogger (BoiExplorer.class);
  /**
   * The single instance is created eagerly when the class loads.
   */
  private static BoiExplorer theInstance = new BoiExplorer ();

  private boolean m_initialized = false;
  private ServletContext m_context;
  /**
   * addBoi keeps m_bois sorted by class name (case-sensitive compareTo). m_boiNames holds every
   * boi name assigned so far.
   */
  private List<Boi> m_bois = new ArrayList<Boi>();
  private HashSet<String> m_boiNames = new HashSet<String> ();
  
  // list of jar files that are not scanned for BOIs
  private static HashSet<String> s_skipJars = new HashSet<String>();
  /**
   * Lookups use the lowercased file name, so entries must be lowercase. Versioned names match only
   * that exact file; another version of the same library is scanned.
   */
  static
  {
    s_skipJars.add ("activation.jar");
    s_skipJars.add ("aws-java-sdk-1.11.125.jar");
    s_skipJars.add ("axis.jar");
    s_skipJars.add ("axiscognosclient.jar");
    s_skipJars.add ("commons-codec-1.5.jar");
    s_skipJars.add ("commons-collections-3.2.1.jar");
    s_skipJars.add ("commons-configuration-1.8.jar");
    s_skipJars.add ("commons-discovery-0.2.jar");
    s_skipJars.add ("commons-fileupload-1.2.jar");
    s_skipJars.add ("commons-io-2.1.jar");
    s_skipJars.add ("commons-jxpath-1.3.jar");
    s_skipJars.add ("commons-lang-2.6.jar");
    s_skipJars.add ("commons-logging-1.1.3.jar");
    s_skipJars.add ("compress-j2me.lzc_0.3.jar");
    s_skipJars.add ("esapi-2.1.0.jar");
    s_skipJars.add ("fastinfoset.jar");
    s_skipJars.add ("freemarker.jar");
    s_skipJars.add ("geronimo-spec-j2ee-connector-1.5-rc4.jar");
    s_skipJars.add ("http.jar");
    s_skipJars.add ("httpclient-4.5.2.jar");
    s_skipJars.add ("httpcore-4.4.4.jar");
    s_skipJars.add ("icepdf-core.jar");
    s_skipJars.add ("jackson-annotations-2.6.0.jar");
    s_skipJars.add ("jackson-core-2.6.6.jar");
    s_skipJars.add ("jackson-core-2.9.3.jar");
    s_skipJars.add ("jackson-databind-2.6.6.jar");
    s_skipJars.add ("jaxb-api.jar");
    s_skipJars.add ("jaxb-impl.jar");
    s_skipJars.add ("jaxb-xjc.jar");
    s_skipJars.add ("jaxrpc.jar");
    s_skipJars.add ("jaxws-api.jar");
    s_skipJars.add ("jaxws-rt.jar");
    s_skipJars.add ("jaxws-tools.jar");
    s_skipJars.add ("jcaadapter4erpln.jar");
    s_skipJars.add ("jcaboiwrapper.jar");
    s_skipJars.add ("jcarestclient.jar");
    s_skipJars.add ("joda-time-2.8.1.jar");
    s_skipJars.add ("json-simple-1.1.1.jar");
    s_skipJars.add ("json4bde.jar");
    s_skipJars.add ("jsr173_api.jar");
    s_skipJars.add ("jsr181-api.jar");
    s_skipJars.add ("jsr250-api.jar");
    s_skipJars.add ("jstl.jar");
    s_skipJars.add ("log4j-1.2.17.jar");
    s_skipJars.add ("log4jconfiguration.jar");
    s_skipJars.add ("mimepull.jar");
    s_skipJars.add ("ognl-2.6.9.jar");
    s_skipJars.add ("pngencoder-1.0.jar");
    s_skipJars.add ("qrcode.jar");
    s_skipJars.add ("raztec.jar");
    s_skipJars.add ("rbarcode.jar");
    s_skipJars.add ("resolver.jar");
    s_skipJars.add ("saaj-api.jar");
    s_skipJars.add ("saaj-impl.jar");
    s_skipJars.add ("serializer-2.7.1.jar");
    s_skipJars.add ("sjsxp.jar");
    s_skipJars.add ("spring.jar");
    s_skipJars.add ("spring-binding-1.0.6.jar");
    s_skipJars.add ("standard.jar");
    s_skipJars.add ("stax-ex.jar");
    s_skipJars.add ("staxon-1.3.jar");
    s_skipJars.add ("staxon-jackson-1.3.jar");
    s_skipJars.add ("streambuffer.jar");
    s_skipJars.add ("wsdl4j-1.6.2.jar");
    s_skipJars.add ("xalan.jar");
    s_skipJars.add ("xercesimpl.jar");
    s_skipJars.add ("xml-apis.jar");
  }

  /**
   * public method to access singleton instance.
   */
  public static BoiExplorer getInstance ()
  {
    return theInstance;
  }
  
  /**
   * private constructor to make class a singleton.
   */
  private BoiExplorer ()
  {}
  
  /**
   * initialize the BoiExplorer and start background task.
   */
  public void initialize (ServletContext context)
  {
    // m_initialized becomes true only when the scan completes. The context must be stored before
    // the thread starts because findBois reads it.
    if (!m_initialized)
    {
      LOG.debug (Logger.EVENT_UNSPECIFIED, "Start initialization thread");
      m_context = context;
      
      new Thread (new FindBois()).start();
    }
  }
  
  /**
   * Methods requesting BOI data should wait for the initialization has completed.
   * The caller wakes up when notified by the initializeReady method.
   */
  private synchronized void waitForInitialization ()
  {
    // The loop rechecks the flag after every wakeup. Interrupts are ignored, so callers block
    // until the scan has finished.
    while (!m_initialized)
    {
      try
      {
        LOG.debug (Logger.EVENT_UNSPECIFIED, "Wait for initialization");
        wait ();
      }
      catch (InterruptedException e)
      {}
    }
  }
  
  /**
   * After initialization has completed, wake up threads in waitForInitialization.
   */
  private synchronized void initializeReady ()
  {
    // The flag is set under the same monitor the waiters use, so woken threads see it together
    // with the filled list.
    m_initialized = true;
    LOG.debug (Logger.EVENT_UNSPECIFIED, "BoiExplorer initialized");
    notifyAll ();
  }
  
  /**
   * Get list of BOIs.
   * Both boi name and class name are used to identify the business object.
   * @return
   *    List of Bois
   */
  public List<Boi> getBois ()
  {
    waitForInitialization ();
    // This returns the internal list itself, not a copy.
    return m_bois;
  }
  
  /**
   * Report list of BOI class names. 
   * @return
   */
  public List<String> getBoiClasses ()
  {
    waitForInitialization ();
    
    ArrayList<String> classNames = new ArrayList<String>();
    for (Boi boi : m_bois)
      classNames.add (boi.getClassName());
      
    return classNames;
  }

  /**
   * Lookup a class in the boi list and return its boi name.
   * @param className
   *        name of the boi class.
   * @return
   *        boi name (null if not found)
   */
  public String getBoiName (String className)
  {
    waitForInitialization ();

    // Class names are unique in the list (see addBoi), so at most one entry matches.
    for (Boi boi : m_bois)
    {
      if (boi.getClassName().equals (className))
        return boi.getName();
    }
    
    return null;
  }

  /**
   * Lookup a boi name in the boi list and return its class name.
   * @param boiName
   *        name of the boi
   * @return
   *        class name (null if not found)
   */
  public String getClassName (String boiName)
  {
    waitForInitialization ();
    
    for (Boi boi : m_bois)
    {
      // Boi names are unique through makeUniqueName, so at most one entry matches.
      if (boi.getName().equals (boiName))
        return boi.getClassName();
    }
    
    return null;
  }

  
  /**
   * The executable part of the initialization thread.
   * Scan jar files for BOIs.
   */
  private class FindBois implements Runnable
  {
    @Override
    public void run () 
    {
      long start = System.currentTimeMillis();
      
      findBois ();
      
      // notify threads waiting for initialization completion
      initializeReady();
      
      // Measure initialization time 
      long inittime = System.currentTimeMillis() - start;
      LOG.debug (Logger.EVENT_UNSPECIFIED, "Initialization takes " + inittime + " ms.");
    }
  }
  
  
  /*
   * Find and add BOIs to the boi list.
   * Access jars in ... WEB-INF/lib
   * For each jar do:
   * - open file
   * - scan jar file
   * - for each class names entry open class
   * - verify if class is a BOI
   */
  private void findBois ()
  {
    LOG.debug (Logger.EVENT_UNSPECIFIED, "BoiExplorer start scan");
    
    String location = m_context.getRealPath("/WEB-INF/lib");
    LOG.debug (Logger.EVENT_UNSPECIFIED, "findBois in " + location);
    // getRealPath gives null when the container has no such folder (e.g. jetty:run)
    File pathentry = location == null ? null : new File(location);
    // If the path is not a directory, nothing is scanned. The list stays empty but initialization
    // still completes.
    if (pathentry != null && pathentry.isDirectory()) 
    {
      String[] files = pathentry.list();
      for (int i = 0; i < files.length; i++) 
      {
        // filter all files except jar files
        if (files[i].endsWith(".jar") && !s_skipJars.contains (files[i].toLowerCase()))
        {
          LOG.debug (Logger.EVENT_UNSPECIFIED, "scan " + files[i]);
          String jarFile = location + File.separator + files[i];
          try
          {
            JarFile jf = new JarFile (jarFile);
            try
            {
            Enumeration<? extends JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) 
            {
              JarEntry je = entries.nextElement();
            
              String name = je.getName();
              if (name.endsWith(".class"))
              {
                // get class name from file name
                String className = name.substring (0, name.length() - 6);
                className = className.replace ('/', '.'); 
        
                // load the class and add it if it is a business object manager
                try 
                {
                  // Class.forName runs static initializers. Throwable is caught so that errors
                  // such as NoClassDefFoundError skip only this class, not the jar.
                  Class<?> cls = Class.forName(className);
                  // Only subtypes are added; the BusinessObjectManager type itself is excluded.
                  if (BusinessObjectManager.class.isAssignableFrom (cls)
                      && cls != BusinessObjectManager.class)
                    addBoi (className);
                }
                catch (Throwable e) 
                { 
                  LOG.debug (Logger.EVENT_FAILURE, "Failed to read class " + className);
                }
              }
            }
            
            }
            finally
            {
              jf.close ();
            }
          }
          catch (Exception e)
          {
            LOG.error (Logger.EVENT_FAILURE, "Failed to read jar file " + jarFile, e);
          }
        }
      }          
    }
    
    LOG.debug (Logger.EVENT_UNSPECIFIED, "nr of bois: " + m_bois.size());
  }
  
  /**
   * Add a BOI to the boi list.
   * @param className
   */
  private void addBoi (String className)
  {
    // create boi name of class name
    //   strip package name
    //   if it end with 'Manager' strip too
    String boiName;
    // Example: "com.x.ItemManager" gives "ItemManager" and then "Item". 7 is the length of
    // "Manager".
    int index = className.lastIndexOf ('.');
    if (index > 0)
      boiName = className.substring (index+1);
    else
      boiName = className;
    
    if (boiName.endsWith ("Manager"))
      boiName = boiName.substring (0, boiName.length()-7);
    
    
    // search for insertion position.
    // do not add BOI if entry exists with same class name.
    for (index=0; index<m_bois.size(); index++)
    {
      int cmp = className.compareTo(m_bois.get(index).getClassName());
      if (cmp < 0)
        break;
      
      if (cmp == 0)
        return;
    }
    
    // insert new boi
    // make boiName unique.
    boiName = makeUniqueName (boiName);
    m_boiNames.add (boiName);
    m_bois.add (index, new Boi (boiName, className));   
  }
  
  
  /*
   * Create a boi name.
   * Test if name already exists, and if so add appendix '_x' until name is unique.
   */
  private String makeUniqueName (String base)
  {
    String name = base;
    // nr is pre-incremented, so the first suffix is _2: "Item", "Item_2", "Item_3".
    int nr = 1;
    boolean exists = m_boiNames.contains (name);
    while (exists)
    {
      name = base + "_" + ++nr;
      exists = m_boiNames.contains (name);
    }
    
    return name;
  }
  
  
  /**
   * Helper class that combines the boi name and its class name.
   */
  public class Boi
  {
    private String m_name;
    private String m_className;
    
    public Boi (String name, String className)
    {
      m_name = name;
      m_className = className;
    }
    
    public String getName () {return m_name;}
    public String getClassName () {return m_className;}
  }
}
