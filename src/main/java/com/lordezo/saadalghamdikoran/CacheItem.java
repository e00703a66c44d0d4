/*
 * A mutable record of one URL's cache state, whose defaults are no file name, zero progress, READY
 * and not downloaded.
 */
package com.lordezo.saadalghamdikoran;

/**
 * What the audio cache keeps for one URL: the name of its file in the cache directory, the
 * download progress, the status and whether the file has been downloaded.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public int progress;
    public Status status = Status.READY;
    public boolean downloaded;

    /** An item for a URL the cache does not hold. */
    public static CacheItem empty() {
        // Each call makes a new instance, so a caller cannot change one shared by others.
        return new CacheItem();
    }
}
