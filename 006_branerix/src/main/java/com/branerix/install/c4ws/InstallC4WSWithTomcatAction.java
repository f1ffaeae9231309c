/*
 * Customizes the Tomcat adapter install for a C4WS unit by filling in the hooks of
 * TomcatAdapterAction. The inherited fields (m_support, m_iu, m_DestinationDirectory,
 * m_InstalledFiles and others) carry the user's choices and the install paths into each hook.
 * After the base post-install runs, postInstall makes sure the certificate folder exists and
 * copies the log4j files into the configured config location. It then rewrites the reporting
 * section of c4wsProperties.xml with the chosen stores and passphrases, and adds or updates a
 * manager user in Tomcat's tomcat-users.xml. Errors from those last two steps are logged and do
 * not stop the install; onError rolls back the unit's folder when rollback is enabled.
 */
package com.branerix.install.c4ws;

import com.branerix.install.InstallerSupport;
import com.branerix.install.tomcat.TomcatAdapterAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstallC4WSWithTomcatAction
   extends TomcatAdapterAction
{
   /**
    * Names Tomcat as the dependency this adapter action installs against.
    */
   protected String getSelectedDependency()
   {
      return "Tomcat";
   }
   /**
    * Method getXMLConfigFileContent ...
    * @return String
    * @throws Exception
    */
   protected String getXMLConfigFileContent()
      throws Exception
   {
      // Delegates to C4WSUtils with the support object, the unit and the installed-files list; the
      // XML text it returns becomes the adapter's config content.
      return C4WSUtils.updateXMLConfigFileContent(m_support, m_iu, m_InstalledFiles);
   }

   protected void preInstall()
      throws Exception
   {
      
   }

   @Override
   protected void postInstall()
       throws Exception
   {
       // Runs before the base post-install, so the properties file is already updated when
       // super.postInstall executes.
       C4WSUtils.updatePropertiesFile(m_support, m_DestinationDirectory, m_iu);
       super.postInstall();
       checkCertFolder();
       copyLog4j();
       // A failure here is logged with its stack trace and swallowed, so the manager user step
       // still runs.
       try
       {
           updateC4wsProperties(m_support, m_iu, m_InstalledFiles);
       }
       catch (Exception e)
       {
           LogFile.Log("c4wsProperties.xml not updated " + e.getMessage(), 20, e.getStackTrace());
       }
       
       // A failure to edit tomcat-users.xml is logged at level 20, without the exception message,
       // and does not fail the install.
       try
       {
          createManager();
       }
       catch (Exception e)
       {
          LogFile.Log("Cannot create user login for role Manager", 20);
       }
   }


   /**
    * Override method for post uninstallation of C4WS
    * Done in this case: nothing
    */
   protected void postUninstall()
      throws Exception
   {
   }


   /**
    * Provides a list (Hashtable) of File or Folder names that should
    * be ignored during uninstall. These are typically log files or
    * files modified by the host application while running.
    *
    * @return Hashtable
    */
   protected Hashtable<String, String> getIgnoreTable()
      throws Exception
   {
      // Returns null instead of a table, so no file or folder names are supplied for skipping on
      // uninstall.
      return null;
   }


   /**
    * Method getRedirection ...
    *
    * @return String
    */
   protected String getRedirection()
   {
      // The unit name in lower case, e.g. a unit named C4WS redirects to c4ws.
      String redirection = m_iu.getName()
         .toLowerCase();

      LogFile.Log("Redirection: " + redirection, 0);

      return redirection;
   }


   /**
    * Method preUninstall ...
    *
    * @throws Exception
    */
   protected void preUninstall()
      throws Exception
   {
   }

   @Deprecated
   protected void preRollback() throws Exception
   {
   }

   @Deprecated
   protected void postRollback() throws Exception
   {
   }

   protected boolean doBackup()
   {
      // Returns true for the base action's backup decision; addPathToBackupFilter below adds
      // nothing to the filter.
      return true;
   }

   protected void addPathToBackupFilter(String path, Vector<String> filter) throws Exception
   {
   }

   protected String onError()
      throws Exception
   {
      // Rollback happens only when m_rollback is set; the unit's folder,
      // m_DestinationDirectory/<key>, is restored from m_BackupDir using m_InstalledFiles.
      if (m_rollback)
      {
         String fullpath = m_DestinationDirectory + File.separator + m_iu.getKey();

         InstallerUtils.rollback(fullpath, m_BackupDir, m_InstalledFiles);
      }

      // The error label, filled with the unit key, is returned whether or not a rollback ran.
      return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey());
   }

   protected String getXMLConfigFileName()
   {
      return m_iu.getName();
   }

   protected String getLoginURL(InstallableUnit iu)
   {
      return "http://localhost:" + m_HTTP_PortNo + "/" + iu.getName().toLowerCase();
   }
   
   /**
    * Makes sure that the certificate folder exists. If not, create it.
    */
   private void checkCertFolder()
   {
      // The path comes from the C4WS_U_CERTFOLDER variable; mkdirs also creates missing parent
      // folders, and an existing folder is left as is.
      String certFolder = m_support.substitute("C4WS_U_CERTFOLDER");
      File f = new File(certFolder);
      if (! f.exists())
      {
         f.mkdirs();
      }
   }

   /**
    * Copies log4j.xml and log4j.dtd from the adapter's web/WEB-INF folder
    * to the configured config location.
    * @throws Exception
    */
   private void copyLog4j()
      throws Exception
   {
      String log4jfile = "log4j.xml";
      String log4jtpl = "log4j.dtd";
      // For example <destination>/<key>/web/WEB-INF/, ending in a separator so the file names can
      // be appended directly.
      String sourceDir = 
            m_DestinationDirectory + File.separator + m_iu.getKey() + File.separator + "web" + 
            File.separator + "WEB-INF" + File.separator;
      String targetDir = getContextParam(m_support, "configLocation") + File.separator;
      
      // Both files land in the same configLocation that updateC4wsProperties later reads; a copy
      // failure throws out of postInstall before that step runs.
      GeneralUtils.copyFile(sourceDir + log4jfile, targetDir + log4jfile, false);
      GeneralUtils.copyFile(sourceDir + log4jtpl, targetDir + log4jtpl, false);


   }

   /**
    * Updates the certificatesfolder, userstore and truststore values (with their
    * passphrases) in the "reporting" section of c4wsProperties.xml. The rest of
    * the content stays the same.
    * 
    * If c4wsProperties.xml exists, save a copy with the lastmod date in its name; a
    * missing "reporting" section is taken from the template c4wsProperties.tpl. If it
    * doesn't exist, the template is used as the source. The result is written as
    * c4wsProperties.xml and the template is deleted.
    * 
    * @throws Exception
    */
   private void updateC4wsProperties(InstallerSupport support, InstallableUnit iu,
      Vector<String> m_InstalledFiles) 
      throws Exception
   {
      try
      {
         InstallerXML xmlOld = new InstallerXML();
         InstallerXML xml = new InstallerXML();
         Document xmlDoc = null;
         Document xmlDocOld = null;
         NodeList baseList;
         NodeList contentList;
         // propFile and tplFile sit side by side in configLocation; fixFileName is applied to each
         // joined path.
         String configLocation = getContextParam(support, "configLocation");
         String propFile = GeneralUtils.fixFileName(configLocation + "/c4wsProperties.xml");
         String tplFile = GeneralUtils.fixFileName(configLocation + "/c4wsProperties.tpl");
         String certificatesfolder, userStr, trustStr, userStorePw, trustStorePw;
         int certFolderFound, userStoreFound, trustStoreFound, userStorePwFound, trustStorePwFound;
         String varName, lastMod;
         Node node;
         // These installer variables replace the text of the matching elements in the reporting
         // section.
         certificatesfolder = m_support.substitute("C4WS_U_CERTFOLDER");
         userStr = m_support.substitute("C4WS_U_USERSTORE");
         userStorePw = m_support.substitute("C4WS_U_USERSTOREPW");
         trustStr = m_support.substitute("C4WS_U_TRUSTSTORE");
         trustStorePw = m_support.substitute("C4WS_U_TRUSTSTOREPW");

         // initialize the "found" status of each value
         certFolderFound = 0;
         userStoreFound = 0;
         trustStoreFound = 0;
         userStorePwFound = 0;
         trustStorePwFound = 0;

         lastMod = "";
         long mod = 0;
         File f = new File(propFile);
         // When the file already exists, its modification time is kept both to name the backup
         // copy and to restore it after the rewrite.
         if (f.exists())
         {
            mod = f.lastModified();
            lastMod = (new Long(f.lastModified())).toString();
            xmlDoc = xml.readDocument(propFile);
            baseList = xmlDoc.getElementsByTagName("reporting");
            // The existing file has no reporting section, so the template's reporting sections are
            // moved into it.
            if (baseList.getLength() == 0)
            {
               xmlDocOld = xmlOld.readDocument(tplFile);
               NodeList oldList = xmlDocOld.getElementsByTagName("reporting");
               // adoptNode detaches the node from the template document, and the live NodeList
               // shrinks by one each pass, so item(0) always gives the next section and the loop
               // ends when none are left.
               while (oldList.getLength() > 0)
               {
                  node = xmlDoc.adoptNode(oldList.item(0));
                  xmlDoc.getDocumentElement().appendChild(node);
               }
               // Queried again so baseList now sees the adopted sections inside xmlDoc.
               baseList = xmlDoc.getElementsByTagName("reporting");
            }
            LogFile.Log("Modifying " + propFile, 0);
         }
         else
         {
            // With no existing file the template itself is edited, and is later written out under
            // the properties file name.
            xmlDoc = xml.readDocument(tplFile);
            baseList = xmlDoc.getElementsByTagName("reporting");
            LogFile.Log("Modifying " + tplFile, 0);
         }

         // If neither document has a reporting element, nothing is checked and the document is
         // written back unchanged.
         if (baseList.getLength() > 0)
         {
            for (int i = 0; i < baseList.getLength(); ++i)
            {
               contentList = baseList.item(i).getChildNodes();

               // Only direct children of each reporting element are examined; names match exactly
               // and case-sensitively, and a name found in several sections is set in each of
               // them.
               for (int j = 0; j < contentList.getLength(); ++j)
               {
                  node = contentList.item(j);
                  varName = node.getNodeName();
                  if (varName.equals("certificatesfolder"))
                  {
                     node.setTextContent(certificatesfolder);
                     LogFile.Log("Changed certificatesfolder", 0);
                     certFolderFound = 1;
                  }
                  else if (varName.equals("userstore"))
                  {
                     node.setTextContent(userStr);
                     userStoreFound = 1;
                  }
                  else if (varName.equals("userstorepassphrase"))
                  {
                     node.setTextContent(userStorePw);
                     userStorePwFound = 1;
                  }
                  else if (varName.equals("truststore"))
                  {
                     node.setTextContent(trustStr);
                     trustStoreFound = 1;
                  }
                  else if (varName.equals("truststorepassphrase"))
                  {
                     node.setTextContent(trustStorePw);
                     trustStorePwFound = 1;
                  }
               }
            }
            // Each of the five elements must appear in at least one section; otherwise the
            // exception is caught by this method's own catch, and nothing is backed up, written or
            // deleted.
            if (certFolderFound == 0 || userStoreFound == 0 || userStorePwFound == 0 ||
               trustStoreFound == 0 || trustStorePwFound == 0)
            {
               // something is wrong!
               String msg = "Corrupt file: " + tplFile;
               Exception ex = new Exception(msg);

               // get stack trace into exception for logging purposes
               ex.fillInStackTrace();

               // write to LOG file
               LogFile.Log(msg, 20);
               throw ex;
            }
         }

         // copy file with date appended
         if (f.exists())
         {
            // The backup name ends in the old modification time in milliseconds, e.g.
            // c4wsProperties.xml_123456.
            GeneralUtils.copyFile(propFile, propFile + "_" + lastMod, true);
         }
            
         // Serializes the document held by xml, which is xmlDoc including any adopted sections,
         // and overwrites propFile.
         String xmlStr = xml.createXMLString(4, 65);
         xml.writeXMLtoFile(propFile, xmlStr);
         // mod stays 0 when the file was new, so a freshly created file keeps its new timestamp.
         if (mod != 0)
         {
            f.setLastModified(mod);
         }

         // propFile is added to the installed-files list passed in.
         GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, propFile);
         
         File template = new File(tplFile);
         if (template.exists())
         {
            // The template is removed only after the write above has succeeded.
            template.delete(); //no longer needed
         }

         LogFile.Log("c4wsProperties.xml modified successfully" + GeneralUtils.endLine(), 0);
      }
      catch (Exception ex)
      {
         // Any error above ends here, logged and not rethrown, so the catch around this call in
         // postInstall does not see it.
         LogFile.Log("createC4wsProperties generated an error." + GeneralUtils.endLine(), 20,
            ex.getStackTrace());
      }

   }
 
     
   /**
    * Adds or updates the user entered on the user panel, with role "manager",
    * in tomcat-users.xml, so that the Application Manager can be started.
    * 
    * @throws Exception
    */
   private void createManager()
      throws Exception
   {
      InstallerXML xml;
      Document xmlDoc;
      Element rootElem;
      NodeList contentList, roleList;
      Node currentUser = null;
      Node node;
      NamedNodeMap map;
      // Path is <destination>/<Tomcat version>/conf/tomcat-users.xml.
      String file = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator;
      file = GeneralUtils.fixFileName(file + "conf/tomcat-users.xml");
      String tomcatUser = m_support.substitute("C4WS_U_USER_NAME");
      String pass = m_support.substitute("C4WS_U_PASSWORD");
      String role = "manager";
      int userNotFound, found, foundRole;
      String roleStr;
      String[] roleArr;

      try
      {
         LogFile.Log("Adding user \"" + tomcatUser + "\" in " + file, 0);

         xmlDoc = null;
         File f = new File(file);
         // Taken before the edit and restored after the write, so the rewritten file keeps its
         // original time.
         long mod = f.lastModified();
         xml = new InstallerXML();
         userNotFound = 1;

         xmlDoc = xml.readDocument(file);
         rootElem = xmlDoc.getDocumentElement();
         contentList = xmlDoc.getElementsByTagName("user");

         if (contentList.getLength() > 0)
         {
            // The first user element anchors new role elements, so they go before the users; with
            // no users it stays null and insertBefore appends at the end of the root.
            currentUser = contentList.item(0); //first elem beats appendChild below
         }
         roleList = xmlDoc.getElementsByTagName("role");  //may be 0, BTW

         // must have at least one "role" element
         if (roleList.getLength() == 0)
         {
            // With no role elements at all, a role named manager is created.
            Element rolelem = xmlDoc.createElement("role");
            rolelem.setAttribute("rolename", role);
            rootElem.insertBefore(rolelem, currentUser);
         }
         else  // see if one of them has "manager" in "rolename"
         {
            found = 0;
            // Each rolename is split on commas and every piece compared exactly with manager; e.g.
            // rolename="admin,manager" counts, while "manager-gui" does not.
            for (int i = 0; i < roleList.getLength(); ++i)
            {
               map = roleList.item(i).getAttributes();
               node = map.getNamedItem("rolename");
               if (node != null)
               {
                  roleStr = node.getTextContent();
                  roleArr = roleStr.split(",");
                  for (String r : roleArr)
                  {
                     if (r.equals(role))
                     {
                        found = 1;
                        break;
                     }
                  }
               }
            }
            if (found == 0) //add the rolename="manager" element
            {
               Element rolelem = xmlDoc.createElement("role");
               rolelem.setAttribute("rolename", role);
               rootElem.insertBefore(rolelem, currentUser);
            }
         }

         // Only the first user whose username equals the entered name exactly is updated; the loop
         // stops there.
         for (int i = 0; i < contentList.getLength(); ++i)
         {
            node = contentList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
               map = node.getAttributes();
               Node foundNode = map.getNamedItem("username");
               if (foundNode != null)
               {

                  // If the user is defined in the xml file, update or add to
                  // existing roles if missing.
                  String uname = foundNode.getTextContent();
                  Element elem = (Element)node;
                  if (uname.equals(tomcatUser))
                  {
                     Node rolesNode = map.getNamedItem("roles");
                     // A missing roles attribute is treated as an empty list.
                     String userRoles = rolesNode == null ? "" : rolesNode.getTextContent();
                     String[] roleNames = userRoles.split(",");
                     foundRole = 0;
                     for (String currRole : roleNames)
                     {
                        if (currRole.equals(role))
                        {
                           foundRole = 1;
                           break;
                        }
                     }
                     // E.g. roles="manager-gui" becomes "manager-gui,manager", an empty list
                     // becomes "manager", and a list already holding manager is kept as it is.
                     if (foundRole == 0)
                     {
                        if (userRoles.length() > 0)
                        {
                           userRoles += "," + role;
                        }
                        else
                        {
                           userRoles = role;
                        }
                     }
                     elem.setAttribute("roles", userRoles);
                     // The stored password is overwritten with the one entered on the user panel.
                     elem.setAttribute("password", pass);
                     userNotFound = 0;
                     break;
                  }
               }
            }
         }

         // If userNotFound is 1, then there is no entry for the given user in the file.
         // We add it here as a new element.
         if (userNotFound == 1)
         {
            Element element = xmlDoc.createElement("user");
            element.setAttribute("username", tomcatUser);
            element.setAttribute("password", pass);
            // A new user gets both manager-gui and manager as roles.
            element.setAttribute("roles", "manager-gui," + role);
            rootElem.appendChild(element);
         }

         xml.writeXMLtoFile(file, xml.createXMLString(4, 65));

         f.setLastModified(mod);
         LogFile.Log("User with role \"manager\" added/updated successfully", 0);
      }
      catch (Exception ex)
      {
         LogFile.Log(ex.getMessage(), 20);
         // Logged and rethrown; postInstall catches it and logs its own message instead.
         throw ex;
      }
   }
}
