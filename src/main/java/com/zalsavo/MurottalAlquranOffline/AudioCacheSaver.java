/*
 * Saves the AudioCacheMap registered under the FILENAME extra to the file of that name, running as
 * a foreground service while it works. It broadcasts SAVED, CANCELLED or ERROR locally with the
 * file name echoed back.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to the app's private file of that name. */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, so volatile makes the
     * change visible there.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command promotes the service to the foreground with a minimal notification
        // on the "audio_cache" channel before the intent is queued.
        this.startForeground(R.id.audio_cache_saver_notification,
            new android.support.v4.app.NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // A stop seen here skips the save and reports CANCELLED, but a save that is already
        // running is not interrupted.
        if(this.stopped) {
            result = "CANCELLED";
        }
        else if(map == null) {
            // No registered map means there is nothing to write, so no file is touched.
            result = "ERROR";
        }
        else {
            try {
                map.save(this, fileName);
            }
            catch(IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
