/*
 * Loads a cache map from the file named by the FILENAME extra on the IntentService worker thread,
 * registers it with AudioCacheService if the load succeeds, and reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the app's private file FILENAME into a new cache map and registers it under that name. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME");
        String result = "LOADED";
        // A fresh map of the default size is built for each request, so a failed load never
        // touches a map that is already registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(this, fileName);
            // Registration is reached only when load returns without throwing, so neither
            // FILE_NOT_FOUND nor ERROR leaves a map registered under this name.
            AudioCacheService.registerCacheMap(fileName, map);
        }
        catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.zalsavo.MurottalAlquranOffline.AudioCacheLoader.broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FILENAME", fileName);
        // The MERGE_AND_DELETE flag is echoed unchanged, defaulting to false, so the receiver
        // knows what was asked for along with the result.
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE",
            request.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
