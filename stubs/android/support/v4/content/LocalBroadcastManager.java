// Stand-in for Android's support library (android.support.v4), which is not served here:
// only the members that the audio cache calls. Broadcasts stay in the app's process and reach
// each receiver whose IntentFilter matches them, on the main thread, after sendBroadcast returns.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The support library creates its one instance on the first call and keeps it for the
        // whole process, whereas this stub replaces it whenever a different application context
        // comes in, which drops every receiver registered on the old one.
        if(instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.receivers.add(receiver);
        this.filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for(int i = this.receivers.size() - 1; i >= 0; i--) {
            if(this.receivers.get(i) == receiver) {
                this.receivers.remove(i);
                this.filters.remove(i);
            }
        }
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return this.receivers.contains(receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(this.context.getContentResolver());
        List<BroadcastReceiver> matching = new ArrayList<>();
        for(int i = 0; i < this.receivers.size(); i++) {
            if(this.filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matching.add(this.receivers.get(i));
            }
        }
        if(matching.isEmpty()) {
            return false;
        }
        this.handler.post(() -> {
            for(BroadcastReceiver receiver : matching) {
                if(this.isRegistered(receiver)) {
                    receiver.onReceive(this.context, intent);
                }
            }
        });
        return true;
    }
}
