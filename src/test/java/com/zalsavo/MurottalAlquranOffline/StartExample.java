/*
 * Each word of the intents property becomes one intent, sent and run to quiet before the next, and
 * the broadcasts it caused are printed right after it.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts AudioCacheService in Robolectric and sends it the intents named in -Dintents, such as
 * "LOAD_CACHE=fatiha.cache DOWNLOAD=http://127.0.0.1:8000/001.mp3 SAVE_CACHE": prints each broadcast
 * of the service, then the item of each URL named. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() {
        Host host = new Host();
        int printed = this.print(host, 0);
        Set<String> urls = new LinkedHashSet<>();
        // An unset property gives an empty string, which splits into one empty word that is
        // skipped.
        for(String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if(word.isEmpty()) {
                continue;
            }
            String[] parts = word.split("=", 2);
            Intent intent = new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action." + parts[0]);
            if(parts.length > 1) {
                // LOAD_CACHE and SAVE_CACHE take a FILENAME extra and every other action a
                // FROM_URI extra. Only those URIs are kept for the final item report.
                boolean file = parts[0].equals("LOAD_CACHE") || parts[0].equals("SAVE_CACHE");
                intent.putExtra(file ? "com.zalsavo.MurottalAlquranOffline.extra.FILENAME" : "com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", parts[1]);
                if(!file) {
                    urls.add(parts[1]);
                }
            }
            System.out.println("> " + word);
            host.send(intent);
            // print returns how many broadcasts exist now, so the next call prints only newer
            // ones.
            printed = this.print(host, printed);
        }
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        for(String url : urls) {
            CacheItem item = bound.getItem(url);
            System.out.println("item " + url + ": status=" + item.status + " cached=" + item.cached + " path=" + item.path);
        }
    }

    private int print(Host host, int from) {
        for(Intent intent : host.broadcasts.subList(from, host.broadcasts.size())) {
            // Actions lose the package prefix, so the save broadcast prints as
            // AudioCache.broadcast.SAVED.
            StringBuilder line = new StringBuilder(intent.getAction().replace("com.zalsavo.MurottalAlquranOffline.", ""));
            Bundle extras = intent.getExtras();
            for(String key : extras != null ? extras.keySet() : Set.<String>of()) {
                // Extra keys are cut to their last dotted part, so the file-name extra prints as
                // FILENAME=fatiha.cache.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        return host.broadcasts.size();
    }
}
