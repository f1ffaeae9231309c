/*
 * Checks that BoiExplorer finds business object managers in WEB-INF/lib jars. One jar holds the
 * compiled test classes, including sample.boi.ItemManager. The other jar has a name on the skip
 * list and holds one class entry with no bytes. The servlet context is a proxy that answers every
 * call with the folder root plus its first argument.
 */
package com.branerix.erpln.soap.boi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoiExplorerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a jar with the given entry names; with classes null each entry is left empty,
     * otherwise its bytes are copied from classes/entry.
     */
    private static void jar(File file, Path classes, String... entries) throws Exception {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                jar.putNextEntry(new JarEntry(entry));
                if (classes != null) {
                    Files.copy(classes.resolve(entry), jar);
                }
            }
        }
    }

    @Test
    public void findsTheManagersInWebInfLib() throws Exception {
        File lib = folder.newFolder("WEB-INF", "lib");
        // Where sample.boi.ItemManager was loaded from; Files.walk below expects a directory of
        // class files.
        Path classes = Paths.get(Class.forName("sample.boi.ItemManager").getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            jar(new File(lib, "items.jar"), classes, files.filter(Files::isRegularFile)
                .map(p -> classes.relativize(p).toString().replace(File.separatorChar, '/')).toArray(String[]::new));
        }
        // a jar of the skip list is not read
        jar(new File(lib, "axis.jar"), null, WSDLGeneratorTest.Orders.class.getName().replace('.', '/') + ".class");
        final String root = folder.getRoot().getPath();
        // Every method returns root + args[0], so a path like /WEB-INF/lib maps to the real
        // folder; a call with no arguments would fail.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ServletContext.class}, (proxy, method, args) -> root + args[0]);

        // getInstance returns one shared explorer, and initialize fills it from this context.
        BoiExplorer explorer = BoiExplorer.getInstance();
        explorer.initialize(context);
        // Exactly one manager is found, named Item, and the name-to-class lookup works in both
        // directions.
        assertEquals(1, explorer.getBois().size());
        assertEquals("sample.boi.ItemManager", explorer.getClassName("Item"));
        assertEquals("Item", explorer.getBoiName("sample.boi.ItemManager"));
    }
}
