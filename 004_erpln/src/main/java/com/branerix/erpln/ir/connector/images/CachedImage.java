package com.branerix.erpln.ir.connector.images;

/**
 * An image stored in the data folder: its cache key, its file name and the URL it is served at,
 * with the time it was last retrieved from the cache.
 */
public class CachedImage {

    private final String imageKey;
    private final String imageFileName;
    private final String imageURL;
    private long lastRetrievalTimeStamp;

    public CachedImage(String imageKey, String imageFileName, String imageURL) {
        this.imageKey = imageKey;
        this.imageFileName = imageFileName;
        this.imageURL = imageURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setLastRetrievalTimeStamp(long lastRetrievalTimeStamp) {
        this.lastRetrievalTimeStamp = lastRetrievalTimeStamp;
    }
}
