/*
 * Runs a full unit installation with JBoss as the web server, using media built by
 * TestMedia.create. It then checks what the C4WS install produced: the context params in the
 * deployed web.xml, the copied log4j.xml, Properties.txt, and the user and role files written by
 * JBoss's add-user call. Finally it checks that a DataFolderPanel for a later install offers the
 * dataFolder read back from the installed web.xml.
 */
package com.branerix.install.c4ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.install.engine.InstallerEngine;
import com.branerix.install.jboss.JBossAdapterAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallC4WSWithJBossActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsContextParamsAndAddsTheManagerUser() throws Exception {
        File dir = tmp.newFolder("install");
        // The media is assembled in its own temporary folder, separate from the install folder.
        InstallerEngine engine = TestMedia.engine(TestMedia.create(tmp.newFolder("media")), dir);
        engine.setVariable("C4WS_U_WEBSERVER", "WEBSERVER_JBOSS");
        engine.setVariable("C4WS_U_USER_NAME", "admin1");
        engine.setVariable("C4WS_U_PASSWORD", "Secret#123");
        engine.setVariable("C4WS_U_DATA_FOLDER", "/srv/c4ws-data");
        // installUnits installs every unit in the media's table, here Tomcat and C4WS, using the
        // variables set above.
        engine.installUnits();

        String config = engine.substitute("C4WS_U_CONFIG_DIR");
        String webXml = new File(dir, "c4ws/web/c4ws.war/WEB-INF/web.xml").getPath();
        assertEquals(config, JBossAdapterAction.getContextParam(webXml, "configLocation"));
        assertEquals("file:///" + config + "/log4j.xml", JBossAdapterAction.getContextParam(webXml, "log4jConfigLocation"));
        assertEquals("/srv/c4ws-data", JBossAdapterAction.getContextParam(webXml, "dataFolder"));
        assertTrue(new File(config, "log4j.xml").exists());
        assertTrue(TestMedia.read(new File(dir, "c4ws/Properties.txt")).contains("webserver=WEBSERVER_JBOSS"));

        // the add-user call of the stand-in jboss-modules.jar: MD5 of user:realm:password, group manager
        File users = new File(dir, "jboss/standalone/configuration");
        assertEquals(md5("admin1:ApplicationRealm:Secret#123"), load(new File(users, "application-users.properties")).getProperty("admin1"));
        assertEquals("manager", load(new File(users, "application-roles.properties")).getProperty("admin1"));

        // the data folder panel offers the installed web.xml's dataFolder
        engine.setCurrentIU("c4ws");
        DataFolderPanel panel = new DataFolderPanel();
        panel.setSupport(engine);
        panel.skip();
        assertEquals("/srv/c4ws-data", panel.getDefaultFolder(0));
    }

    /**
     * Loads a java.util.Properties file; try-with-resources closes the stream even if load throws.
     */
    private static Properties load(File file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Produces the lowercase hex MD5 of the UTF-8 bytes. %02x on a Byte adds 256 to negative
     * values, so -1 becomes "ff" and the 16 bytes always give 32 characters.
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
