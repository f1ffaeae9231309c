/*
 * Tests how C4WSPropertiesManager finds its configuration folder and how C4WSProperties reads and
 * saves the example configuration. A JNDI factory built on a proxy and the ConfigFolders servlet
 * context take the place of a container. A static field and a system property feed the lookups,
 * and tearDown resets both and stops the last manager's file watchdog so the next test starts
 * clean. The tests cover the folder lookup order, environments and connection specs, encryption of
 * a cleartext secret on save, saving an environment twice, and the default keystore path.
 */
package com.branerix.erpln.c4ws.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.ConnectionSpecImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.resource.ResourceException;
import javax.naming.spi.InitialContextFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class C4WSPropertiesManagerTest {

    private static final String CONFIG_PROPERTY = "com.branerix.c4ws.configLocation";
    static String jndiFolder;

    /** Answers java:comp/env/configLocation with jndiFolder. */
    public static class Jndi implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // The proxy answers only a lookup of that exact name; every other Context call returns
            // null, and a null jndiFolder makes the lookup yield null.
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> "lookup".equals(method.getName()) && "java:comp/env/configLocation".equals(args[0]) ? jndiFolder : null);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private C4WSPropertiesManager manager;

    @After
    public void tearDown() {
        System.clearProperty(CONFIG_PROPERTY);
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        jndiFolder = null;
        if (manager != null) {
            manager.stopFileChangeWatchdog();
        }
    }

    private String configFolder(Map<String, String> parameters) {
        // The field is set before getProperties so that, if that call throws, tearDown still stops
        // this manager's watchdog.
        manager = new C4WSPropertiesManager(ConfigFolders.context(parameters, "/webapp/WEB-INF"));
        String result = manager.getProperties().getConfigFolder();
        manager.stopFileChangeWatchdog();
        return result;
    }

    @Test
    public void folderIsFoundByInitParameterThenJndiThenSystemPropertyThenWebInf() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ConfigPath", "/a");
        parameters.put("configLocation", "/b");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        jndiFolder = "/c";
        System.setProperty(CONFIG_PROPERTY, "/d");

        // All four sources are set, and each step removes the one that won, so the next must
        // answer: init parameter ConfigPath, init parameter configLocation, JNDI, the system
        // property, then the real path of WEB-INF.
        assertEquals("/a", configFolder(parameters));
        parameters.remove("ConfigPath");
        assertEquals("/b", configFolder(parameters));
        parameters.clear();
        assertEquals("/c", configFolder(parameters));
        jndiFolder = null;
        assertEquals("/d", configFolder(parameters));
        System.clearProperty(CONFIG_PROPERTY);
        assertEquals("/webapp/WEB-INF", configFolder(parameters));
    }

    @Test
    public void exampleIsLoadedAndCleartextSecretsAreEncryptedOnUpdate() throws Exception {
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml");
        File file = new File(config, "c4wsProperties.xml");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Puts a cloud section with a cleartext consumer secret just before the closing root tag,
        // so the update below has a secret to encrypt.
        Files.write(file.toPath(), xml.replace("</c4ws>",
                "<cloud><consumersecret cleartext=\"true\">s3cret</consumersecret></cloud></c4ws>").getBytes(StandardCharsets.UTF_8));

        // The manager is taken from the context attribute, where contextWithManager stored it
        // under its class name.
        manager = (C4WSPropertiesManager) ConfigFolders.contextWithManager(config).getAttribute(C4WSPropertiesManager.class.getName());
        C4WSProperties properties = manager.getProperties();
        assertEquals(config.getPath(), properties.getConfigFolder());
        assertEquals("LN", properties.getIMSEnvironmentID());
        LNEnvironment environment = properties.getEnvironmentForID("LN");
        assertEquals("127.0.0.1", environment.getHost());
        assertEquals(7150, environment.getPort());
        assertEquals("c4ws", environment.getCleartextPassword());
        assertTrue(properties.isHealthy());
        assertTrue(properties.isJsonSupported());
        ConnectionSpecImpl spec = properties.getConnectionSpec("LN");
        assertEquals("LN", spec.getConnectionPoint());
        // Backend, port, activation type and password are joined into one string so a single
        // assert checks the spec built for LN.
        assertEquals("127.0.0.1:7150 socket c4ws", spec.getBackend() + ":" + spec.getPort() + " " + spec.getActivationType() + " " + spec.getPassword());
        assertEquals("baanlogin_ssl", properties.getLNRestConnectionSpec(true).getActivationType());
        assertEquals("socket", properties.getIMSConnectionSpec().getActivationType());
        // A connection point absent from the mapping must throw a ResourceException whose message
        // names it.
        try {
            properties.getConnectionSpec("NOPE");
            fail("unmapped connection point");
        } catch (ResourceException e) {
            assertTrue(e.getMessage().contains("NOPE"));
        }

        // After the file is written again, the cleartext secret must be gone from it yet still
        // readable from the manager's properties and from a fresh parse of the file.
        manager.updateProperties();
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(saved, saved.contains("s3cret"));
        assertEquals("s3cret", manager.getProperties().getConsumerSecret());
        assertEquals("s3cret", new C4WSProperties(file).getConsumerSecret());
    }

    @Test
    public void environmentSavedWithoutHostIsReplacedOnTheNextSave() throws Exception {
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml");
        C4WSProperties properties = new C4WSProperties(new File(config, "c4wsProperties.xml"));
        LNEnvironment environment = properties.getEnvironmentForID("LN");
        // LN is saved first with a null host, then again with a host and port 7151; reading it
        // back must give the second save.
        environment.setHost(null);
        properties.setEnvironmentForID("LN", environment);
        environment.setHost("127.0.0.1");
        environment.setPort(7151);
        properties.setEnvironmentForID("LN", environment);
        assertEquals(7151, properties.getEnvironmentForID("LN").getPort());
    }

    @Test
    public void keystoreDefaultsToTheKeystoresFolderBesideTheReferenceFile() throws Exception {
        File config = ConfigFolders.copyExample(folder.getRoot(), "c4wsProperties.xml");
        C4WSProperties properties = new C4WSProperties(new File(config, "c4wsProperties.xml"));
        // The expected path is keystores/ln-ui.jks under the folder of the properties file, made
        // absolute.
        assertEquals(new File(config, "keystores/ln-ui.jks").getAbsolutePath(), properties.getKeyStorePath());
    }
}
