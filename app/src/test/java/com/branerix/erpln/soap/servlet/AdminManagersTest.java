/*
 * Tests ErpServerManager and SettingsManager on a copy of the example c4wsProperties.xml in a
 * temporary folder. ConfigFolders builds a servlet context with a properties manager for that
 * folder, and tearDown stops it after each test. The first test adds, modifies and removes
 * environments and checks that the IMS environment is kept after a reload. The second saves OAuth
 * and keystore secrets, then checks that they are not stored in clear, are shown masked, and are
 * kept when the mask is saved back.
 */
package com.branerix.erpln.soap.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.c4ws.util.ConfigFolders;
import com.branerix.erpln.c4ws.util.LNEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminManagersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this, so tearDown stops the manager of the context that test built.
     */
    private ServletContext context;

    @After
    public void tearDown() {
        ConfigFolders.stop(context);
    }

    @Test
    public void environmentsAndConnectionPointsAreListedAddedChangedAndRemoved() throws Exception {
        context = ConfigFolders.contextWithManager(ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml"));
        ErpServerManager servers = new ErpServerManager(context);
        // The example defines one connection point, LN, at 127.0.0.1.
        assertArrayEquals(new String[] { "LN" }, servers.listConnectionPointNames());
        assertEquals("127.0.0.1", servers.getEnvironmentForCP("LN").getHost());

        // The new environment is built with the ID the manager gives for the not yet known
        // connection point TEST.
        LNEnvironment test = new LNEnvironment(servers.getEnvironmentIDForCP("TEST"));
        test.setHost("127.0.0.1");
        test.setPort(7151);
        test.setCleartextPassword("pw");
        servers.addEnvironment("TEST", test);
        assertArrayEquals(new String[] { "LN", "TEST" }, servers.listConnectionPointNames());
        // The cleartext password reads back as it was set.
        assertEquals("pw", servers.getEnvironmentForCP("TEST").getCleartextPassword());

        test.setPort(7152);
        // modifyEnvironment finds the stored environment by the object's own ID.
        servers.modifyEnvironment(test);
        assertEquals(7152, servers.getEnvironmentForID("TEST").getPort());

        // After LN goes, TEST is the only environment and becomes the IMS one.
        servers.removeEnvironment("LN");
        assertArrayEquals(new String[] { "TEST" }, servers.listConnectionPointNames());
        assertNull(servers.getEnvironmentForID("LN"));
        assertEquals("TEST", servers.getIMSEnvironmentID());
        // A new context on the same folder still reads TEST, so the change was written to disk.
        ServletContext again = ConfigFolders.contextWithManager(folder.getRoot());
        assertEquals("TEST", new ErpServerManager(again).getIMSEnvironmentID());
        ConfigFolders.stop(again);
    }

    @Test
    public void settingsAreSavedWithSecretsEncryptedAndShownMasked() throws Exception {
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml");
        context = ConfigFolders.contextWithManager(config);
        SettingsManager settings = new SettingsManager(context);
        assertEquals("", settings.getConsumerKey());
        // With no secret set, both read as empty rather than masked.
        assertEquals("", settings.getDummyConsumerSecret());

        settings.setConsumerKey("consumer");
        settings.setConsumerSecret("s3cret");
        settings.setKeystorePassword("changeit");
        settings.setCloudEnabled(true);
        // Saving with cloud enabled also puts an OAuth Authenticator into the context.
        assertTrue(settings.saveChanges());
        assertNotNull(context.getAttribute("com.branerix.erpln.util.oauth.Authenticator"));

        String saved = new String(Files.readAllBytes(new File(config, "c4wsProperties.xml").toPath()), StandardCharsets.UTF_8);
        // Neither secret may appear in clear in the saved file.
        assertFalse(saved, saved.contains("s3cret") || saved.contains("changeit"));
        SettingsManager reread = new SettingsManager(context);
        assertEquals("consumer", reread.getConsumerKey());
        // Saved secrets are shown as ten question marks.
        assertEquals("??????????", reread.getDummyConsumerSecret());
        assertEquals("??????????", reread.getDummyKeystorePassword());
        assertTrue(reread.isCloudEnabled());
        // With cloud enabled, LN, the only connection point, is the cloud environment.
        assertEquals("LN", new ErpServerManager(context).getCloudEnvironmentID());

        // Saving the mask back counts as no change: the properties manager still returns the
        // original secret.
        reread.setConsumerSecret("??????????");
        assertTrue(reread.saveChanges());
        assertEquals("s3cret", ((C4WSPropertiesManager) context.getAttribute(C4WSPropertiesManager.class.getName())).getProperties().getConsumerSecret());
    }
}
