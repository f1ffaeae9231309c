package com.branerix.erpln.soap.boi;

import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.branerix.erpln.soap.diagnostics.C4WSVersionCheck;
import com.branerix.erpln.soap.diagnostics.IDiagnostics;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Date;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * WSDLGenerator generates a WSDL document/string from the BOI class using a FreeMarker template.
 */
public class WSDLGenerator 
{
  private static Logger LOG = ESAPI.getLogger (WSDLGenerator.class);

  /**
   * Generate WSDL document using a template.
   */
  public String generateWSDL (String boiName, String boiClass, boolean allMembersOptional) throws Exception
  {
    LOG.info (Logger.EVENT_UNSPECIFIED, "Generate WSDL for " + boiName + " and class " + boiClass);
    
    // A new configuration is built on every call, so the template is loaded again each time.
    Configuration config = new Configuration();
    
    // disable classic compatibility, so missing values in the template raise an exception
    config.setClassicCompatible (false);

    // the template is loaded from the /templates folder on the class path
    config.setClassForTemplateLoading (WSDLGenerator.class, "/templates");
    Template template = config.getTemplate ("wsdl.ftl");

    // The class needs a public no-argument constructor and a public no-argument retrieveMetadata
    // returning IManagerMetadata. Otherwise reflection exceptions propagate to the caller.
    Class<?> cls = Class.forName (boiClass);
    Object obj = cls.newInstance();
    Method retrieveMetadata = cls.getMethod("retrieveMetadata");
    IManagerMetadata metadata = (IManagerMetadata)retrieveMetadata.invoke (obj);

    IDiagnostics version = new C4WSVersionCheck ();
    boolean versionOK = version.check ();

    SimpleHash root = new SimpleHash();
    root.put ("generatorname", "BOI WSDL Generator");
    // A failed version check falls back to fixed text.
    root.put ("generatorversion", versionOK ? version.getMessage() : "Version: internal");  
    root.put ("today", new Date(System.currentTimeMillis()));
    root.put ("boiname", boiName);
    // These keys must match the names used in wsdl.ftl. With classic compatibility off, a missing
    // key makes processing fail.
    root.put ("allOptional", allMembersOptional);
    root.put ("metadata", metadata);
    
    StringWriter writer = new StringWriter();
    template.process (root, writer);
    
    String result = writer.getBuffer().toString();
    
    if (LOG.isDebugEnabled())
      LOG.debug (Logger.EVENT_SUCCESS, "WSDL: " + result);
    
    return result;
  }
}
