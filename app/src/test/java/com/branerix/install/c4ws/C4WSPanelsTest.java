/*
 * Tests the C4WS installer panels and the summary action against a real InstallerEngine. The
 * engine reads the built installer media and writes into a fresh temporary install folder, with
 * c4ws as the current unit. Each test makes a panel, attaches the engine with setSupport and calls
 * skip. It then runs either checkSilent, or setupUI followed by okToContinue. Text fields are
 * found by position in component order. The values the panels store are checked through
 * engine.substitute, or in silent.properties in the install folder.
 */
package com.branerix.install.c4ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.engine.InstallerEngine;
import com.branerix.install.utils.InstallerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The C4WS panels' checks and the variables they set, and the summary. */
public class C4WSPanelsTest {

    /**
     * Each test gets a new folder that is deleted afterwards, so the silent.properties and unit
     * table written by one test cannot reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstallerEngine engine;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("install");
        // The media is the build output folder target/installer, so these tests need the build to
        // have produced it first.
        engine = TestMedia.engine(new File("target/installer"), dir);
        // The current unit is set before any panel is made, since every panel here is built right
        // after it.
        engine.setCurrentIU("c4ws");
    }

    /**
     * Fields are collected depth-first in component order, so index 0 is the first text field the
     * panel lays out.
     */
    private static List<JTextField> fields(javax.swing.JPanel panel) {
        List<JTextField> fields = new ArrayList<JTextField>();
        TestMedia.textFields(panel, fields);
        return fields;
    }

    /**
     * Sets the two variables the silent check reads and expects it to throw an exception whose
     * message is the engine's label for labelKey.
     */
    private void assertSilentFails(String user, String password, String labelKey) {
        engine.setVariable("C4WS_U_USER_NAME", user);
        engine.setVariable("C4WS_U_PASSWORD", password);
        UserPanel panel = new UserPanel();
        panel.setSupport(engine);
        panel.skip();
        try {
            panel.checkSilent();
            // fail throws an AssertionError, which is not an Exception, so an accepted pair passes
            // through the catch below and fails the test.
            fail(user + "/" + password + " accepted");
        } catch (Exception e) {
            assertEquals(InstallerUtils.getLabel(engine, labelKey), e.getMessage());
        }
    }

    @Test
    public void userPanelRules() throws Exception {
        // With no web server variable set, a one-letter user name is rejected with E_USER_NAME.
        assertSilentFails("a", "tomcat", "E_USER_NAME");
        // Under JBoss, a hyphen in the name gives E_USER_NAME2. A password lacking a capital
        // ("secret#123") or lacking '#' ("Secret123") gives E_PASSWORD_1.
        engine.setVariable("C4WS_U_WEBSERVER", "WEBSERVER_JBOSS");
        assertSilentFails("ad-min", "Secret#123", "E_USER_NAME2");
        assertSilentFails("admin1", "secret#123", "E_PASSWORD_1");
        assertSilentFails("admin1", "Secret123", "E_PASSWORD_1");
        // The user name admin1 is left from the call above, so only the password needs fixing. The
        // anonymous subclass runs checkSilent in its initializer, and the test goes on only if it
        // does not throw.
        engine.setVariable("C4WS_U_PASSWORD", "Secret#123");
        new UserPanel() {{ setSupport(engine); skip(); checkSilent(); }};
        // Under Tomcat the same checks accept the hyphenated name and a one-letter password that
        // JBoss rejected.
        engine.setVariable("C4WS_U_WEBSERVER", "WEBSERVER_TOMCAT");
        engine.setVariable("C4WS_U_USER_NAME", "ad-min");
        engine.setVariable("C4WS_U_PASSWORD", "x");
        new UserPanel() {{ setSupport(engine); skip(); checkSilent(); }};
    }

