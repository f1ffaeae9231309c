/*
 * Tests MigrationUtil.migrateConnectionpoints, which moves connection points from
 * connectionpoints.xml into c4wsProperties.xml. Each test fills a temporary folder, gets a manager
 * through a ConfigFolders servlet context, runs the migration, then parses the saved properties
 * file anew to check the moved environments. tearDown stops the manager's file watchdog.
 */
package com.branerix.erpln.c4ws.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private C4WSPropertiesManager manager;

    @After
    public void tearDown() {
        manager.stopFileChangeWatchdog();
    }

    @Test
    public void pointsMoveIntoC4wsPropertiesAndTheOldFileIsRenamed() throws Exception {
        // Both example files are copied, so the example's own connectionpoints.xml supplies the
        // LNLEGACY point checked below.
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml", "connectionpoints.xml");
        manager = (C4WSPropertiesManager) ConfigFolders.contextWithManager(config).getAttribute(C4WSPropertiesManager.class.getName());

        MigrationUtil.migrateConnectionpoints(manager);

        // The old file must be gone under its own name and kept as old_connectionpoints.xml.
        assertFalse(new File(config, "connectionpoints.xml").exists());
        assertTrue(new File(config, "old_connectionpoints.xml").exists());
        C4WSProperties properties = new C4WSProperties(new File(config, "c4wsProperties.xml"));
        // LNLEGACY must be mapped to an environment of the same name.
        assertEquals("LNLEGACY", properties.getEnvironmentMapping().get("LNLEGACY"));
        LNEnvironment legacy = properties.getEnvironmentForID("LNLEGACY");
        assertEquals("127.0.0.1", legacy.getHost());
        assertEquals(7150, legacy.getPort());
        assertEquals(5, legacy.getMaxConnections());
        assertEquals("socket", legacy.getActivation());
        assertEquals("c4ws", legacy.getUser());
        // The LN environment that was already in the properties keeps its host.
        assertEquals("127.0.0.1", properties.getEnvironmentForID("LN").getHost());
    }

    @Test
    public void aMarkedPasswordGivesANonAnonymousPointAndAnExistingNameIsKept() throws Exception {
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml");
        // Writes its own connectionpoints.xml: SECURE with a baanlogin password encrypted from
        // "MARKERsecret", and LN with host 10.1.1.1.
        Files.write(new File(config, "connectionpoints.xml").toPath(), ("<connectionpoints>"
                + "<connectionpoint name='SECURE' host='127.0.0.1' port='7150'><activation type='baanlogin' user='u' password='"
                + PasswordEncryption.getEncryptionPassword("MARKERsecret") + "'/></connectionpoint>"
                + "<connectionpoint name='LN' host='10.1.1.1' port='7150'><activation type='socket'/></connectionpoint>"
                + "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
        manager = (C4WSPropertiesManager) ConfigFolders.contextWithManager(config).getAttribute(C4WSPropertiesManager.class.getName());

        MigrationUtil.migrateConnectionpoints(manager);

        C4WSProperties properties = new C4WSProperties(new File(config, "c4wsProperties.xml"));
        LNEnvironment secure = properties.getEnvironmentForID("SECURE");
        assertFalse(secure.isAnonymousAllowed());
        // The marked password makes the point non-anonymous, and the stored cleartext is the value
        // without its MARKER prefix.
        assertEquals("secret", secure.getCleartextPassword());
        assertEquals("127.0.0.1", properties.getEnvironmentForID("LN").getHost());
        assertTrue(new File(config, "old_connectionpoints.xml").exists());
    }
}
