/*
 * Keeps per-URL audio cache records in a map capped at a fixed count, kept in access order. When
 * an insert goes past that count, the least recently used record is evicted, its file is deleted
 * if it was cached, and the deletion listener gets the result. Every read and write of the records
 * takes the map's lock, and setters create an empty record on first use, so a setter can itself
 * trigger an eviction. The status listener hears only real status changes. save and load turn the
 * records into tab-separated lines in an app-private file and back, least recently used first.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by cache key (the audio URL), least recently used first.
 * Saved in an app's private file as one line an item: key, path, cached, status and progress, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * Called after an evicted cached record's file deletion was tried; deleted carries the result
     * of File.delete.
     */
    public interface OnItemDeletedListener {
        void onItemDeleted(String cacheKey, String location, boolean deleted);
    }

    /**
     * With a capacity of zero each insert is evicted at once, so this map never keeps a record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheProvider.StatusListener statusListener;
    public OnItemDeletedListener itemDeletedListener;

    /**
     * Capacity: the most records kept before the eldest one is evicted.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, OnItemDeletedListener itemDeletedListener) {
        this.size = size;
        this.itemDeletedListener = itemDeletedListener;
        // The third argument true sets access order, so each get and put moves the key to the
        // newest end and the eldest entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after an insert: with size 2 and a third key added, size() is 3, so the
                // eldest is dropped and removed.
                if(this.size() <= AudioCacheMap.this.size) {
                    return false;
                }
                AudioCacheMap.this.drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only cached records have their file deleted and reported; uncached ones are evicted with no
     * listener call.
     */
    private void drop(String cacheKey, CacheItem item) {
        if(item.cached) {
            boolean deleted = new File(item.path).delete();
            if(this.itemDeletedListener != null) {
                this.itemDeletedListener.onItemDeleted(cacheKey, item.path, deleted);
            }
        }
    }

    /**
     * Inserting the empty record for an absent key may evict the least recently used record.
     */
    private CacheItem item(String cacheKey) {
        CacheItem item = this.items.get(cacheKey);
        if(item == null) {
            item = CacheItem.empty();
            this.items.put(cacheKey, item);
        }
        return item;
    }

    /**
     * containsKey is not an access, so unlike isCached and getPath this check leaves the eviction
     * order unchanged.
     */
    public synchronized boolean contains(String cacheKey) {
        return this.items.containsKey(cacheKey);
    }

    public synchronized boolean isCached(String cacheKey) {
        CacheItem item = this.items.get(cacheKey);
        return item != null && item.cached;
    }

    public synchronized void setCached(String cacheKey, boolean cached) {
        this.item(cacheKey).cached = cached;
    }

    public synchronized String getPath(String cacheKey) {
        CacheItem item = this.items.get(cacheKey);
        // An unknown key gives an empty string, so getFileName then gives an empty name.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String cacheKey, String path) {
        this.item(cacheKey).path = path;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MurottalAlquranOffline").getAbsolutePath();
    }

    /**
     * Same key, same path: .../alafasy/001.mp3 and .../sudais/001.mp3 both end in _001.mp3 but
     * differ by their name-based UUID prefix, and a URI with no path segment ends in _audio. The
     * path is not stored.
     */
    public String createPath(String cacheKey) {
        String name = Uri.parse(cacheKey).getLastPathSegment();
        String id = UUID.nameUUIDFromBytes(cacheKey.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(this.getDirectory(), id + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    public synchronized String getFileName(String cacheKey) {
        return new File(this.getPath(cacheKey)).getName();
    }

    public synchronized CacheItem getItem(String cacheKey) {
        CacheItem item = this.items.get(cacheKey);
        // A missing key gives a new empty record that is not inserted, so this read evicts
        // nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String cacheKey, int progress) {
        this.item(cacheKey).progress = progress;
    }

    /**
     * Progress is written even when the status is unchanged and no listener call follows.
     */
    public synchronized void setStatus(String cacheKey, int progress, CacheItem.Status status) {
        this.item(cacheKey).progress = progress;
        this.setStatus(cacheKey, status);
    }

    public synchronized void setStatus(String cacheKey, CacheItem.Status status) {
        CacheItem item = this.item(cacheKey);
        // The listener runs while this map's lock is held.
        if(item.status != status) {
            item.status = status;
            if(this.statusListener != null) {
                this.statusListener.onStatusChanged(cacheKey, status);
            }
        }
    }

    /** Puts the other map's items into this one; where both hold a key, the other's item stands. */
    public void merge(AudioCacheMap other) {
        // Entries are gathered under the other map's lock and inserted under this one's, so the
        // two locks are never held together; each insert may evict this map's eldest records and
        // delete their files.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized(this) {
            this.items.putAll(copies);
        }
    }

    /** Writes the items to the app's private file fileName. */
    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try(Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            // Iteration is not an access, so lines come out least recently used first and load
            // rebuilds that order.
            for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.progress + "\n");
            }
        }
    }

    /** Adds the items that save wrote to the app's private file fileName: FileNotFoundException when there is none. */
    public synchronized void load(Context context, String fileName) throws IOException {
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while((line = reader.readLine()) != null) {
                // Limit -1 keeps empty fields at the end of the line, so a line with four tabs
                // always splits into five fields.
                String[] fields = line.split("\t", -1);
                try {
                    // parseBoolean never throws and reads anything but true as false. A bad status
                    // name or number throws IllegalArgumentException, and a short line throws
                    // ArrayIndexOutOfBoundsException. Records read before a bad line stay in the
                    // map, and each put may evict.
                    this.items.put(fields[0], new CacheItem(fields[1], Boolean.parseBoolean(fields[2]),
                        CacheItem.Status.valueOf(fields[3]), Integer.parseInt(fields[4])));
                }
                catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    throw new IOException("not a cache item: " + line, e);
                }
            }
        }
    }
}
