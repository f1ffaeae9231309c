/*
 * Checks that the ignore-metadata flag of AdditionalSettings survives a save and a fresh
 * initialize from the same folder, is matched by exact case, and can be removed again. The class
 * is used through static methods, so each initialize reloads the state that the next checks see.
 */
package com.branerix.erpln.soap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdditionalSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ignoreMetadataIsSavedInExtraProperties() {
        AdditionalSettings.initialize(folder.getRoot().getPath());
        assertFalse(AdditionalSettings.isIgnoreMetadata("Orders"));
        AdditionalSettings.setIgnoreMetadata("Orders", true);
        // save writes extra.properties into the folder given to initialize and reports success.
        assertTrue(AdditionalSettings.save());
        assertTrue(new File(folder.getRoot(), "extra.properties").isFile());

        AdditionalSettings.initialize(folder.getRoot().getPath());
        assertTrue(AdditionalSettings.isIgnoreMetadata("Orders"));
        // Names are case-sensitive: orders is not Orders.
        assertFalse(AdditionalSettings.isIgnoreMetadata("orders"));
        assertTrue(AdditionalSettings.removeIgnoreMetadata("Orders"));
        AdditionalSettings.save();
        AdditionalSettings.initialize(folder.getRoot().getPath());
        // The removal took effect only because it was saved before the reload.
        assertFalse(AdditionalSettings.isIgnoreMetadata("Orders"));
    }
}
