/*
 * Declares the cache operations that callers use on entries addressed by a string cache key, with
 * StatusListener as the callback for status changes.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.PendingIntent;

public interface AudioCacheProvider {
    /**
     * The callback gets the key together with its new status, so one listener can follow every
     * entry.
     */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    boolean deleteItem(String cacheKey);

    boolean download(String cacheKey);

    /**
     * Takes a URL rather than a cache key, along with flags for overwriting and autoplay and an
     * optional intent for autoplay.
     */
    boolean startDownload(String fromURL, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    CacheItem getItem(String cacheKey);

    String getItemFileName(String cacheKey);

    String getItemPath(String cacheKey);

    boolean hasItem(String cacheKey);

    boolean isCached(String cacheKey);

    void markItem(String cacheKey, boolean enabled);

    void setItemProgress(String cacheKey, int progress);

    void setItemStatus(String cacheKey, int progress, CacheItem.Status status);

    void setItemStatus(String cacheKey, CacheItem.Status status);

    void setStatusListener(StatusListener listener);
}
