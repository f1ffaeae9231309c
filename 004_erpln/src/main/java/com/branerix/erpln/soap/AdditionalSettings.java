package com.branerix.erpln.soap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Class to access additional (non-deployment) settings
 * At the moment, the settings in this class are:
 * <ul>
 * <li>
 *  for each endpoint, whether to ignore the application metadata when listing the callable services
 *  (i.e. when IMS.getCallableServices is called)
 *  Property name: ignoremetadata.servicename where servicename = the name of the endpoint
 *  Property type: boolean
 * </li>
 * </ul>
 */
public class AdditionalSettings {
   /**
    * Logger object
    */
   private static Logger LOG = ESAPI.getLogger(AdditionalSettings.class);
   /**
    * Name of the file where the properties are stored
    */
   private static final String FILENAME = "extra.properties";
   /**
    * Comments to be added to the properties file
    */
   private static final String FILE_COMMENTS = "C4WS additional settings.";
   /**
    * Prefix used for the key of the ignoreMetadata setting
    */
   private static final String IGNOREMETADATA_PREFIX = "ignoremetadata.";
   /**
    * The Properties object to store the additional settings
    */
   private static Properties properties;
   /**
    * The File object representing the settings file
    */
   private static File settingsFile;

   /**
    * This must run before any other method here; until then properties and settingsFile are null.
    * Calling it again discards unsaved changes and rereads the file.
    */
   public static void initialize(String configLocation) {
      properties = new Properties();
      // For example, "/opt/cfg" gives "/opt/cfg" + separator + "extra.properties"; a trailing
      // separator on configLocation is not stripped.
      settingsFile = new File(configLocation
         + File.separator
         + FILENAME);
      // A missing file is not an error: the settings start empty and every boolean reads as false.
      if (settingsFile.exists()) {
         InputStream inStream = null;
         try {
            inStream = new FileInputStream(settingsFile);
            // If loading fails partway, the entries read before the error stay in properties.
            properties.load(inStream);
         } catch (IOException e) {
            LOG.warning(Logger.EVENT_UNSPECIFIED, "Could not load additional settings", e);
         } finally {
            if (inStream != null) {
               try {
                  inStream.close();
               } catch (Exception ex) {
                  // Do nothing
               }
            }
         }
      }
   }

   /**
    * Save the properties using the default file name
    *
    * @return true if the file was saved, false otherwise
    */
   public static boolean save() {
      OutputStream outStream = null;
      try {
         // Overwrites the whole file with the current in-memory set. Changes made with the setters
         // or removers are lost on restart unless this is called.
         outStream = new FileOutputStream(settingsFile);
         properties.store(outStream, FILE_COMMENTS);
         return true;
      } catch (IOException e) {
         LOG.error(Logger.EVENT_FAILURE, "Could not save additional settings", e);
         return false;
      } finally {
         if (outStream != null) {
            try {
               outStream.close();
            } catch (IOException e) {
               // Do nothing
            }
         }
      }
   }

   /**
    * @param key the property to get
    * @return the value of the property or null if it doesn't exist
    */
   public static String getProperty(String key) {
      return properties.getProperty(key);
   }

   /**
    * Set the property represented by key to value
    *
    * @param key the property key
    * @param value the property value
    */
   public static void setProperty(String key, String value) {
      properties.setProperty(key, value);
   }

   /**
    * Remove a property completely
    * @param key The key of the property to remove
    * @return true if property existed and was removed, false otherwise
    */
   public static boolean removeProperty(String key) {
      // The change is in memory only; the caller decides whether to save().
      Object o = properties.remove(key);
      return o != null;
   }

   /**
    * @param key the property to get
    * @return true if the property is set to true, false otherwise
    */
   public static boolean getBooleanProperty(String key) {
      // An absent key and any value other than "true" (case ignored) both give false. For example,
      // "TRUE" gives true and "yes" gives false.
      return Boolean.parseBoolean(properties.getProperty(key));
   }

   /**
    * Set the property represented by key to value (boolean value as string)
    *
    * @param key the property key
    * @param value the property value
    */
   public static void setBooleanProperty(String key, boolean value) {
      properties.setProperty(key, String.valueOf(value));
   }

   /**
    * Whether the application metadata is ignored when listing the callable services
    *
    * @param endpoint the endpoint
    * @return true if the application metadata must be ignored
    */
   public static boolean isIgnoreMetadata(String endpoint) {
      // For example, endpoint "Orders" reads key "ignoremetadata.Orders". The key is
      // case-sensitive and must match the endpoint name exactly.
      return getBooleanProperty(IGNOREMETADATA_PREFIX + endpoint);
   }

   /**
    * Set whether the application metadata must be ignored
    *
    * @param endpoint the endpoint
    * @param ignoremetadata must the metadata be ignored
    */
   public static void setIgnoreMetadata(String endpoint, boolean ignoremetadata) {
      setBooleanProperty(IGNOREMETADATA_PREFIX + endpoint, ignoremetadata);
   }

   /**
    * Remove the ignore metadata setting
    *
    * @param endpoint The endpoint for which to remove the metadata
    * @return true if the property existed and was removed, false otherwise
    */
   public static boolean removeIgnoreMetadata(String endpoint) {
      return removeProperty(IGNOREMETADATA_PREFIX + endpoint);
   }
}
