/*
 * Holds one cache's images keyed by image key, each wrapped in a CachedImage with its file name
 * and URL, plus a map of sensitivity labels. getImage yields only the URL, or null when the key is
 * absent, and putImage replaces any earlier entry under the same key.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.caching.RetentionMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Cache to store the images retrieved from different sessions.
 *
 *
 */
public class ImageCacheEntry {

    private static Logger logger = Logger.getLogger(ImageCacheEntry.class);

    private final RetentionMap<String, CachedImage> imageCache;

    private final Map<String, SensitivityLabel> sensitivyLabels;

    public ImageCacheEntry() {
        imageCache = new RetentionMap<>();
        sensitivyLabels = new HashMap<>();
    }

    /**
     * Returns the live map, so callers add and read labels on it directly.
     */
    public Map<String, SensitivityLabel> getSensitivyLabels() {
        return sensitivyLabels;
    }

    public String getImage(String imageKey) {
        CachedImage cachedImage = imageCache.get(imageKey);
        return cachedImage != null ? cachedImage.getImageURL() : null;
    }

    public void putImage(String imageKey, String imageFileName, String imageURL) {
        imageCache.put(imageKey, new CachedImage(imageKey, imageFileName, imageURL));
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Image '%s' stored in the image cache.", imageFileName));
        }
    }

    public CachedImage[] getAllImages() {
        // Copies the current values into a new array; later changes to the cache do not affect it.
        return imageCache.values().toArray(new CachedImage[imageCache.size()]);
    }

    public void removeImage(String imageFileName) {
        // Removes the entry stored under the given string and logs the removal even when no entry
        // was stored under it.
        imageCache.remove(imageFileName);
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Image file '%s' removed from cache.", imageFileName));
        }
    }
}
