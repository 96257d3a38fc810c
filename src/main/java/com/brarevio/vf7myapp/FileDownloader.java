/*
 * Each request streams FROM_URI over HTTP into the file at TO_PATH on the IntentService worker
 * thread. Before connecting, it refuses an existing file unless OVERWRITE is true; after
 * connecting, it refuses status codes of 400 and up and any content type listed in
 * UNACCEPTABLE_MIME_TYPES. While copying, it checks the cancel flag set by onDestroy once per
 * buffer and sends throttled PROGRESS broadcasts. At the end it treats fewer bytes than the
 * announced length as an error.
 */
package com.brarevio.vf7myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED, each with all the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.brarevio.vf7myapp.FileDownloader.broadcast.";
    /**
     * The least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Set in onDestroy on the main thread and read in the copy loop, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent createBroadcast(Intent intent, String what) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying all request extras lets a receiver tell which download a broadcast belongs to,
        // for example by FROM_URI or TO_PATH.
        broadcast.putExtras(intent.getExtras());
        return broadcast;
    }

    private void broadcast(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent intent, String message) {
        broadcast(createBroadcast(intent, "ERROR").putExtra("com.brarevio.vf7myapp.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.TO_PATH");
        String accept = intent.getStringExtra("com.brarevio.vf7myapp.extra.ACCEPT_HEADER");
        List<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.brarevio.vf7myapp.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // This refusal comes before DOWNLOADING is sent, so the receiver sees ERROR alone.
        if (file.exists() && !intent.getBooleanExtra("com.brarevio.vf7myapp.extra.OVERWRITE", false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        // Sent before connecting, so a connection failure shows as DOWNLOADING followed by ERROR.
        broadcast(createBroadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so Audio/MPEG; charset=x becomes audio/mpeg;
                // the list is matched exactly, so only lower-case entries can match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // An unknown length (-1) becomes 0, which is sent as TOTAL_BYTES and turns off the
            // cut-off check below.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Returning here closes both streams and disconnects in finally, and no
                    // DOWNLOADED follows.
                    if (cancelled) {
                        broadcast(createBroadcast(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = SystemClock.elapsedRealtime();
                    // Because lastProgressTime starts at 0, the first buffer always reports; after
                    // that, at most one PROGRESS goes out per 250 ms. With buffers at 0, 100 and
                    // 260 ms after the first, reports go out at 0 and 260, so the last PROGRESS
                    // can fall short of the total.
                    if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        broadcast(createBroadcast(intent, "PROGRESS")
                                .putExtra("com.brarevio.vf7myapp.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.brarevio.vf7myapp.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Example: a TOTAL_BYTES of 1000 with 600 bytes received throws, giving ERROR with
            // Download cut off after 600 of 1000 bytes and the URI.
            if (total > 0 && progress < total) {
                throw new IOException("Download cut off after " + progress + " of " + total + " bytes");
            }
            broadcast(createBroadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            broadcastError(intent, e.getMessage() + ": " + fromUri);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
