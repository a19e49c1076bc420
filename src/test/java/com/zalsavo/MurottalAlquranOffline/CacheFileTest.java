/*
 * Tests saving and loading the cache file through AudioCacheService intents. Results are checked
 * in the broadcasts that Host collects and by reading the written file back with
 * AudioCacheMap.load. Covered cases: a save skipped when nothing changed, loads of missing and
 * malformed files, a load queued behind a running save, and merging an old file through
 * AudioCacheLoader.
 */
package com.zalsavo.MurottalAlquranOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    /**
     * A SAVE_CACHE intent naming the target file in the FILENAME extra; load below builds the
     * matching LOAD_CACHE intent.
     */
    static Intent save(String fileName) {
        return new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.SAVE_CACHE")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
    }

    static Intent load(String fileName) {
        return new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.LOAD_CACHE")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
    }

    /** The items that the app's private file holds, read as the loader reads them. */
    static AudioCacheMap saved(Host host, String fileName) throws Exception {
        // A fresh map holds only what the file holds, apart from anything the service keeps in
        // memory.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(host.app, fileName);
        return map;
    }

    @Test
    public void saveWritesTheItems() throws Exception {
        Host host = new Host();
        // A save with no file name is expected to broadcast no SAVED.
        host.send(new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.SAVE_CACHE"));
        assertTrue(host.sent("SAVED").isEmpty());

        File file = ServiceTest.cachedFile(host.service, "http://127.0.0.1/010.mp3");
        host.service.setItemStatus("http://127.0.0.1/010.mp3", 100, CacheItem.Status.DOWNLOADED);
        // The same ONLY_IF_CHANGED save is sent twice with nothing changed in between, so exactly
        // one SAVED is expected.
        host.send(save("saved.cache").putExtra("com.zalsavo.MurottalAlquranOffline.extra.ONLY_IF_CHANGED", true));
        host.send(save("saved.cache").putExtra("com.zalsavo.MurottalAlquranOffline.extra.ONLY_IF_CHANGED", true));

        assertEquals(1, host.sent("SAVED").size());
        assertEquals("saved.cache", host.sent("SAVED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME"));
        CacheItem item = saved(host, "saved.cache").getItem("http://127.0.0.1/010.mp3");
        assertTrue(item.cached);
        assertEquals(file.getAbsolutePath(), item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(100, item.progress);
    }

    @Test
    public void loadMakesTheFileCurrent() throws Exception {
        Host first = new Host();
        File file = ServiceTest.cachedFile(first.service, "http://127.0.0.1/011.mp3");
        first.send(save("loaded.cache"));
        AudioCacheService.registerCacheMap("loaded.cache", null); // a new process holds no maps

        Host host = new Host();
        // never.cache does not exist, and broken.cache's single line has no tab, so it splits into
        // one field and load fails on the second field; each load is expected to give one ERROR,
        // two in all.
        host.send(load("never.cache"));
        Files.write(host.app.getFileStreamPath("broken.cache").toPath(), "not an index".getBytes());
        host.send(load("broken.cache"));
        assertEquals(2, host.sent("ERROR").size());
        host.send(load("loaded.cache"));

        assertEquals("loaded.cache", host.sent("LOADED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME"));
        assertTrue(host.service.isCached("http://127.0.0.1/011.mp3"));
        assertEquals(file.getAbsolutePath(), host.service.getItemPath("http://127.0.0.1/011.mp3"));
        // A successful load is expected to make that file the service's current one.
        assertEquals("loaded.cache", host.service.currentFileName);
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() {
        Host host = new Host();
        host.service.markItem("http://127.0.0.1/012.mp3", true);
        // Calling onStartCommand directly, without run, lets the load arrive while the save is
        // still pending.
        host.service.onStartCommand(save("first.cache"), 0, 1);
        host.service.onStartCommand(load("second.cache"), 0, 2);

        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // Only AudioCacheSaver has been started so far, so the load is expected to wait for the
        // save.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.run();

        assertEquals("first.cache", host.sent("SAVED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME"));
        // second.cache was never written in this test, and exactly one ERROR is expected once the
        // save has finished.
        assertEquals(1, host.sent("ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFile() throws Exception {
        Host host = new Host();
        // The old file records 013 as cached and 014 as not cached, while the service marks 014 as
        // cached.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setCached("http://127.0.0.1/013.mp3", true);
        old.setCached("http://127.0.0.1/014.mp3", false);
        old.save(host.app, "old.cache");
        host.service.markItem("http://127.0.0.1/014.mp3", true);

        // AudioCacheLoader is started directly through Host.start rather than by sending the
        // service an intent.
        host.start(new Intent(host.app, AudioCacheLoader.class)
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", "old.cache")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE", true));
        host.run();

        assertTrue(host.service.isCached("http://127.0.0.1/013.mp3"));
        // 014 stays cached even though the old file recorded it as not cached.
        assertTrue(host.service.isCached("http://127.0.0.1/014.mp3"));
        // After merging, the old file is expected to be gone and a MAP_NOT_FOUND preference set
        // for its name.
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertTrue(host.app.getSharedPreferences(AudioCacheService.PREFS_NAME, 0).getBoolean(AudioCacheService.MAP_NOT_FOUND + "old.cache", false));
        assertEquals("old.cache", host.sent("LOADED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME"));
    }
}
