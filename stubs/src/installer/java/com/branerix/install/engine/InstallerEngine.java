// Stand-in for the installer engine, the host program that runs the installer: it holds the
// installer variables, runs the panels (in a window under a display, or their silent checks), the
// summary, then the actions of each unit in order, keeps the table of installed units, and
// uninstalls in reverse order. For C4WS on JBoss without a JBoss (variable JBOSS_U_HOME) it makes
// a folder with the stand-in jboss-modules.jar.
package com.branerix.install.engine;

import com.branerix.install.InstallerAction;
import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.FindIUs;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.c4ws.CertificatesPanel;
import com.branerix.install.c4ws.DataFolderPanel;
import com.branerix.install.c4ws.InstallC4WSWithJBossAction;
import com.branerix.install.c4ws.InstallC4WSWithTomcatAction;
import com.branerix.install.c4ws.SummaryAction;
import com.branerix.install.c4ws.UserPanel;
import com.branerix.install.tomcat.InstallTomcatAction;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.LogFile;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Drives an install or uninstall run from the command line: main sets default variables, runs the
 * panels and the summary (silently when there is no display or a variables file is given), then
 * installUnits, or uninstallUnits when asked. Variables live in one Properties map; an unknown
 * name reads as "", and a null value is stored as "". Each action goes through run, which skips it
 * when its skip() is true. After each action that ran, record rewrites the table of installed
 * units, and deletes the file once the table is empty. Uninstalling walks the same action list
 * backwards.
 */
public class InstallerEngine implements InstallerSupport {

    private final Properties m_vars = new Properties();
    private InstallableUnit m_currentIU;

    public String substitute(String varName) {
        return m_vars.getProperty(varName, "");
    }

    public void setVariable(String name, String value, boolean silent) {
        m_vars.setProperty(name, value == null ? "" : value);
    }

    public void setVariable(String name, String value) {
        setVariable(name, value, false);
    }

    public void setProgressStatusText(String text) {
        if (!text.isEmpty()) {
            System.out.println("  " + text);
        }
    }

    public InstallableUnit getCurrentIU() {
        return m_currentIU;
    }

    public void setCurrentIU(String key) {
        m_currentIU = FindIUs.getIUs().containsValue("Key", key);
    }

    /** Default variables for installing the units of media into installDir; then reads the media. */
    public void setDefaults(File media, File installDir) throws Exception {
        String dir = installDir.getAbsolutePath();
        String java = System.getProperty("java.home");
        String[][] defaults = { { "INSTALLER_MEDIA_DIR", media.getAbsolutePath() }, { "INSTALLER_USER_INSTALL_DIR", dir },
                { "INSTALLER_PRODUCT_KEY", "c4ws" }, { "INSTALLER_PRODUCT_VERSION_NUMBER", "1.0.0" },
                { "INSTALLER_PRODUCT_BUILD_NUMBER", "1" }, { "INSTALLER_JAVA_HOME", java }, { "INSTALLER_JRE_HOME", java },
                { "INSTALLER_USER_SHORTCUTS", dir + File.separator + "Shortcuts" },
                { "INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", "Tomcat,c4ws" }, { "INSTALLER_U_UNINST_ALL", "0" },
                { "INSTALLER_SILENT_PROPERTIES", dir + File.separator + "silent.properties" },
                { "TOMCAT_U_HTTP_PORT", "8080" }, { "TOMCAT_U_SHUTDOWN_PORT", "8005" }, { "TOMCAT_U_AJP_PORT", "8009" },
                { "TOMCAT_SERVICE_NAME", "Tomcat9" }, { "TOMCAT_SERVICE_DISPLAYNAME", "Apache Tomcat 9" },
                { "TOMCAT_SERVICE_DESCRIPTION", "Apache Tomcat 9 for C4WS" }, { "JBOSS_U_HTTP_PORT", "8080" },
                { "C4WS_U_WEBSERVER", "WEBSERVER_TOMCAT" }, { "C4WS_CERTFOLDER", "certificates" },
                { "C4WS_USERSTORE", "userstore.jks" }, { "C4WS_TRUSTSTORE", "truststore.jks" },
                { "C4WS_U_CONFIG_DIR", dir + File.separator + "c4ws" + File.separator + "config" },
                { "C4WS_DATA_FOLDER_UNIX", dir + File.separator + "data" },
                { "C4WS_DATA_FOLDER_WINDOWS", dir + File.separator + "data" }, { "C4WS_U_USER_NAME", "manager" },
                { "C4WS_U_PASSWORD", "tomcat" }, { "C4WS_U_PASSWORD_VERIFY", "tomcat" } };
        for (String[] pair : defaults) {
            setVariable(pair[0], pair[1]);
        }
        String config = substitute("C4WS_U_CONFIG_DIR") + File.separator;
        setVariable("C4WS_U_CERTFOLDER", config + "certificates");
        setVariable("C4WS_U_USERSTORE", "userstore.jks");
        setVariable("C4WS_U_USERSTOREPW", "password");
        setVariable("C4WS_U_TRUSTSTORE", "truststore.jks");
        setVariable("C4WS_U_TRUSTSTOREPW", "password");
        installDir.mkdirs();
        run(new FindIUs(), false);
        setVariable("TOMCAT_TOMCATVERSION", "apache-tomcat-" + FindIUs.getIUs().getPropertyValueForKeyValue("Tomcat", "Version"));
    }

