/*
 * Downloads one URL per queued intent into TO_PATH. Each step goes out as a local broadcast:
 * DOWNLOADING, then PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. Each of these echoes the
 * source URL, target path and cache file name that were requested. Bytes go to a ".part" file that
 * is renamed into place only after a complete read, and onDestroy sets the stopped flag, which the
 * copy loop checks.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Downloads each URL that it is started with, one after another, and broadcasts how it goes. */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread and read inside the copy loop on the worker thread, so it is
     * volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    /**
     * Copies the three identifying extras from the request, so a receiver can match any broadcast
     * to its download.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.zalsavo.MurottalAlquranOffline.FileDownloader.broadcast." + name);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI", request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI"));
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH", request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH"));
        intent.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String toPath = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.TO_PATH");
        // Writing to toPath plus ".part" means that toPath never holds a partial file, whether the
        // download fails or is cancelled.
        File part = new File(toPath + ".part");
        this.send(this.broadcast(request, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.FROM_URI")).openConnection();
            try {
                String accept = request.getStringExtra("com.zalsavo.MurottalAlquranOffline.extra.ACCEPT_HEADER");
                if(accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request. Any non-2xx code, such as 404, becomes an
                // IOException that leads to the ERROR broadcast.
                int code = connection.getResponseCode();
                if(code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zalsavo.MurottalAlquranOffline.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, with parameters removed and the case lowered.
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list entries
                // must be lowercase to match.
                if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and it is passed on as it is.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while((n = in.read(buffer)) >= 0) {
                        // Checked once per buffer, so a stop takes effect after at most one more
                        // read. The streams and the connection are still closed on this return
                        // path.
                        if(this.stopped) {
                            part.delete();
                            this.send(this.broadcast(request, "CANCELLED"));
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Sends at most one PROGRESS every 250 ms. Because lastProgress starts at
                        // 0, the first chunk always reports. The last bytes may go unreported
                        // until DOWNLOADED.
                        if(now - lastProgress >= 250) {
                            lastProgress = now;
                            Intent progress = this.broadcast(request, "PROGRESS");
                            progress.putExtra("com.zalsavo.MurottalAlquranOffline.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.zalsavo.MurottalAlquranOffline.extra.TOTAL_BYTES", total);
                            this.send(progress);
                        }
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // A failed rename is turned into an IOException, so it is handled like a network
            // failure.
            if(!part.renameTo(new File(toPath))) {
                throw new IOException("unable to write " + toPath);
            }
        }
        catch(IOException | RuntimeException e) {
            part.delete();
            Intent error = this.broadcast(request, "ERROR");
            // String.valueOf turns a missing message into the text "null", so the extra is never
            // null.
            error.putExtra("com.zalsavo.MurottalAlquranOffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            this.send(error);
            return;
        }
        Intent downloaded = this.broadcast(request, "DOWNLOADED");
        // The autoplay extras travel only on DOWNLOADED, after the file is in place.
        downloaded.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", request.getBooleanExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY", false));
        downloaded.putExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT",
            (android.os.Parcelable) request.getParcelableExtra("com.zalsavo.MurottalAlquranOffline.extra.AUTOPLAY_INTENT"));
        this.send(downloaded);
    }
}
