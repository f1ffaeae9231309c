/*
 * Checks that one run of RetentionCacheChecker over a RetentionMap and a folder drops cache
 * entries and files left untouched for more than a day and keeps the recent ones. Files are aged
 * by moving their modification times back, and cache entries by moving their retrieval stamps
 * back.
 */
package com.branerix.erpln.ir.connector.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetentionCacheCheckerTest {
    /**
     * One hour in milliseconds; ages of 25 and 48 hours fall past a day, and ages of 0 or one hour
     * fall within it.
     */
    private static final long HOUR = 3600000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Makes the parent folders first so nested paths work, then creates an empty file and sets its
     * modification time age milliseconds before now; age 0 means just changed.
     */
    private File file(String path, long age) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void removesWhatWasNotRetrievedOrChangedForADay() throws Exception {
        RetentionMap<String, Datafile> cache = new RetentionMap<>();
        Datafile old = new Datafile("old");
        Datafile read = new Datafile("read");
        cache.put("old", old);
        cache.put("read", read);
        cache.put("fresh", new Datafile("fresh"));
        // Both entries now look unread for 25 hours, and the entry named fresh keeps the stamp it
        // was created with; only the entry named read is refreshed, by the get below.
        old.setLastRetrievalTimeStamp(System.currentTimeMillis() - 25 * HOUR);
        read.setLastRetrievalTimeStamp(System.currentTimeMillis() - 25 * HOUR);
        // A cache hit counts as a retrieval.
        cache.get("read");
        // These field files are themselves new, so whether they survive follows their cache entry:
        // the file of the dropped entry goes and the file of the read entry stays.
        File oldFields = file("old-f", 0);
        File readFields = file("read-f", 0);
        File stalePdf = file("stale.pdf", 48 * HOUR);
        File freshPdf = file("fresh.pdf", HOUR);
        // Images in nested folders, including one below a tenant folder, are aged like files at
        // the root and must be removed or kept by age as well.
        File staleImage = file("image/hash/combo/1_a.gif", 48 * HOUR);
        File freshImage = file("image/hash/combo/1_b.gif", HOUR);
        File staleTenantImage = file("tenant/image/x.png", 48 * HOUR);

        new RetentionCacheChecker(cache, folder.getRoot().getPath()).run();

        assertEquals(new HashSet<>(Arrays.asList("read", "fresh")), cache.keySet());
        assertFalse(oldFields.exists());
        assertTrue(readFields.exists());
        assertFalse(stalePdf.exists());
        assertTrue(freshPdf.exists());
        assertFalse(staleImage.exists());
        assertTrue(freshImage.exists());
        assertFalse(staleTenantImage.exists());
    }
}
