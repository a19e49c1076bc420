/*
 * Holds one cache entry as a mutable record of its path, cached flag, status and progress. It has
 * a copy constructor, and empty() gives the default values.
 */
package com.zalsavo.MurottalAlquranOffline;

public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path;
    public boolean cached;
    public Status status;
    public int progress;

    CacheItem(String path, boolean cached, Status status, int progress) {
        this.path = path;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Copies field by field. The path String is shared, which is harmless because Strings are
     * immutable.
     */
    CacheItem(CacheItem other) {
        this(other.path, other.cached, other.status, other.progress);
    }

    /**
     * Builds a new instance on each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, Status.READY, 0);
    }
}