    /** Reads variables from a properties file (a silent run's answers). */
    public void loadVariables(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            m_vars.load(in);
        }
    }

    /**
     * The panels of C4WS: each checks its variables (silent) or is shown until the user goes on.
     * Returns false when the user cancels.
     */
    public boolean runPanels(boolean silent) throws Exception {
        setCurrentIU("c4ws");
        BaseTextPanel[] panels = { new UserPanel(), new CertificatesPanel(), new DataFolderPanel() };
        for (int i = 0; i < panels.length; i++) {
            BaseTextPanel panel = panels[i];
            panel.setSupport(this);
            if (panel.skip()) {
                continue;
            }
            if (silent) {
                panel.checkSilent();
                continue;
            }
            panel.setupUI();
            String choice = show(panel.getTitle(), panel, new String[] { "Back", "Next", "Cancel" });
            if (choice.equals("Cancel")) {
                return false;
            } else if (choice.equals("Back")) {
                i = panel.okToGoPrevious() ? Math.max(i - 2, -1) : i - 1;
            } else if (!panel.okToContinue()) {
                i--;
            }
        }
        return true;
    }

    /** The summary text of C4WS (HTML); shown under a display. Returns false when the user cancels. */
    public boolean runSummary(boolean silent) {
        setCurrentIU("c4ws");
        SummaryAction summary = new SummaryAction();
        summary.setSupport(this);
        String text = summary.getSummaryText("#000080");
        LogFile.Log("Summary of " + summary.getKey() + ": " + text, 0);
        if (silent) {
            System.out.println(text.replaceAll("<br>", System.lineSeparator()).replaceAll("<[^>]*>", "").replace("&nbsp;", " "));
            return true;
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("<html>" + text + "</html>"));
        return show("Summary", panel, new String[] { "Install", "Cancel" }).equals("Install");
    }

    /** The units and their actions, in install order. */
    private Object[][] actions() {
        return new Object[][] { { "Tomcat", new InstallTomcatAction() }, { "c4ws", new InstallC4WSWithTomcatAction() },
                { "c4ws", new InstallC4WSWithJBossAction() } };
    }

    /** Runs the actions of the units in order and records the installed units. */
    public void installUnits() throws Exception {
        if (substitute("C4WS_U_WEBSERVER").equals("WEBSERVER_JBOSS") && substitute("JBOSS_U_HOME").isEmpty()) {
            File home = new File(substitute("INSTALLER_USER_INSTALL_DIR"), "jboss");
            createJBossStandIn(home);
            setVariable("JBOSS_U_HOME", home.getAbsolutePath());
        }
        run(new FindExistingIUs(), false);
        for (Object[] step : actions()) {
            String key = (String) step[0];
            if (key.equals("Tomcat") && !substitute("C4WS_U_WEBSERVER").equals("WEBSERVER_TOMCAT")) {
                continue;
            }
            setCurrentIU(key);
            if (run((InstallerAction) step[1], false)) {
                record(key, true);
            }
        }
    }

    /** Uninstalls the installed units in reverse order. */
    public void uninstallUnits() throws Exception {
        run(new FindExistingIUs(), true);
        Object[][] steps = actions();
        for (int i = steps.length - 1; i >= 0; i--) {
            String key = (String) steps[i][0];
            if (FindExistingIUs.getExistingIU(this, key) == null) {
                continue;
            }
            setCurrentIU(key);
            if (run((InstallerAction) steps[i][1], true)) {
                record(key, false);
            }
        }
    }

    /** Runs one action unless it skips; true when it ran. */
    private boolean run(InstallerAction action, boolean uninstall) throws Exception {
        action.setSupport(this);
        if (action.skip()) {
            return false;
        }
        String name = action.getClass().getSimpleName();
        System.out.println((uninstall ? "Uninstall " : "Install ") + name);
        LogFile.Log((uninstall ? "Uninstall " : "Install ") + name, 0);
        if (uninstall) {
            action.uninstall();
        } else {
            action.install();
        }
        return true;
    }

    /** Adds the unit to, or removes it from, the table of installed units. */
    private void record(String key, boolean installed) throws Exception {
        File table = new File(substitute("INSTALLER_USER_INSTALL_DIR"), FindExistingIUs.TABLE);
        InstallableUnits units = InstallableUnits.read(table);
        InstallableUnit old = units.containsValue("Key", key);
        if (old != null) {
            units.remove(old);
        }
        if (installed) {
            Properties props = (Properties) m_currentIU.getProperties().clone();
            String dir = key.equals("Tomcat") ? substitute("TOMCAT_TOMCATVERSION") : key;
            props.setProperty("Dir", new File(substitute("INSTALLER_USER_INSTALL_DIR"), dir).getPath());
            units.add(new InstallableUnit(props));
        }
        if (units.isEmpty()) {
            table.delete();
        } else {
            units.write(table);
        }
    }

    private static String show(String title, JPanel panel, String[] buttons) {
        final JDialog dialog = new JDialog((java.awt.Frame) null, title, true);
        final String[] choice = { buttons[buttons.length - 1] };
        JPanel south = new JPanel();
        for (final String label : buttons) {
            JButton button = new JButton(label);
            button.addActionListener(e -> {
                choice[0] = label;
                dialog.setVisible(false);
            });
            south.add(button);
        }
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.dispose();
        return choice[0];
    }

    /** Makes a JBoss folder with the stand-in jboss-modules.jar (org.jboss.modules.Main of stubs). */
    public static void createJBossStandIn(File home) throws Exception {
        new File(home, "modules").mkdirs();
        new File(home, "standalone/configuration").mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "org.jboss.modules.Main");
        String entry = "org/jboss/modules/Main.class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "jboss-modules.jar")), manifest);
                InputStream in = InstallerEngine.class.getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                jar.write(buffer, 0, n);
            }
        }
    }

    /**
     * Usage: InstallerEngine &lt;media folder&gt; &lt;install folder&gt; [install|uninstall] [variables file]
     * Without a display, or with a variables file, the run is silent.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: InstallerEngine <media folder> <install folder> [install|uninstall] [variables file]");
            System.exit(2);
        }
        InstallerEngine engine = new InstallerEngine();
        File installDir = new File(args[1]);
        installDir.mkdirs();
        LogFile.open(new File(installDir, "install.log").getPath());
        engine.setDefaults(new File(args[0]), installDir);
        boolean silent = GraphicsEnvironment.isHeadless() || args.length > 3;
        if (args.length > 3) {
            engine.loadVariables(new File(args[3]));
        }
        try {
            if (args.length > 2 && args[2].equals("uninstall")) {
                engine.uninstallUnits();
            } else if (engine.runPanels(silent) && engine.runSummary(silent)) {
                engine.installUnits();
            } else {
                System.out.println("Cancelled");
                return;
            }
            System.out.println("Done; log: " + new File(installDir, "install.log"));
        } catch (Exception e) {
            System.err.println("Failed: " + e.getMessage() + " (log: " + new File(installDir, "install.log") + ")");
            if (!silent) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }
        System.exit(0);
    }
}
