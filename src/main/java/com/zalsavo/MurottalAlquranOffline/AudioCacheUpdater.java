/*
 * Records a finished download in the cache map for the AUDIO_CACHE_FILENAME extra. It uses the
 * registered map if there is one, loads the map from its file if not, and starts with an empty map
 * when that file does not exist. It then marks the key as cached with its path and DOWNLOADED
 * status, saves, and broadcasts SAVED with the path and autoplay extras, or ERROR if loading or
 * saving fails.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in the cache file that it was started for, when that file is not current. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(R.id.audio_cache_updater_notification,
            new android.support.v4.app.NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME");
        String cacheKey = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY");
        String path = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.PATH");
        Intent intent = new Intent("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so the in-memory copy matches what is saved. A
            // map loaded here is never registered.
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if(map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, fileName);
                }
                catch(FileNotFoundException e) {
                    // a new cache file
                }
            }
            // All three fields are set before the single save, so the file never holds a
            // half-updated entry.
            map.setCached(cacheKey, true);
            map.setPath(cacheKey, path);
            map.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            // These extras are added only when the save succeeds, so an ERROR broadcast carries
            // the key alone.
            intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.PATH", path);
            intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY",
                request.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra, and a missing intent passes
            // through as null.
            intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT",
                (android.os.Parcelable) request.getParcelableExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT"));
        }
        catch(IOException e) {
            // The same intent is reused with its action swapped, so the common extras below apply
            // to both outcomes.
            intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY", cacheKey);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
