/*
 * Tests AudioCacheService's own behaviour with Host as the device. The tests cover the
 * notification channel, a bound client reading and setting items, and deleting cached files,
 * including a file that cannot be deleted. They also cover least-recently-used eviction in a
 * two-item map and the naming of cache paths. cachedFile gives the tests a real file on disk
 * behind a cached item.
 */
package com.zalsavo.MurottalAlquranOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** A cached item of the service whose file exists at the path in its cache directory. */
    static File cachedFile(AudioCacheService service, String url) throws Exception {
        File file = new File(service.getCacheDirectory(), url.substring(url.lastIndexOf('/') + 1));
        // The cache directory may not exist yet on the fresh storage Host mounts.
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.cacheMap.setPath(url, file.getAbsolutePath());
        service.markItem(url, true);
        return file;
    }

    @Test
    public void startMakesTheNotificationChannel() {
        Host host = new Host();
        // The service is expected to create the audio_cache channel during START, named by the
        // audio_manager_notification_channel string.
        NotificationChannel channel = ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItems() {
        Host host = new Host();
        // onBind's binder is a LocalBinder, so the client gets the service object itself, used
        // here through AudioCacheProvider.
        AudioCacheProvider cache = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((cacheKey, status) -> heard.add(cacheKey + " " + status));
        String url = "http://127.0.0.1/003.mp3";
        // The path is set on the map directly, so the file-name and path reads below have a value
        // to return.
        host.service.cacheMap.setPath(url, cache.getCacheDirectory() + "/003.mp3");

        cache.markItem(url, true);
        cache.setItemStatus(url, 40, CacheItem.Status.DOWNLOADING);
        // Progress 70 replaces the 40 set with the status, and since the status does not change
        // again the listener hears one change.
        cache.setItemProgress(url, 70);
        host.run();

        assertTrue(cache.hasItem(url) && cache.isCached(url));
        assertFalse(cache.hasItem("http://127.0.0.1/004.mp3"));
        assertEquals(70, cache.getItem(url).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);
        assertEquals("003.mp3", cache.getItemFileName(url));
        assertEquals(new File(cache.getCacheDirectory(), "003.mp3").getAbsolutePath(), cache.getItemPath(url));
        assertEquals(List.of(url + " DOWNLOADING"), heard);
        Intent change = host.sent("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.STATUS"));
        assertEquals(url, change.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Host host = new Host();
        String url = "http://127.0.0.1/005.mp3";
        File file = cachedFile(host.service, url);
        host.service.setItemStatus(url, CacheItem.Status.DOWNLOADED);

        host.send(new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.DELETE")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", url));

        assertFalse(file.exists());
        assertFalse(host.service.isCached(url));
        // After deletion the item is expected to stay known, back in READY and no longer cached.
        assertEquals(CacheItem.Status.READY, host.service.getItem(url).status);
        Intent deleted = host.sent("DELETED").get(0);
        assertEquals(url, deleted.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH"));
    }

    @Test
    public void deleteKeepsWhatIsNotCachedOrCannotGo() throws Exception {
        Host host = new Host();
        String url = "http://127.0.0.1/006.mp3";
        File file = cachedFile(host.service, url);
        host.service.markItem(url, false);
        // An item that is not cached is refused, and its file stays.
        assertFalse(host.service.deleteItem(url));
        host.run();
        assertTrue(file.exists());

        host.service.markItem(url, true);
        // Replacing the file with a non-empty directory makes File.delete fail.
        file.delete();
        file.mkdir();
        new File(file, "inside").createNewFile();
        // The request is accepted, yet the directory is expected to remain, the item to stay
        // cached and an ERROR to carry unable_to_delete_file with the path.
        assertTrue(host.service.deleteItem(url));
        host.run();

        assertTrue(file.exists());
        assertTrue(host.service.isCached(url));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getAbsolutePath()),
            host.sent("ERROR").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE"));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedItem() throws Exception {
        // A map of capacity 2 is registered under small.cache before the service starts, and
        // loading that name makes it the map the service works on.
        AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(2, null));
        Host host = new Host();
        host.send(new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.LOAD_CACHE")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", "small.cache"));
        File first = cachedFile(host.service, "http://127.0.0.1/007.mp3");
        File second = cachedFile(host.service, "http://127.0.0.1/008.mp3");
        // Reading 007 makes it the most recently used, so 008 becomes the eldest.
        host.service.isCached("http://127.0.0.1/007.mp3");

        // A third item in a map of capacity 2 evicts the eldest, 008, deleting its cached file and
        // broadcasting DELETED.
        File third = cachedFile(host.service, "http://127.0.0.1/009.mp3");
        host.run();

        assertTrue(first.exists() && third.exists());
        assertFalse(second.exists());
        assertFalse(host.service.hasItem("http://127.0.0.1/008.mp3"));
        Intent deleted = host.sent("DELETED").get(0);
        assertEquals("http://127.0.0.1/008.mp3", deleted.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        assertEquals(second.getAbsolutePath(), deleted.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH"));
    }

    @Test
    public void cachePathsKeepTheNameAndStayDistinct() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        // Both URLs end in 001.mp3, so only the UUID prefix keeps the two paths apart.
        String first = map.createPath("http://127.0.0.1/alafasy/001.mp3");
        String second = map.createPath("http://127.0.0.1/sudais/001.mp3");

        assertTrue(first.startsWith(map.getDirectory()) && first.endsWith("001.mp3") && second.endsWith("001.mp3"));
        assertNotEquals(first, second);
    }
}
