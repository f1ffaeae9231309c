/*
 * Checks that XmlUtil.convertStringToNode does not expand an external entity that names a local
 * file: either parsing fails, or the resulting text lacks the file's content.
 */
package com.branerix.erpln.util;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void externalEntitiesAreNotRead() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.write(secret.toPath(), "TOPSECRET".getBytes(StandardCharsets.UTF_8));
        // The DOCTYPE declares entity e as the file's URI, and &e; in the element would pull the
        // file's text into the node.
        String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><a>&e;</a>";
        String text;
        try {
            text = XmlUtil.convertStringToNode(xml).getTextContent();
        } catch (Exception e) {
            text = String.valueOf(e.getMessage());
        }
        assertFalse(text, text.contains("TOPSECRET"));
    }
}
