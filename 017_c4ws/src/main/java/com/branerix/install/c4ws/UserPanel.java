/*
 * An installer panel that collects a user name and a password, entered twice, and checks them both
 * when the user fills in the form and during a silent install. skip() and checkSilent() read the
 * chosen web server into m_webserver, which setupUI(), checkSilent() and okToContinue() then
 * consult. For JBoss the name must be alphanumeric and the password must pass a strength pattern.
 * Accepted values go back into installer variables, which getTexts() reads to pre-fill the three
 * fields, and the name and password are also written to the silent properties.
 */
package com.branerix.install.c4ws;

import com.branerix.install.actions.SilentAction;
import com.branerix.install.base.BaseEditPanel;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.util.Hashtable;

import javax.swing.JTextField;

public class UserPanel extends BaseEditPanel
{
	static final long serialVersionUID = 60L;
	/**
	 * Stays empty until skip() or checkSilent() runs; an empty value matches neither Tomcat nor
	 * JBoss, so no fields are disabled and no JBoss checks apply.
	 */
	String m_webserver="";
  
  public boolean skip() 
  {
    // Never asks to skip; it only refreshes m_webserver, which setupUI() and okToContinue() depend
    // on.
    m_webserver = m_support.substitute("C4WS_U_WEBSERVER");
    return false;

  }
  
  @Override
  public boolean setupUI() throws Exception
  {
    boolean result = super.setupUI();
    // Tomcat takes the credentials from the installer's settings, so the fields are read-only
    if (m_webserver.equals("WEBSERVER_TOMCAT"))
      {
        for (JTextField tf : m_tf)
          tf.setEnabled(false);
        
      }
    return result;
  }
  public void checkSilent() throws Exception 
  {
	  String userName = m_support.substitute("C4WS_U_USER_NAME");
	  String password = m_support.substitute("C4WS_U_PASSWORD");
	  m_webserver = m_support.substitute("C4WS_U_WEBSERVER");
  
	  // Values are not trimmed here, unlike okToContinue(); a name shorter than two characters,
	  // such as "a", is rejected, while "ab" passes.
	  if (userName.length() < 2)
	  {    
	  String message = InstallerUtils.getLabel(m_support, "E_USER_NAME");
	  Exception e = new Exception(message);	
	  // The exception is created first so its stack trace can be logged, then it is thrown to the
	  // caller.
	  LogFile.Log(message,10,e.getStackTrace());
	  throw e;
	  }
	  if (m_webserver.equals("WEBSERVER_JBOSS"))
	  {
		  // One or more letters or digits only: "admin1" passes, "my_user" fails.
		  if (!(userName.matches("^[\\p{Alnum}]+$")))
		  {
			  String message = InstallerUtils.getLabel(m_support, "E_USER_NAME2");
			  Exception e = new Exception(message);	
			  LogFile.Log(message,10,e.getStackTrace());
			  throw e;
		  }
		  // Lookaheads require a digit, a lowercase letter, an uppercase letter, one of @#$%^&+=,
		  // no whitespace, and at least 8 characters overall: "Passw0rd#" passes, "Password1"
		  // fails for lack of a special character.
		  if (!(password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$")))
		  {
			  String message = InstallerUtils.getLabel(m_support, "E_PASSWORD_1");
			  Exception e = new Exception(message);	
			  LogFile.Log(message,10,e.getStackTrace());
			  throw e;
		  }
	  }    
  }
  public boolean okToContinue() 
  {
    // Is it ok to proceed to the next panel?
    String title;
    String message;
    
    Hashtable settings = new Hashtable();
    
    // Field order is name, password, verification, matching getTexts() and getLabels(); trimming
    // means surrounding spaces never count.
    String userName = m_tf[0].getText().trim();
    String password = m_tf[1].getText().trim();
    String passwordVerify = m_tf[2].getText().trim();
    if (userName.length() < 2)
      {    
        title = InstallerUtils.getLabel(m_support, "L_ERROR");
        message = InstallerUtils.getLabel(m_support, "E_USER_NAME");
        InstallerUtils.ShowMessage(m_support, title, message);
        return false;
      }

    if (m_webserver.equals("WEBSERVER_JBOSS"))
    {
    	if (!(userName.matches("^[\\p{Alnum}]+$")))
	      {
	        title = InstallerUtils.getLabel(m_support, "L_ERROR");
	        message = InstallerUtils.getLabel(m_support, "E_USER_NAME2");
	        InstallerUtils.ShowMessage(m_support, title, message);
	        return false;
	      }
		  if (!(password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$")))
	      {
	        title = InstallerUtils.getLabel(m_support, "L_ERROR");
	        message = InstallerUtils.getLabel(m_support, "E_PASSWORD_1");
	        InstallerUtils.ShowMessage(m_support, title, message);
	        return false;
	      }
    }
    
    // Compared after trimming, so "abc " and "abc" match; this runs only after the JBoss rules
    // have passed.
    if (!password.equals(passwordVerify))
      {    
        title = InstallerUtils.getLabel(m_support, "L_ERROR");
        message = InstallerUtils.getLabel(m_support, "E_PASSWORD_2");
        InstallerUtils.ShowMessage(m_support, title, message);
        return false;
      }

    // Ok, everything has passed, store the new settings and
    // return true - it is ok to proceed
    m_support.setVariable("C4WS_U_USER_NAME", userName, false);
    m_support.setVariable("C4WS_U_PASSWORD", password, false);
    // The verification is stored as well so getTexts() can refill the third field.
    m_support.setVariable("C4WS_U_PASSWORD_VERIFY", passwordVerify, false);
    // for silent installation.
    settings.put("C4WS_U_USER_NAME", userName);
    settings.put("C4WS_U_PASSWORD", password);

    // Only the name and password are written, since checkSilent() reads nothing else.
    SilentAction.writeSilentProperties(m_support, settings);
   
    return true;
  }

  public boolean okToGoPrevious()                                              
  { 
    // Is it ok to go to the previous panel? Always allowed.
    return( true ); 
  }

  public String getTitle()                                                     
  {  
    return InstallerUtils.getLabel(m_support, "L_USER_TITLE");
  }

  protected String[] getTexts()
  {
    String userName = m_support.substitute("C4WS_U_USER_NAME");
    String password = m_support.substitute("C4WS_U_PASSWORD");
    String passwordVerify = m_support.substitute("C4WS_U_PASSWORD_VERIFY");
    return new String[] {userName, password,  passwordVerify};
  }
  
  protected String[] getLabels()
  {
    return new String[] {getLabelHtml("L_USER_NAME", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL),  getLabelHtml("L_USER_PASSWORD", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL),getLabelHtml("L_USER_PASSWORD_VERIFY", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL) };
  }
  
  protected boolean isPasswordField(int index)
  {
 	  // Index 0 is the user name in plain text; indexes 1 and 2 are masked.
 	  if (index>0)
	    return true;
	  return false;
  }
  protected String[] getButtonTexts()
  {
	  
    return new String[2];
  }
  
  @Deprecated
  protected String getButtonText()
  {
    return "";
  }

  protected String getDefaultText(int index)
  {
    return "";
  }

  protected String getTopPanelText()
  {
    return getHeaderHtml("L_USER_HEADER", BaseTextPanel.getDefaultFontColor(), InstallerUtils.LARGE);
  }

  protected String getBottomPanelText()
  {
    return "";
  }

  protected void setFocus()
  {
    // Focus moves to the name field only when it is empty and not already focused, so a pre-filled
    // form is left alone.
    if (m_tf[0].getText().equals("") && !m_tf[0].hasFocus())
      m_tf[0].requestFocus();
  }

}
