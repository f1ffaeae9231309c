/*
 * Builds the C4WS block of the install summary panel as HTML text from installer variables and
 * localized labels. getSummaryText reads the chosen feature list and, only when it mentions c4ws,
 * formats a heading followed by one label and value line each for the config folder, web server,
 * user name, certificate folder, user store and trust store. In any other case it returns an empty
 * string. getKey ties the summary to whichever installable unit the support object currently
 * points at.
 */
package com.branerix.install.c4ws;

import com.branerix.install.base.BaseSummaryAction;
import com.branerix.install.panels.InstallSummaryPanel;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;

public class SummaryAction extends BaseSummaryAction
{

    public String getKey()
    {
        // Read from the support object on each call, so the key follows whichever unit is current.
        return m_support.getCurrentIU().getKey();
    }

    //Display the settings specified by the user during installation.
    public String getSummaryText(String compColor)
    {
        String ifs = m_support.substitute("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST");
        String scrollStr = "";
        // A substring test on the whole feature list, so any feature name containing c4ws also
        // matches.
        if (ifs.contains("c4ws"))
        {    //c4ws
            String str; 
            String c4wsSettingsLabel = InstallerUtils.getLabel(m_support, "L_SUM_C4WSSETTINGS");
            String configDirLabel = InstallerUtils.getLabel(m_support, "L_SUM_CONFIG_DIR");
            String webServerLabel = InstallerUtils.getLabel(m_support, "L_SUM_WEBSERVER");
            String userNameLabel = InstallerUtils.getLabel(m_support, "L_SUM_USER_NAME");
            String certFolderLabel = InstallerUtils.getLabel(m_support, "L_SUM_CERTFOLDER");
            String userStoreLabel = InstallerUtils.getLabel(m_support, "L_SUM_USERSTORE");
            String trustStoreLabel = InstallerUtils.getLabel(m_support, "L_SUM_TRUSTSTORE");

            String configDir = m_support.substitute("C4WS_U_CONFIG_DIR");
            // The stored web server value is itself turned into a label key; e.g. a value X is
            // shown as the text of label L_X.
            String webServer = InstallerUtils.getLabel(m_support, "L_" + m_support.substitute("C4WS_U_WEBSERVER"));
            // Passwords and store passphrases are not read here, so they never appear in the
            // summary.
            String userName = m_support.substitute("C4WS_U_USER_NAME");
            String certFolder = m_support.substitute("C4WS_U_CERTFOLDER");
            String userStore = m_support.substitute("C4WS_U_USERSTORE");
            String trustStore = m_support.substitute("C4WS_U_TRUSTSTORE");

            // The heading uses a different flag set from the value lines and is followed by a line
            // break; all six value lines share the same formatting.
            scrollStr += GeneralUtils.getHTMLText(c4wsSettingsLabel, compColor, InstallerUtils.GENFONTFACE,
                                                  InstallerUtils.NORMAL, true, false, true) + "<br>";
            str = InstallSummaryPanel.addLine(configDirLabel, configDir);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);
            str = InstallSummaryPanel.addLine(webServerLabel, webServer);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);
            str = InstallSummaryPanel.addLine(userNameLabel, userName);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);
            str = InstallSummaryPanel.addLine(certFolderLabel, certFolder);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);
            str = InstallSummaryPanel.addLine(userStoreLabel, userStore);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);
            str = InstallSummaryPanel.addLine(trustStoreLabel, trustStore);
            scrollStr += GeneralUtils.getHTMLText(str, compColor, InstallerUtils.GENFONTFACE, InstallerUtils.NORMAL,
                                                  false, false, false);

        }
        
        // Stays empty when c4ws was not among the chosen features.
        return scrollStr;
    }
    
}
