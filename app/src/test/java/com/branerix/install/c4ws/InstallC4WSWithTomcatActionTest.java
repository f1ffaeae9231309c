/*
 * Drives Tomcat and C4WS through one ordered scenario in which each stage reads files written by
 * the one before. First a full installUnits with custom ports, checked in server.xml,
 * tomcat-users.xml, setenv.sh, Properties.txt, the C4WS context and the config files. Next, C4WS
 * is installed again over hand-edited files to show existing settings are merged and backed up.
 * Then Tomcat is installed again to show its ports, HTTPS connector and users are kept. Last,
 * uninstallUnits is checked to remove what was installed.
 */
package com.branerix.install.c4ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.engine.InstallerEngine;
import com.branerix.install.tomcat.InstallTomcatAction;
import com.branerix.install.tomcat.InstallTomcatAction.WebserverPorts;
import com.branerix.install.tomcat.TomcatAdapterAction;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Tomcat and C4WS installed by the engine's actions, C4WS installed again over it, then both
 * uninstalled. (InstallTomcatAction keeps its file list in a static field, so one test installs
 * Tomcat in this JVM.)
 */
public class InstallC4WSWithTomcatActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsTomcatAndC4wsAndUninstallsThem() throws Exception {
        File dir = tmp.newFolder("install");
        InstallerEngine engine = TestMedia.engine(TestMedia.create(tmp.newFolder("media")), dir);
        // The three ports are moved off their usual values, so the assertions below can tell set
        // values from defaults.
        engine.setVariable("TOMCAT_U_HTTP_PORT", "18080");
        engine.setVariable("TOMCAT_U_SHUTDOWN_PORT", "18005");
        engine.setVariable("TOMCAT_U_AJP_PORT", "18009");
        engine.setVariable("C4WS_U_DATA_FOLDER", "/srv/c4ws-data");
        engine.setVariable("C4WS_U_USER_NAME", "admin1");
        engine.setVariable("C4WS_U_PASSWORD", "Secret#123");
        engine.installUnits();

        // Tomcat: unpacked, ports and connector settings, users, scripts, Properties.txt
        File tomcat = new File(dir, "apache-tomcat-9.0.98");
        String serverXml = new File(tomcat, "conf/server.xml").getPath();
        assertTrue(new File(tomcat, "bin/bootstrap.jar").exists());
        // The Tomcat zip is gone from the install folder after unpacking.
        assertFalse(new File(tomcat, "apache-tomcat-9.0.98.zip").exists());
        assertEquals("18005", InstallTomcatAction.getPortNumber(serverXml, WebserverPorts.SHUTDOWN_PORT));
        assertEquals("18080", InstallTomcatAction.getPortNumber(serverXml, WebserverPorts.HTTP_PORT));
        // No redirect port variable is set, so the connector keeps 8443.
        assertEquals("8443", InstallTomcatAction.getPortNumber(serverXml, WebserverPorts.REDIRECT_PORT));
        assertEquals("UTF-8", InstallTomcatAction.getConnectorProperty(serverXml, "URIEncoding", false));
        String server = TestMedia.read(new File(serverXml));
        assertTrue(server.contains("maxHttpHeaderSize=\"16384\"") && server.contains("compression=\"on\""));
        String users = TestMedia.read(new File(tomcat, "conf/tomcat-users.xml"));
        assertTrue(users.contains("username=\"lnmanager\"") && users.contains("username=\"lntomcat\""));
        assertTrue(users.contains("roles=\"manager-gui,manager\""));
        // the manager user is the one entered on the user panel
        assertTrue(users.contains("password=\"Secret#123\" roles=\"manager-gui,manager\" username=\"admin1\""));
        String setenv = TestMedia.read(new File(tomcat, "bin/setenv.sh"));
        // JRE_HOME is the Java home of the JVM running this test.
        assertTrue(setenv.contains("JRE_HOME=" + System.getProperty("java.home")));
        assertTrue(setenv.contains("--add-exports=java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED"));
        assertTrue(TestMedia.read(new File(tomcat, "Properties.txt")).contains("http_port=18080"));

