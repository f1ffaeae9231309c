/*
 * The archive is opened in the constructor and stays open until closeArchiveFile, which the caller
 * must reach; unpackWar does this in a finally block. extract writes each entry below the target
 * folder, refusing entries that would land outside it, and adds the path of each written file to
 * the vector passed in.
 */
package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive (a distribution or a war) and records the extracted files.
 */
public class Unpack {

    private final ZipFile m_zip;
    private final Vector<String> m_installed;

    public Unpack(InstallerSupport support, String zipPath, Vector<String> installed) throws IOException {
        m_zip = new ZipFile(zipPath);
        m_installed = installed;
    }

    /**
     * Extracts every entry below destDir. Entries named in filter (path relative to destDir) are
     * kept when they already exist. Shell scripts are made executable.
     */
    public void extract(InstallerSupport support, String destDir, Hashtable<String, String> filter, String productKey)
            throws IOException {
        // The trailing separator keeps a sibling such as /opt/app2 from passing the prefix check
        // for /opt/app.
        String root = new File(destDir).getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = m_zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Filter keys are matched against this fixed-up name, not the raw entry name.
            String name = GeneralUtils.fixFileName(entry.getName());
            File target = new File(destDir, name);
            // An entry like "../x" resolves outside the root and stops extraction; entries already
            // written stay in place and stay recorded.
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("Entry outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // A filtered entry is still extracted when its file is missing; a skipped entry is not
            // recorded.
            if (filter != null && filter.containsKey(name) && target.exists()) {
                continue;
            }
            // Parent folders are created here because an archive need not hold directory entries,
            // or may list them after their files.
            target.getParentFile().mkdirs();
            try (InputStream in = m_zip.getInputStream(entry)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (name.endsWith(".sh")) {
                target.setExecutable(true);
            }
            // With a null list, the files are written but nothing is recorded.
            if (m_installed != null) {
                GeneralUtils.addToVectorIfNotExists(m_installed, target.getPath());
            }
        }
        LogFile.Log("Extracted " + m_zip.getName() + " to " + destDir + " for " + productKey, 0);
    }

    public void closeArchiveFile() throws IOException {
        m_zip.close();
    }
}
