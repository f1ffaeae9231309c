/*
 * Test helpers that build installation media, create engines and handle files. create copies the
 * C4WS templates and copy list from the build output and zips a minimal war. It also writes an
 * InstallableUnits.xml that lists Tomcat from the build's own folder and C4WS from the new media
 * folder. engine opens the install log and sets the engine's defaults. read and write use UTF-8,
 * and textFields collects a panel's text fields in layout order.
 */
package com.branerix.install.c4ws;

import com.branerix.install.engine.InstallerEngine;
import com.branerix.install.utils.LogFile;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextField;

/** Installation media for the tests: Tomcat from the build's media, C4WS with a small war. */
final class TestMedia {

    /**
     * A minimal empty web.xml, so the context params found after install come from the installer.
     */
    static final String WEB_XML = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"></web-app>";

    static File create(File dir) throws Exception {
        File built = new File("target/installer");
        File c4ws = new File(dir, "c4ws");
        new File(c4ws, "config").mkdirs();
        // Only these three files are copied. Each must exist under target/installer/c4ws, or
        // Files.copy throws.
        for (String name : new String[] { "CopyList.txt", "config/c4ws.tpl", "config/c4wsProperties.tpl" }) {
            Files.copy(new File(built, "c4ws/" + name).toPath(), new File(c4ws, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Closing the stream in try-with-resources ends the last entry and writes the zip
        // directory. putNextEntry ends the entry before it.
        try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(c4ws, "c4ws.war")))) {
            String[][] entries = { { "WEB-INF/web.xml", WEB_XML }, { "WEB-INF/log4j.xml", "<log4j:configuration/>" },
                    { "WEB-INF/log4j.dtd", "<!ELEMENT log4j:configuration ANY>" } };
            for (String[] entry : entries) {
                war.putNextEntry(new ZipEntry(entry[0]));
                war.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Tomcat's Dir is an absolute path into the build output, while C4WS's Dir is the relative
        // name of the c4ws folder made above in this media folder.
        String table = "<units><unit Key=\"Tomcat\" Name=\"Tomcat\" Dir=\"" + new File(built, "tomcat").getAbsolutePath()
                + "\" Version=\"9.0.98\" Build=\"98\" Type=\"webserver\"/>"
                + "<unit Key=\"c4ws\" Name=\"C4WS\" Dir=\"c4ws\" Version=\"1.0.0\" Build=\"1\" Type=\"adapter\"/></units>";
        Files.write(new File(dir, "InstallableUnits.xml").toPath(), table.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static InstallerEngine engine(File media, File installDir) throws Exception {
        installDir.mkdirs();
        // The log is opened in the install folder before the engine is created.
        LogFile.open(new File(installDir, "install.log").getPath());
        InstallerEngine engine = new InstallerEngine();
        engine.setDefaults(media, installDir);
        return engine;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text fields of a panel, in order. */
    static void textFields(Container container, List<JTextField> fields) {
        // JTextField is checked before Container because a JTextField is itself a Container and
        // would otherwise be descended into. A JPasswordField, being a JTextField, is counted in
        // its place.
        for (Component c : container.getComponents()) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            } else if (c instanceof Container) {
                textFields((Container) c, fields);
            }
        }
    }
}