    @Test
    public void userPanelSetsVariablesWhenPasswordsMatch() throws Exception {
        // With no web server set, the name field shows the default "manager" and is disabled.
        UserPanel panel = new UserPanel();
        panel.setSupport(engine);
        panel.skip();
        panel.setupUI();
        List<JTextField> tf = fields(panel);
        assertEquals("manager", tf.get(0).getText());
        assertFalse(tf.get(0).isEnabled());

        // After switching to JBoss, skip and setupUI are run again and the fields are collected
        // anew before text is typed into them.
        engine.setVariable("C4WS_U_WEBSERVER", "WEBSERVER_JBOSS");
        panel.skip();
        panel.setupUI();
        tf = fields(panel);
        tf.get(0).setText("admin1");
        tf.get(1).setText("Secret#123");
        tf.get(2).setText("Secret#124");
        // A verification that differs from the password stops the panel, and C4WS_U_USER_NAME
        // keeps "manager", so nothing is stored on failure.
        assertFalse(panel.okToContinue());
        assertEquals("manager", engine.substitute("C4WS_U_USER_NAME"));
        tf.get(2).setText("Secret#123");
        // Once both passwords match, the name, the password and its verification are stored and
        // also written to silent.properties.
        assertTrue(panel.okToContinue());
        assertEquals("admin1", engine.substitute("C4WS_U_USER_NAME"));
        assertEquals("Secret#123", engine.substitute("C4WS_U_PASSWORD_VERIFY"));
        assertTrue(TestMedia.read(new File(dir, "silent.properties")).contains("C4WS_U_USER_NAME=admin1"));

        // with Tomcat the read-only fields show the set user, and going on keeps it
        engine.setVariable("C4WS_U_WEBSERVER", "WEBSERVER_TOMCAT");
        panel.skip();
        panel.setupUI();
        assertEquals("admin1", fields(panel).get(0).getText());
        assertTrue(panel.okToContinue());
        // The password typed under JBoss is still the stored value after continuing under Tomcat.
        assertEquals("Secret#123", engine.substitute("C4WS_U_PASSWORD"));
    }

    @Test
    public void certificatesPanelReadsTheInstalledPropertiesThenKeepsTheEnteredValues() throws Exception {
        // Simulates an earlier install: its Properties.txt is referenced from the FindExistingIUs
        // table, and running that action loads it into the engine before the panel reads it.
        File installed = new File(dir, "c4ws");
        installed.mkdirs();
        TestMedia.write(new File(installed, "Properties.txt"), "certfolder=certificates\nuserstore=old.jks\ntruststore=trust.jks\n");
        TestMedia.write(new File(dir, FindExistingIUs.TABLE),
                "<units><unit Key=\"c4ws\" Name=\"C4WS\" Dir=\"" + installed.getPath() + "\"/></units>");
        FindExistingIUs existing = new FindExistingIUs();
        existing.setSupport(engine);
        existing.install();

        CertificatesPanel panel = new CertificatesPanel();
        panel.setSupport(engine);
        panel.skip();
        panel.setupUI();
        List<JTextField> tf = fields(panel);
        String config = dir.getPath() + File.separator + "c4ws" + File.separator + "config";
        // The certfolder value "certificates" is shown joined to the install folder's c4ws/config
        // path.
        assertEquals(config + File.separator + "certificates", tf.get(0).getText());
        assertEquals("old.jks", tf.get(1).getText());
        tf.get(2).setText("new.jks");
        // The user store password is set directly, since the test types only into the truststore
        // field. The truststore password, never entered, comes out as "password".
        engine.setVariable("C4WS_U_USERSTOREPW", "storepw1");
        assertTrue(panel.okToContinue());
        assertEquals("new.jks", engine.substitute("C4WS_U_TRUSTSTORE"));
        assertEquals("old.jks", engine.substitute("C4WS_U_USERSTORE"));
        assertEquals("password", engine.substitute("C4WS_U_TRUSTSTOREPW"));
        assertEquals("storepw1", engine.substitute("C4WS_U_USERSTOREPW"));

        // coming back shows what was entered
        panel.setupUI();
        assertEquals("new.jks", fields(panel).get(2).getText());
    }

    @Test
    public void dataFolderPanelDefaultsToTheSystemFolder() throws Exception {
        DataFolderPanel panel = new DataFolderPanel();
        panel.setSupport(engine);
        panel.skip();
        panel.setupUI();
        JTextField tf = fields(panel).get(0);
        // The default is whatever C4WS_DATA_FOLDER_UNIX holds. The entered text is trimmed, so "
        // /srv/data " is stored as "/srv/data".
        assertEquals(engine.substitute("C4WS_DATA_FOLDER_UNIX"), tf.getText());
        tf.setText(" /srv/data ");
        assertTrue(panel.okToContinue());
        assertEquals("/srv/data", engine.substitute("C4WS_U_DATA_FOLDER"));
    }

    @Test
    public void summaryListsTheSettingsOfAChosenC4ws() {
        SummaryAction summary = new SummaryAction();
        summary.setSupport(engine);
        assertEquals("c4ws", summary.getKey());
        // The color argument is passed through. With the defaults, the text names the config
        // folder, Tomcat and the "manager" user.
        String text = summary.getSummaryText("#000080");
        assertTrue(text.contains("Configuration folder: " + engine.substitute("C4WS_U_CONFIG_DIR")));
        assertTrue(text.contains("Web server: Tomcat"));
        assertTrue(text.contains("Manager user: manager"));
        // Once the chosen feature list holds only Tomcat, the summary returns an empty string.
        engine.setVariable("INSTALLER_CHOSEN_INSTALL_FEATURE_LIST", "Tomcat");
        assertEquals("", summary.getSummaryText("#000080"));
    }
}
