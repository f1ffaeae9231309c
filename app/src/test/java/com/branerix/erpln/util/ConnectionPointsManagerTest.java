/*
 * Writes connectionpoints.xml files into a temporary folder and loads them with one
 * ConnectionPointsManager three times. The checks cover a plain point, an alias, an encrypted and
 * a clear password, and how later loads react to a rewritten and then a deleted file. Each load is
 * checked against the file as it stands at that moment, so the steps depend on their order.
 */
package com.branerix.erpln.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPointsManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String points) throws Exception {
        // Wraps the given elements in the root element; the callers write attributes in single
        // quotes, which XML allows.
        Files.write(file.toPath(), ("<connectionpoints>" + points + "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsPointsAndAliasesAndRereadsAChangedFile() throws Exception {
        File file = folder.newFile("connectionpoints.xml");
        write(file, "<connectionpoint name='LN' host='127.0.0.1' port='7150' maxconnections='5'>"
                + "<activation type='socket' company='100' user='u' password='" + PasswordEncryption.getEncryptionPassword("pw") + "'/>"
                + "</connectionpoint><connectionpoint name='PLAIN'><activation type='rexec' password='clear'/></connectionpoint>"
                + "<alias name='LN_200' linkto='LN' company='200'/>");
        ConnectionPointsManager manager = new ConnectionPointsManager();
        manager.setConnectionPointsLocation(file.getPath());
        manager.load();

        ConnectionPoint point = manager.getCP("LN");
        assertEquals("127.0.0.1", point.getHostName());
        assertEquals(7150, point.getPort());
        assertEquals(5, point.getMaxConnections());
        // The XML gives no reference count, so 1 is the value the manager uses when none is set.
        assertEquals(1, point.getMaxReferences());
        assertFalse(point.isAlias());
        assertEquals("socket", point.getActivation().getActivationType());
        assertEquals(100, point.getActivation().getActivationCompany());
        assertEquals("pw", point.getActivation().getActivationPassword());
        // An activation without a bse attribute yields null, not an empty string.
        assertNull(point.getActivation().getActivationBse());
        assertEquals("clear", manager.getCP("PLAIN").getActivation().getActivationPassword());
        ConnectionPoint alias = manager.getCP("LN_200");
        assertTrue(alias.isAlias());
        assertEquals("LN", alias.getLinkTo());
        // The alias keeps its own company of 200 and links to LN by name.
        assertEquals(200, alias.getBdeManagerCompany());
        // Three entries: the two points plus the alias, which counts as a connection point.
        assertEquals(3, manager.getConnectionPoints().size());

        write(file, "<connectionpoint name='OTHER' host='127.0.0.1' port='7151'/>");
        // Moves the modification time 2 s ahead so that a reload within the same second, on a file
        // system with coarse timestamps, still finds a newer file.
        file.setLastModified(file.lastModified() + 2000);
        manager.load();
        // A reload replaces the whole set: LN is gone, and a point with no activation element
        // returns null for its activation.
        assertNull(manager.getCP("LN"));
        assertNull(manager.getCP("OTHER").getActivation());
        assertTrue(file.delete());
        // After the file is deleted, a load leaves no points instead of keeping the old ones.
        manager.load();
        assertTrue(manager.getConnectionPoints().isEmpty());
    }
}
