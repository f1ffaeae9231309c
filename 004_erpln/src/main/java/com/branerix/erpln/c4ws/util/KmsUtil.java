package com.branerix.erpln.c4ws.util;

import java.lang.reflect.Method;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class KmsUtil {
  private static final Logger LOG = ESAPI.getLogger(KmsUtil.class);
  private static KmsUtil s_theInstance;
  
  public static KmsUtil getInstance() {
    if (null == s_theInstance) {
      s_theInstance = new KmsUtil();
    }
    return s_theInstance;
  }
  
  private Class<?> m_utilClazz;
  
  /**
   * Encrypts a plain text string through the KMS utility class, if it is available.
   * 
   * @param plaintext The plain text that should get encrypted
   * @return The encrypted text, or an empty string if the encryption could not be performed.
   */
  public String kmsEncrypt(String plaintext) {
    
    final String methodName = "kmsEncrypt";
    String rc = "";
    
    // Must verify the Util class and its method are available before invoking it!
    if (null != m_utilClazz) {
      try {
        Method method = m_utilClazz.getMethod(methodName, String.class);
        Object retval = method.invoke(null, plaintext);
        
        if (!(retval instanceof String)) {
          return rc;
        }
        rc = (String)retval;
      }
      catch (Exception e) {
        LOG.error(Logger.EVENT_FAILURE, 
            "Failed call com.branerix.eln.fips.Util." + methodName + "()", 
            e);
      }
    }
    
    return rc;
  }
  

  
  /**
   * Decrypts a KMS encrypted string through the KMS utility class, if it is available.
   * 
   * @param base64Encrypted Base64 encoding of the KMS encrypted text in String format.
   * @return The decrypted plain text, or an empty string if the decryption could not be performed.
   */
  public String kmsDecrypt(String base64Encrypted) {
    
    final String methodName = "kmsDecrypt";
    String rc = "";
    
    // Must verify the Util class and its method are available before invoking it!
    if (null != m_utilClazz) {
      try {
        Method method = m_utilClazz.getMethod(methodName, String.class);
        Object retval = method.invoke(null, base64Encrypted);
        
        if (!(retval instanceof String)) {
          return rc;
        }
        rc = (String)retval;
      }
      catch (Exception e) {
        LOG.error(Logger.EVENT_FAILURE, 
            "Failed call com.branerix.eln.fips.Util." + methodName + "()", 
            e);
      }
    }
    
    return rc;
  }


  /*
   * The utility class is loaded by reflection; if it is missing, the KMS calls return empty strings.
   */
  private KmsUtil() {
    
    try {
      m_utilClazz = Class.forName("com.branerix.eln.fips.Util");
    }
    catch (ClassNotFoundException e) {
      LOG.error(Logger.EVENT_FAILURE, "Class com.branerix.eln.fips.Util not found", e);
    }
  }
  
}
