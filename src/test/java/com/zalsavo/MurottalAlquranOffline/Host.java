package com.zalsavo.MurottalAlquranOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part, done for the tests and the start example: a device with its storage mounted
 * creates AudioCacheService and sends it START, starts each service that the code asks for,
 * destroys those that stop themselves, and runs the main looper until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final AudioCacheService service;
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    Host() {
        // The cache directory sits on external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for(String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast." + name);
        }
        filter.addCategory("android.intent.category.DEFAULT");
        android.support.v4.content.LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Host.this.broadcasts.add(intent);
            }
        }, filter);
        // The service is built here rather than taken from the started list, so run() never
        // destroys it.
        this.service = Robolectric.buildService(AudioCacheService.class).create().get();
        this.send(new Intent("com.zalsavo.MurottalAlquranOffline.AudioCache.action.START"));
    }

    /** Sends the intent to AudioCacheService, then runs all that follows from it. */
    void send(Intent intent) {
        // Every intent goes in with start id 1.
        this.service.onStartCommand(intent, 0, 1);
        this.run();
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric does not run started services by itself, so each one is built with its
            // intent and started here.
            this.running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs until no service is working and nothing has happened for a while. */
    void run() {
        // The loop ends once 300 ms pass with nothing done, and fails after 30 s. Each busy pass
        // restarts the quiet time.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while(System.currentTimeMillis() - quietSince < 300) {
            if(System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("still busy after 30 s");
            }
            // A running service counts as busy, since its work may go on in other threads.
            boolean busy = !this.running.isEmpty();
            Intent next;
            while((next = shadowOf(this.app).getNextStartedService()) != null) {
                this.start(next);
                busy = true;
            }
            if(!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Services that stopped themselves are destroyed and no longer keep the loop busy.
            this.running.removeIf(controller -> {
                if(!shadowOf(controller.get()).isStoppedBySelf()) {
                    return false;
                }
                controller.destroy();
                return true;
            });
            if(busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                // The 5 ms pause lets background threads move on between passes.
                Thread.sleep(5);
            }
            catch(InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The broadcasts of this action sent so far, in order. */
    List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for(Intent intent : this.broadcasts) {
            if(intent.getAction().equals("com.zalsavo.MurottalAlquranOffline.AudioCache.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }
}
