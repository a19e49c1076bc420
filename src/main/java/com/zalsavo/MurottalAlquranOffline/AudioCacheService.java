/*
 * Keeps an in-memory map of cached audio items, keyed by source URL, and runs everything through a
 * foreground-capable Android service. Each map is persisted under a file name by separate loader
 * and saver services. Downloads go through a FileDownloader service, with a progress notification
 * while they run. The service starts these helper services with intents and reacts to their
 * LocalBroadcastManager replies in four inner receivers, then re-announces outcomes as its own
 * AudioCache broadcasts. Shared state includes the static registry of maps by file name, the
 * current map and file name, the names of any load or save in flight, the pending-download set and
 * an active-download counter. onCreate must run before anything broadcasts, and a load requested
 * during a save is deferred until the saver replies.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients both through a LocalBinder from onBind and through action intents in
 * onStartCommand. It exposes the AudioCacheProvider operations on whichever map is current.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Receives the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR replies. A
     * MERGE_AND_DELETE reply means a secondary cache file was loaded to be folded into the current
     * map and then removed. Otherwise the reply concerns the load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set true only when a LOADED reply is accepted; it gates the lastChangeTime stamp and
            // the LOADED broadcast below.
            boolean ok;
            String action = intent.getAction();
            if("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                ok = false;
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // A LOADED reply with a null or empty file name is ignored entirely, so nothing is
                // broadcast.
                if(fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // The do/while(false) block lets each guard break out early with ok still
                        // false, so a rejected merge neither deletes anything nor broadcasts.
                        do {
                            if(fileName == null || fileName.length() == 0) {
                                break;
                            }
                            // Refuses to merge the current file into itself, which would otherwise
                            // delete the file backing the current map.
                            if(fileName.equals(AudioCacheService.this.currentFileName)) {
                                break;
                            }
                            // The map to merge is looked up in the static registry by file name;
                            // if nothing was registered under that name, there is nothing to
                            // merge.
                            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                            if(map == null) {
                                break;
                            }
                            // merge into current cacheMap and delete
                            if(map != null) {
                                // Rewires the loaded map's listeners to this service, so that
                                // deletions and status changes made through it are broadcast from
                                // here.
                                map.itemDeletedListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.statusListener;
                                // Calls merge on the loaded map with the current map as argument,
                                // then adopts the loaded map as current. When the two are already
                                // the same object, the merge is skipped.
                                if(map != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = map;
                                // Points the registry entry for the current file name at the
                                // adopted map, so later findCacheMap calls for the current file
                                // return the merged result.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            }
                            // delete this file
                            File f = AudioCacheService.this.getFileStreamPath(fileName);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, which is where this branch expects the merged file to
                            // live.
                            String location = f.getAbsolutePath();
                            if(f.exists()) {
                                // The file is deleted on a background task whose result is
                                // ignored, so a failed delete is not reported.
                                FileDeleteTask deleter =
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onDeleted(boolean ok) {}
                                    });
                                deleter.execute(location);
                            }
                            // Records the merged file as not found in this service's preferences,
                            // the same mark a FILE_NOT_FOUND merge reply leaves, so the file reads
                            // as gone from then on.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if(fileName != null && fileName.length() > 0) {
                                if(AudioCacheService.cacheMaps != null) {
                                    // Drops the merged file's registry entry, so findCacheMap
                                    // returns null for that name afterwards.
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                            }
                            ok = true;
                        } while(false);
                    }
                    else if(fileName.equals(AudioCacheService.this.currentFileName)) {
                        // A plain LOADED reply is accepted only for the current file. Replies for
                        // a file that is no longer current fall through with ok false and are
                        // dropped silently.
                        ok = true;
                        // With loadNew true, setCurrentFile takes the map the loader registered,
                        // merges the current map into it and adopts it. If no map was registered,
                        // setCurrentFile calls loadCache, which does not restart the loader while
                        // loadingFileName still holds this name.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if(fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            // A load deferred behind a save for this same file has now been
                            // satisfied, so it must not be started again when the saver replies.
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                    }

                    if(ok) {
                        // Stamping lastChangeTime makes hasChanges true, so the next saveIfChanged
                        // writes the merged or loaded state back out.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // A merge-and-delete is a side load and was never recorded in
                        // loadingFileName, so only a normal load clears the in-flight marker.
                        if(!mergeAndDelete) {
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // Only a cancel for the load actually in flight is reported; stale cancels for
                // other names leave loadingFileName untouched.
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // broadcast cancelled
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // During a merge-and-delete a missing file is only recorded, with no error
                // broadcast and no change to loadingFileName.
                if(intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE", false)) {
                    // mark it as not found
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // broadcast error
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // Errors from merge-and-delete loads are swallowed. Only an error for the
                // in-flight main load is broadcast and clears loadingFileName.
                if(!intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // broadcast error
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's SAVED, CANCELLED and ERROR replies. Each outcome for the in-flight save
     * clears savingFileName and then starts any load that loadCache deferred while the save ran.
     * Only SAVED moves lastSaveTime, so after a cancel or error hasChanges stays true and a later
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // A reply whose name differs from savingFileName belongs to an earlier or foreign
                // save and is ignored.
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // hasChanges compares lastChangeTime with lastSaveTime. For example, a change
                    // stamped at 1000 followed by a SAVED reply at 1500 leaves hasChanges false
                    // until the next change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // broadcast saved
                    AudioCacheService.this.broadcastSaved(fileName);
                    // savingFileName must be cleared before calling loadCache, because loadCache
                    // treats a non-empty savingFileName as "save running" and would only defer the
                    // load again.
                    AudioCacheService.this.savingFileName = "";

                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself when it starts the loader;
                        // the explicit reset after it also covers the case where that file was
                        // already loading and loadCache did nothing.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // broadcast cancelled
                    AudioCacheService.this.broadcastCancelled(fileName);
                    // As with SAVED, clearing the in-flight save comes before releasing the
                    // deferred load.
                    AudioCacheService.this.savingFileName = "";

                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // broadcast error
                    AudioCacheService.this.broadcastError();
                    // As with SAVED, clearing the in-flight save comes before releasing the
                    // deferred load.
                    AudioCacheService.this.savingFileName = "";

                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file other than the current one. Each outcome for a key pending
     * here releases one active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheKey;
            String action = intent.getAction();
            if("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY");
                if(cacheKey != null && cacheKey.length() > 0) {
                    String location = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.PATH");
                    // The autoplay PendingIntent is fired before any bookkeeping. A cancelled
                    // PendingIntent is ignored and does not stop the SAVED handling.
                    if(intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a key this service still tracks as pending decrements activeDownloads;
                    // otherwise the download is only re-announced.
                    if(AudioCacheService.this.isPending(cacheKey)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            // The pending set is set back to null when emptied, and isPending and
                            // addPending both handle the null case.
                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(cacheKey, location);
                        // activeDownloads counts calls to showForeground. When the last active
                        // download finishes, the map is saved if it changed and
                        // stopForeground(true) removes the progress notification.
                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            // The counter is clamped at zero, so a surplus decrement cannot leave
                            // it negative and delay stopForeground for a later download.
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(cacheKey, location);
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY");
                if(cacheKey != null && cacheKey.length() > 0) {
                    // Cancelled updater work releases its pending slot without any broadcast of
                    // its own.
                    if(AudioCacheService.this.isPending(cacheKey)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY");
                if(cacheKey != null && cacheKey.length() > 0) {
                    // Updater errors likewise release the pending slot and the foreground count
                    // without broadcasting an error.
                    if(AudioCacheService.this.isPending(cacheKey)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity argument given to every AudioCacheMap this service constructs.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Prefix for the preference keys written by markNotFound, one key per cache file name.
     */
    public static final String MAP_NOT_FOUND = "notfound_";
    /**
     * Name of the SharedPreferences file used by markNotFound.
     */
    public static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static registry of maps by cache file name, shared with anything that calls findCacheMap or
     * registerCacheMap. It is created lazily as a ConcurrentHashMap on the first registration and
     * stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map all item operations act on; it is null after onDestroy, which is why the accessors
     * check it.
     */
    AudioCacheMap cacheMap;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file whose load is in flight, or empty when none is. It stops loadCache
     * from starting a duplicate load and filters loader replies.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the cache file whose save is in flight, or empty when none is. While it is
     * non-empty, loadCache defers loads into pendingLoadFileName.
     */
    private String savingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads started or seen as DOWNLOADING by this service. It is null rather than
     * empty when nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Holds at most one deferred load; a second loadCache during the same save overwrites the
     * first request.
     */
    private String pendingLoadFileName;
    /**
     * Optional listener set through setStatusListener; statusListener calls it after broadcasting
     * each status change.
     */
    private AudioCacheProvider.StatusListener externalStatusListener;

    private AudioCacheMap.OnItemDeletedListener mapListener;
    private AudioCacheProvider.StatusListener statusListener;

    /**
     * Name under which the current map is saved and registered. It stays empty until
     * setCurrentFile runs, and while it is empty saveIfChanged passes an empty name that
     * startSaver ignores.
     */
    String currentFileName;

    private long lastSaveTime;
    /**
     * Compared with lastSaveTime by hasChanges; status changes and accepted loads move it forward.
     */
    private long lastChangeTime;
    /**
     * Assigned in onCreate; every broadcast method dereferences it, so none may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of showForeground calls not yet released by a finished, cancelled or failed download;
     * the service leaves the foreground when this reaches zero.
     */
    private int activeDownloads;

    /**
     * Builds the listeners and a first unregistered map before onCreate runs. That map gets its
     * status listener only in onCreate.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.pendingLoadFileName = "";
        // Turns a map's per-item delete outcome into a DELETED broadcast on success, or an ERROR
        // broadcast carrying a localized message that names the path on failure.
        this.mapListener = new AudioCacheMap.OnItemDeletedListener() {
            @Override
            public final void onItemDeleted(String cacheKey, String location, boolean deleted) {
                if(deleted) {
                    // broadcast deleted
                    AudioCacheService.this.broadcastDeleted(cacheKey, location);
                }
                else {
                    // broadcast unable to delete
                    AudioCacheService.this.broadcastError(cacheKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, location));
                }
            }
        };
        this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.mapListener);
        // Each status change stamps lastChangeTime (so hasChanges becomes true), broadcasts
        // STATUS_CHANGE with the status name and key, and then forwards to any external listener.
        statusListener = 
            new AudioCacheProvider.StatusListener() {
            @Override
            public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.STATUS", status.name());
                intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILE", cacheKey);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                
                if(AudioCacheService.this.externalStatusListener != null) {
                    AudioCacheService.this.externalStatusListener.onStatusChanged(cacheKey, status);
                }
            }
        };
    }

    /**
     * Creates the set on first use. Adding a key that is already pending leaves a single entry.
     */
    private void addPending(String cacheKey) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(cacheKey);
    }

    /**
     * Reported when a download request finds the item already cached with its file present;
     * carries the source key and the local path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", from);
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", from);
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", from);
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is the empty string rather than a key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one item, carrying its key in FILE and a human-readable message.
     */
    final void broadcastError(String cacheKey, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILE", cacheKey);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true once a deletion is accepted, not when it completes: the file is removed on a
     * background task, which later broadcasts DELETED or ERROR. Returns false when there is no
     * map, the key is empty, storage is unavailable or the item is not marked cached.
     */
    public final boolean deleteItem(String cacheKey) {
        if(this.cacheMap == null || (cacheKey == null || cacheKey.length() <= 0) || !StorageUtils.isAvailable() ||
            !this.cacheMap.isCached(cacheKey)) {
            return false;
        }

        // delete
        String location = this.cacheMap.getPath(cacheKey);
        // With no stored path the call still returns true but changes nothing.
        if(location != null && location.length() > 0) {
            File f = new File(location);
            if(f.exists()) {
                FileDeleteTask deleter = new FileDeleteTask(
                    new FileDeleteTask.Listener() {
                        @Override
                        public final void onDeleted(boolean ok) {
                            // on deleted
                            if(ok) {
                                // Runs in the delete task's callback. Only then is the item
                                // unmarked and reset to READY, so a failed delete leaves it marked
                                // as cached.
                                AudioCacheService.this.cacheMap.setCached(cacheKey, false);
                                AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.Status.READY);
                                // broadcast deleted
                                AudioCacheService.this.broadcastDeleted(cacheKey, location);
                            }
                            else {
                                AudioCacheService.this.broadcastError(cacheKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, location));
                            }
                        }
                    });
                deleter.execute(location);
            }
            else {
                // If the file is already gone, the map is updated at once and no DELETED broadcast
                // is sent.
                this.cacheMap.setCached(cacheKey, false);
                this.cacheMap.setStatus(cacheKey, CacheItem.Status.READY);
            }
        }

        return true;
    }

    public final boolean download(String cacheKey) {
        // Plain download: no overwrite, no autoplay and no PendingIntent.
        return this.startDownload(cacheKey, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was just started. Returns false when there is no map, the URL is empty or storage
     * is unavailable.
     */
    public final boolean startDownload(String fromURL, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in the pending set is not queued a second time, and the caller still gets
        // true.
        if (isPending(fromURL)) {
	        return true;
        }

        if(this.cacheMap != null) {
	        if(fromURL != null && fromURL.length() > 0) {
	            // Without overwrite, a cached item whose file still exists is reset to READY and
	            // reported as ALREADY_IN_CACHE. If the file has vanished, the request falls
	            // through to a fresh download.
	            if(!overwrite) {
		            if(this.cacheMap.isCached(fromURL)) {
		                String fileLocation = this.cacheMap.getPath(fromURL);
		                if(new File(fileLocation).exists()) {
		                    this.cacheMap.setStatus(fromURL, CacheItem.Status.READY);
		                    this.broadcastAlreadyInCache(fromURL, fileLocation);
		                    return true;
		                }
		            }
	            }

	            if(StorageUtils.isAvailable()) {
		            // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later
		            // moves the item to DOWNLOADING.
		            this.cacheMap.setStatus(fromURL, CacheItem.Status.QUEUED);

		            File dir = new File(this.cacheMap.getDirectory());
		            // mkdirs returns false when the directory already exists; that result is not
		            // checked.
		            dir.mkdirs();

		            // The map picks the target path and stores it, and the intent then reads it
		            // back from the map, so both agree on where the file lands.
		            String finalPath = this.cacheMap.createPath(fromURL);
		            this.cacheMap.setPath(fromURL, finalPath);

		            Intent download = new Intent(this, FileDownloader.class);
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", fromURL);
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", this.cacheMap.getPath(fromURL));
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.ACCEPT_HEADER", "audio/*");
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", autoplay);
		            // Tags the download with the current cache file name. When results arrive,
		            // FileDownloaderReceiver compares this tag with the then-current file to
		            // decide whether they belong to the current map.
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TIMESTAMP", System.currentTimeMillis());
		            if(autoplayIntent != null) {
		            	download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
		            }
		            download.putExtra("com.zalsavo.MurottalAlquranOffline.extra.OVERWRITE", false);

		            // text/html is passed to the downloader in its list of unacceptable MIME
		            // types.
		            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		            unacceptableMimeTypes.add("text/html");
		            download.putStringArrayListExtra("com.zalsavo.MurottalAlquranOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		            // The notification text is cleared because the shared builder still holds the
		            // file name from the previous download's progress.
		            Notification notification = getNotificationBuilder()
		            								.setContentText("")
		            								.build();
		            // showForeground increments activeDownloads before the downloader is started,
		            // so every later decrement has a matching increment.
		            showForeground(notification);
		            this.startService(download);

		            // The URL is added to the pending set only after the service is started; from
		            // then on, repeat requests return early at the isPending check.
		            this.addPending(fromURL);

		            return true;
	            }
	        }
        }

        return false;
    }

    /**
     * Returns the empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if(this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }

        return "";
    }

    public final CacheItem getItem(String cacheKey) {
        if(this.cacheMap != null) {
            return this.cacheMap.getItem(cacheKey);
        }

        // Returns CacheItem.empty() rather than null when there is no current map.
        return CacheItem.empty();
    }

    public final String getItemFileName(String cacheKey) {
        if(this.cacheMap != null) {
            return this.cacheMap.getFileName(cacheKey);
        }

        return "";
    }

    public final String getItemPath(String cacheKey) {
        if(this.cacheMap != null) {
            return this.cacheMap.getPath(cacheKey);
        }

        return "";
    }

    /**
     * Built lazily once and then mutated by every caller. Content text and progress persist
     * between uses until overwritten. It posts to the audio_cache channel, which onCreate creates
     * on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
	        notificationBuilder =
	                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	                		.setContentTitle(getString(R.string.status_downloading))
			                .setCategory(NotificationCompat.CATEGORY_SERVICE)
			                .setSmallIcon(android.R.drawable.stat_sys_download)
			                .setTicker("")
			                .setOnlyAlertOnce(true)
			                .setOngoing(true)
			                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean hasItem(String cacheKey) {
        if(this.cacheMap != null) {
            return this.cacheMap.contains(cacheKey);
        }

        return false;
    }

    private boolean hasChanges() {
        // True only when a change was stamped strictly after the last successful save; with both
        // timestamps at zero it is false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    public final boolean isCached(String cacheKey) {
        if(this.cacheMap != null) {
            return this.cacheMap.isCached(cacheKey);
        }

        return false;
    }

    final boolean isPending(String cacheKey) {
        // Null-safe: a null key or a null pending set both count as not pending.
        if(this.pendingDownloads != null && cacheKey != null) {
            return this.pendingDownloads.contains(cacheKey);
        }

        return false;
    }

    /**
     * There are three outcomes. While a save runs, the name is parked in pendingLoadFileName. If
     * that same name is already loading, nothing happens. Otherwise the loader is started and
     * loadingFileName records it. For example, while saving "a", loadCache("b") parks "b", and the
     * saver's reply later calls loadCache("b") to start it.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(this.savingFileName != null && this.savingFileName.length() > 0) {
                this.pendingLoadFileName = fileName;
            }
            else if(!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
                // loadingFileName is set before starting the loader, so that a reply matching this
                // name is accepted whenever it arrives.
                this.loadingFileName = fileName;
                this.startService(intent);

                // Starting the load satisfies any deferral for the same name.
                if (fileName.equals(this.pendingLoadFileName)) {
                    this.pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Sets the cached flag only; the file on disk is not touched. Does nothing when there is no
     * map.
     */
    public final void markItem(String cacheKey, boolean enabled) {
        if(this.cacheMap != null) {
            this.cacheMap.setCached(cacheKey, enabled);
        }
    }

    public final void setStatusListener(AudioCacheProvider.StatusListener listener) {
        this.externalStatusListener = listener;
    }

    public final void setItemProgress(String cacheKey, int progress) {
        if(this.cacheMap != null) {
            // Delegates to the map; the value's range is defined by AudioCacheMap. Does nothing
            // when there is no map.
            this.cacheMap.setProgress(cacheKey, progress);
        }
    }

    public final void setItemStatus(String cacheKey, int progress, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(cacheKey, progress, status);
        }
    }

    public final void setItemStatus(String cacheKey, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(cacheKey, status);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to reach this instance directly through the LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: broadcastManager must be set before any receiver or listener can
        // broadcast.
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        
        // Notification channels exist only from Android O, so the audio_cache channel is created
        // only there. It is kept low-importance, silent and hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    android.app.NotificationChannel channel =
		    		new android.app.NotificationChannel(
		    				"audio_cache",
		    				this.getString(R.string.audio_manager_notification_channel),
		    				NotificationManager.IMPORTANCE_LOW);
		    
		    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    channel.setShowBadge(false);
		    channel.enableLights(false);
		    channel.enableVibration(false);
		    
		    notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel with a fresh map of the
        // default size.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.mapListener);
        }

        // The map built in the constructor has no status listener, so status changes start
        // reaching broadcasts only from this point.
        this.cacheMap.statusListener = this.statusListener;
        
        // Each receiver is registered once and held in a field, so onDestroy can unregister
        // exactly the objects registered here.
        if(this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // The in-flight save name starts empty once the saver receiver exists; replies are
                // matched against it.
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // The in-flight load name starts empty once the loader receiver exists; replies
                // are matched against it.
                this.loadingFileName = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save must run before cacheMap is cleared, because saveIfChanged passes the
        // current map to the saver.
        this.saveIfChanged();
        
        if(cacheMap != null) {
            // The map may still be held in the static registry after this service is gone, so its
            // listeners are detached and can no longer call back into it.
            cacheMap.statusListener = null;
            cacheMap.itemDeletedListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START does nothing beyond starting the service, and
     * SET_ITEM is accepted but ignored. START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(!action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.START")) {
            if(action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.SAVE_CACHE")) {
                // With no FILENAME extra, the save falls back to the current file. If both are
                // empty, startSaver ignores the empty name.
                String savingFileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                if((savingFileName == null || savingFileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    savingFileName = this.currentFileName;
                }

                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // hasChanges is true.
                boolean needToSave =
                    !intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.ONLY_IF_CHANGED", false) || this.hasChanges();
                if(needToSave) {
                    this.saveCache(savingFileName);
                }
            }
            else if(action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.LOAD_CACHE")) {
                String loadingFileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
                // With no FILENAME extra, the load falls back to the current file, which re-runs
                // setCurrentFile on it.
                if((loadingFileName == null || loadingFileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    loadingFileName = this.currentFileName;
                }

                if(loadingFileName != null && loadingFileName.length() > 0) {
                    // Switching files goes through setCurrentFile with loadNew true, so the
                    // outgoing map is merged into a registered map for the new file before it
                    // becomes current.
                    this.setCurrentFile(loadingFileName, true);
                }
            }
            else if(action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.SET_ITEM")) {
                // item updates are not handled here
            }
            else if(action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD action maps its extras directly onto startDownload; the return
                // value is discarded.
                this.startDownload(intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT"));
            }
            else if(action.equals("com.zalsavo.MurottalAlquranOffline.AudioCache.action.DELETE")) {
                // The item to delete is named by the same FROM_URI extra used as the cache key for
                // downloads.
                this.deleteItem(intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Saves the current map under the given name, which need not be the current file name.
     */
    final void saveCache(String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * Saves only when something changed after the last successful save.
     */
    private void saveIfChanged() {
        if(this.hasChanges()) {
            this.saveCache(this.currentFileName);
        }
    }

    /**
     * If a map is already registered for fileName, it gets this service's listeners, absorbs the
     * current map when loadNew is true, and becomes current. Otherwise a fresh empty map is
     * registered and becomes current at once, and loadCache fetches its contents asynchronously.
     * currentFileName is updated last in both cases.
     */
    final void setCurrentFile(String fileName, boolean loadNew) {
        AudioCacheMap cm = findCacheMap(fileName);
        if(cm == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.mapListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.registerCacheMap(fileName, this.cacheMap);
            // The new map is registered before loading starts, so that it can already be found by
            // name while the load is pending.
            this.loadCache(fileName);
        }
        else {
            cm.itemDeletedListener = this.mapListener;
            cm.statusListener = this.statusListener;
            if(loadNew) {
                if(this.cacheMap != null) {
                    if(cm != this.cacheMap) {
                        cm.merge(this.cacheMap);
                    }
                }
            }

            this.cacheMap = cm;
        }

        this.currentFileName = fileName;
    }

    /**
     * Sets MAP_NOT_FOUND plus the file name to true in this service's preferences. apply writes
     * asynchronously, and an empty name is skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(MAP_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Registers the map under fileName so that findCacheMap can find it by that name, then starts
     * the saver as a foreground service. A second request for the name already being saved is
     * skipped.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(map != null) {
                if(!fileName.equals(this.savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCacheMap(fileName, map);
                    intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
					android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress broadcasts. match is true when the download was tagged with
     * the current cache file. Events are applied to the current map when they match or when the
     * map already contains the key. A finished download that belongs to another file is also
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheKey;
            String fileLocation;
            String fileName;
            boolean updateNeeded;

            String action = intent.getAction();
            boolean match = false;
            fileName = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME");
            // match is computed once per broadcast from the tag startDownload attached, and
            // compares it with the file that is current now.
            if(fileName != null && fileName.equals(AudioCacheService.this.currentFileName)) {
                match = true;
            }

            if("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0) {
                    if(match || AudioCacheService.this.cacheMap.contains(cacheKey)) {
                        fileLocation = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADING);

                        // Downloads seen here are tracked as pending even if another component
                        // started them.
                        AudioCacheService.this.addPending(cacheKey);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", cacheKey);
                        downloadingIntent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", fileLocation);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This is a separate if rather than an else-if, but an intent has a single action, so
            // at most one of DOWNLOADING and DOWNLOADED runs.
            if("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0) {
                    // Decides whether this completion releases one active download. It is cleared
                    // only when the download belongs to another file and is not pending here,
                    // because then no showForeground call of this service accounts for it.
                    updateNeeded = true;
                    if(match || AudioCacheService.this.cacheMap.contains(cacheKey)) {
                        fileLocation = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH");
                        // The item is marked cached before the status change, so status listeners
                        // already see it as cached.
                        AudioCacheService.this.cacheMap.setCached(cacheKey, true);
                        AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);

                        if(intent.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
	                                autoplayIntent.send();
	                            }
	                            catch(PendingIntent.CanceledException e) {
	                            }
                            }
                        }

                        if(!match) {
	                        if(!AudioCacheService.this.isPending(cacheKey)) {
	                            updateNeeded = false;
	                        }
                        }

                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast for every accepted completion, whether or not
                        // the counter is decremented.
                        AudioCacheService.this.broadcastDownloaded(cacheKey, fileLocation);
                        if (updateNeeded) {
	                        --AudioCacheService.this.activeDownloads;
	                        if(AudioCacheService.this.activeDownloads <= 0) {
	                            AudioCacheService.this.activeDownloads = 0;
	                            AudioCacheService.this.saveIfChanged();
	                            AudioCacheService.this.stopForeground(true);
	                        }
                        }
                    }

                    // the download belongs to another cache file; let the updater record it there
                    if(!match) {
                        // The updater needs both the owning file name and the written path;
                        // without either, nothing is handed off.
                        String toPath = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH");

                        if(fileName != null && fileName.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.zalsavo.MurottalAlquranOffline.AudioCacheUpdater.action.SET_DOWNLOADED");
                            updateIntent.setClass(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all of the downloader's extras, including any autoplay ones,
                            // and then sets the file name, key and path the updater expects.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.KEY", cacheKey);
                            updateIntent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.PATH", toPath);
                            // startForegroundService is used so the updater may be started while
                            // the app is in the background on newer Android versions.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0) {
                    if(match || AudioCacheService.this.cacheMap.contains(cacheKey)) {
                        // An absent byte count defaults to 0. For example, with totalBytes 0 the
                        // bar gets a maximum of 0.
                        long progressBytes = intent.getLongExtra("com.zalsavo.MurottalAlquranOffline.extra.PROGRESS_BYTES", 0);
	                    long totalBytes = intent.getLongExtra("com.zalsavo.MurottalAlquranOffline.extra.TOTAL_BYTES", 0);
	                    fileLocation = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH");

	                    // shorten location to just the filename
						if (fileLocation == null) {
							fileLocation = "";
						}
						else {
							// Shortens the path to its last segment, so "/data/cache/abc.mp3"
							// becomes "abc.mp3". The backslash search runs only when there is no
							// forward slash, and a path with neither separator is shown whole.
							int slashIndex = fileLocation.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = fileLocation.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								fileLocation = fileLocation.substring(slashIndex + 1);
							}
						}

						Notification notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(fileLocation)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

                        // Posting with the same id that startForeground used updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0) {
                    if(match || AudioCacheService.this.cacheMap.contains(cacheKey)) {
                        AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.Status.CANCELLED);

                        // Unlike a DOWNLOADED reply, a cancel for the current file releases a slot
                        // even when its key is no longer pending.
                        if(match || AudioCacheService.this.isPending(cacheKey)) {
	                        if (AudioCacheService.this.pendingDownloads != null) {
	                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
	                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
	                                AudioCacheService.this.pendingDownloads = null;
	                            }
	                        }

	                        --AudioCacheService.this.activeDownloads;
	                        if (AudioCacheService.this.activeDownloads <= 0) {
	                            AudioCacheService.this.activeDownloads = 0;
	                            AudioCacheService.this.saveIfChanged();
	                            AudioCacheService.this.stopForeground(true);
	                        }
                        }
                    }
                }
            }
            else if("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                cacheKey = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI");
                if(cacheKey != null && cacheKey.length() > 0) {
                    if(match || AudioCacheService.this.cacheMap.contains(cacheKey)) {
                        AudioCacheService.this.cacheMap.setStatus(cacheKey, CacheItem.Status.ERROR);

	                    String errorMsg = intent.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE");
	                    // With a message the error is broadcast for this key; otherwise the
	                    // generic error with an empty FILE extra is sent.
	                    if(errorMsg != null && errorMsg.length() > 0) {
	                        AudioCacheService.this.broadcastError(cacheKey, errorMsg);
	                    }
	                    else {
	                        AudioCacheService.this.broadcastError();
	                    }

                        // Same rule as for cancels: a match with the current file, or a pending
                        // key, releases one active download.
                        if(match || AudioCacheService.this.isPending(cacheKey)) {
	                        if (AudioCacheService.this.pendingDownloads != null) {
	                            AudioCacheService.this.pendingDownloads.remove(cacheKey);
	                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
	                                AudioCacheService.this.pendingDownloads = null;
	                            }
	                        }

	                        --AudioCacheService.this.activeDownloads;
	                        if (AudioCacheService.this.activeDownloads <= 0) {
	                            AudioCacheService.this.activeDownloads = 0;
	                            AudioCacheService.this.saveIfChanged();
	                            AudioCacheService.this.stopForeground(true);
	                        }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts as one active download. Repeated startForeground calls with the same id
     * replace the notification rather than stacking new ones.
     */
    private void showForeground(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(String file) {
        if(file != null && file.length() > 0) {
            if(AudioCacheService.cacheMaps != null) {
                return AudioCacheService.cacheMaps.get(file);
            }
        }

        return null;
    }

    /**
     * A null map removes the entry for the name; an empty or null name is ignored. Registering
     * again under the same name replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if(AudioCacheService.cacheMaps != null) {
                if(map != null) {
                    AudioCacheService.cacheMaps.put(fileName, map);
                }
                else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

}