        // C4WS: context from the template, c4wsProperties.xml, log4j files, certificates folder
        File c4ws = new File(dir, "c4ws");
        String config = new File(c4ws, "config").getPath();
        String context = TestMedia.read(new File(tomcat, "conf/Catalina/localhost/c4ws.xml"));
        // The Tomcat context file points its docBase at the c4ws/web folder in the install folder.
        assertTrue(context.contains("docBase=\"" + new File(c4ws, "web").getPath() + "\""));
        assertEquals(config, TomcatAdapterAction.getContextParam(engine, "configLocation"));
        assertEquals("file:///" + config + "/log4j.xml", TomcatAdapterAction.getContextParam(engine, "log4jConfigLocation"));
        String props = TestMedia.read(new File(config, "c4wsProperties.xml"));
        assertTrue(props.contains("<certificatesfolder>" + config + File.separator + "certificates</certificatesfolder>"));
        assertFalse(new File(config, "c4wsProperties.tpl").exists());
        // File.lastModified returns 0 for a missing file, so a positive value shows the generated
        // XML exists.
        assertTrue(new File(config, "c4wsProperties.xml").lastModified() > 0);
        assertTrue(new File(config, "log4j.xml").exists() && new File(config, "log4j.dtd").exists());
        assertTrue(new File(config, "certificates").isDirectory());
        // Tomcat scans the war's Spring MVC jar, which holds the form tags, for TLDs
        String jar = new File(DispatcherServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        // Pulls the tldScan attribute out of the JarScanFilter element. Each comma-separated
        // pattern becomes a regex by escaping dots and turning '*' into ".*", so a pattern like
        // "spring-webmvc*.jar" would match "spring-webmvc-5.3.jar". If no such element is found,
        // replaceFirst returns the whole context, which is then shown as the failure message.
        String tldScan = context.replaceFirst("(?s).*<JarScanFilter [^>]*tldScan=\"([^\"]*)\".*", "$1");
        assertTrue(tldScan, Arrays.stream(tldScan.split(",")).anyMatch(p -> jar.matches(p.replace(".", "\\.").replace("*", ".*"))));
        // the data folder panel of a second install offers the chosen folder
        engine.setCurrentIU("c4ws");
        DataFolderPanel panel = new DataFolderPanel();
        panel.setSupport(engine);
        panel.skip();
        assertEquals("/srv/c4ws-data", panel.getDefaultFolder(0));

        // C4WS again over the installed one: the existing context is updated, not replaced
        File c4wsXml = new File(config, "c4ws.xml");
        // Adds a reportFolder parameter to the deployed context by hand, so the reinstall can be
        // shown to keep it.
        TestMedia.write(c4wsXml, TestMedia.read(c4wsXml).replace("<Manager", "<Parameter name=\"reportFolder\" value=\"/d\"/><Manager"));
        engine.setVariable("C4WS_U_TRUSTSTORE", "other.jks");
        // a manager user without roles gets the manager role
        File usersFile = new File(tomcat, "conf/tomcat-users.xml");
        TestMedia.write(usersFile, TestMedia.read(usersFile).replace(" roles=\"manager-gui,manager\"", ""));
        FindExistingIUs existing = new FindExistingIUs();
        existing.setSupport(engine);
        // FindExistingIUs runs again so the engine loads the installed units before the C4WS
        // action is rerun directly.
        existing.install();
        engine.setCurrentIU("c4ws");
        InstallC4WSWithTomcatAction again = new InstallC4WSWithTomcatAction();
        again.setSupport(engine);
        again.install();
        String updated = TestMedia.read(c4wsXml);
        assertEquals("/d", TomcatAdapterAction.getContextParam(engine, "reportFolder"));
        // Equal first and last positions show the reinstall did not add a second JarScanner
        // element.
        assertEquals(updated.indexOf("<JarScanner"), updated.lastIndexOf("<JarScanner"));
        assertTrue(TestMedia.read(new File(config, "c4wsProperties.xml")).contains("<truststore>other.jks</truststore>"));
        // Two backup files, named with a "_" suffix, exist: one for the context and one for
        // c4wsProperties.xml.
        assertEquals(2, new File(config).list((d, name) -> name.startsWith("c4ws.xml_") || name.startsWith("c4wsProperties.xml_")).length);
        assertTrue(TestMedia.read(usersFile).contains(" roles=\"manager\""));

        // Tomcat again over the installed one: its ports, its HTTPS connector and its users stay
        File serverFile = new File(serverXml);
        // Adds an HTTPS connector with keystore attributes on the connector itself. After the
        // reinstall, a connector on port 8443 is expected with a nested SSLHostConfig and
        // Certificate carrying that keystore file and password.
        TestMedia.write(serverFile, TestMedia.read(serverFile).replace("</Service>", "<Connector port=\"9443\" "
                + "protocol=\"HTTP/1.1\" SSLEnabled=\"true\" scheme=\"https\" secure=\"true\" keystoreFile=\"/k.jks\" "
                + "keystorePass=\"pw\" sslProtocol=\"TLS\"/></Service>"));
        // A new HTTP port is set, yet the assertion below expects the installed 18080 to remain.
        engine.setVariable("TOMCAT_U_HTTP_PORT", "28080");
        TestMedia.write(usersFile, TestMedia.read(usersFile).replace(" roles=\"manager\"", ""));
        // Reloads the installed units again before rerunning the Tomcat action directly.
        existing.install();
        engine.setCurrentIU("Tomcat");
        InstallTomcatAction tomcatAgain = new InstallTomcatAction();
        tomcatAgain.setSupport(engine);
        tomcatAgain.install();
        assertEquals("18080", InstallTomcatAction.getPortNumber(serverXml, WebserverPorts.HTTP_PORT));
        server = TestMedia.read(serverFile);
        assertTrue(server, server.matches("(?s).*<Connector [^>]*port=\"8443\"[^>]*>\\s*<SSLHostConfig [^>]*>\\s*"
                + "<Certificate certificateKeystoreFile=\"/k.jks\" certificateKeystorePassword=\"pw\"/>.*"));
        assertTrue(TestMedia.read(new File(tomcat, "conf/tomcat-users.xml")).contains("username=\"lnmanager\""));
        // The earlier server.xml is copied under the Backups folder before Tomcat is updated.
        assertTrue(new File(dir, "Backups/apache-tomcat-9.0.98_1.0.0_1/conf/server.xml").exists());

        // Uninstalling removes the C4WS context file and web folder, Tomcat's bin folder and the
        // unit table.
        engine.uninstallUnits();
        assertFalse(new File(tomcat, "conf/Catalina/localhost/c4ws.xml").exists());
        assertFalse(new File(c4ws, "web").exists());
        assertFalse(new File(tomcat, "bin").exists());
        assertFalse(new File(dir, FindExistingIUs.TABLE).exists());
    }
}
