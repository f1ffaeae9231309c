/*
 * Captures System.out while AppReleaseInfo.main runs with the -t flag and checks that the printed
 * text holds the project, version, build number, company and build time lines.
 */
package com.lanbelor.releaseinfo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReleaseInfoTest {

    @Test
    public void mainWithTextFlagPrintsTheReleaseText() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            com.lanbelor.releaseinfo.sts.AppReleaseInfo.main(new String[] {"-t"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("Project: STS"));
        assertTrue(text, text.contains("Version: 6.0.0"));
        assertTrue(text, text.contains("Build number: 1929"));
        assertTrue(text, text.contains("Company: Examplesoft GmbH."));
        assertTrue(text, text.contains("Build time stamp: 2025-04-24T12:18:57Z"));
    }
}
