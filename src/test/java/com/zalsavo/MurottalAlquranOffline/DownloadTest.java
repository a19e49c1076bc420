/*
 * Tests AudioCacheService downloads against a local HTTP server started fresh for each test. The
 * server answers by path and Accept header, so one server gives a good download, a 404 and a wrong
 * content type. Each test sends intents through Host, which runs the service and its helpers until
 * quiet, then checks the file on disk, the item's state, the broadcasts and that the service left
 * the foreground. It also covers skipping an already cached URL and a download that finishes after
 * another cache file became current.
 */
package com.zalsavo.MurottalAlquranOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Body of every non-HTML response: 16 bytes, a length the progress notification's maximum is
     * checked against.
     */
    private static final byte[] AUDIO = "ID3 a recitation".getBytes();

    private HttpServer server;
    /**
     * Counts every request the server receives, so a test can prove no second fetch happened.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML body and a text/html type; all others get AUDIO as
            // audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : audio ? 200 : 406, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        this.server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    static Intent download(String url) {
        return new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.DOWNLOAD")
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", url);
    }

    @Test
    public void downloadLandsInTheCache() throws Exception {
        Host host = new Host();
        // Loading a cache file first gives the service a file to save into, so the item can be
        // read back from downloads.cache afterwards.
        host.send(CacheFileTest.load("downloads.cache"));
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.PROGRESS");
        progress.addCategory("android.intent.category.DEFAULT");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Records the download notification at each PROGRESS broadcast, so shown[0] is the
        // notification at the first progress step.
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        String url = this.url("/001.mp3");
        List<Intent> played = new ArrayList<>();
        // A not-exported receiver for the play action counts how often the autoplay PendingIntent
        // fires; exactly one fire is expected.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("play"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.send(download(url)
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", true)
            .putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT", play));

        String path = host.service.getItemPath(url);
        assertTrue(path.startsWith(host.service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).status);
        assertTrue(CacheFileTest.saved(host, "downloads.cache").isCached(url));
        assertEquals(url, host.sent("DOWNLOADING").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        assertEquals(path, host.sent("DOWNLOADED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH"));
        assertEquals(1, played.size());
        assertEquals(host.service.getItemFileName(url), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification's progress maximum is expected to equal the served Content-Length, 16.
        assertEquals(AUDIO.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgain() {
        Host host = new Host();
        String url = this.url("/002.mp3");
        host.send(download(url));
        // Request count after the first download; asking for the cached URL again must leave it
        // unchanged.
        int fetched = this.requests.get();

        // download returns true for a cached URL, yet the only expected broadcast is
        // ALREADY_IN_CACHE.
        assertTrue(host.service.download(url));
        host.run();

        assertEquals(fetched, this.requests.get());
        assertEquals(url, host.sent("ALREADY_IN_CACHE").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() {
        Host host = new Host();
        // /missing.mp3 gets a 404 and /page.html gets text/html; each must end in ERROR with
        // neither the file nor its .part file left behind.
        for(String url : new String[] {this.url("/missing.mp3"), this.url("/page.html")}) {
            host.send(download(url));

            String path = host.service.getItemPath(url);
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(url).status);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertFalse(host.service.isCached(url));
        }
        List<Intent> errors = host.sent("ERROR");
        // Errors arrive in request order, so the first names the 404 and the second the text/html
        // type.
        assertTrue(errors.get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        Host host = new Host();
        host.send(CacheFileTest.load("a.cache"));
        String url = this.url("/015.mp3");
        // The download starts while a.cache is current, and b.cache is loaded before anything
        // runs, so the download finishes after the current file changed.
        host.service.onStartCommand(download(url), 0, 1);
        host.service.onStartCommand(CacheFileTest.load("b.cache"), 0, 2);
        host.run();

        // createPath depends only on the URL, so the expected path can be computed here.
        String path = host.service.cacheMap.createPath(url);
        AudioCacheMap a = CacheFileTest.saved(host, "a.cache");
        assertTrue(a.isCached(url));
        assertEquals(path, a.getPath(url));
        assertTrue(new File(path).exists());
        assertEquals(url, host.sent("DOWNLOADED").get(0).getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        // The finished item is expected in a.cache and not in the service's current map for
        // b.cache.
        assertFalse(host.service.isCached(url));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
