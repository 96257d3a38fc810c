/*
 * Makes itself a foreground service in onCreate, before any request is handled. For each request
 * it looks up the map AudioCacheService holds under the FILENAME extra and writes it over the
 * private file of that name. The result starts as ERROR, so both a name with no registered map and
 * a failed write report ERROR. Destruction is checked only before writing starts, and the file
 * name is echoed in the broadcast.
 */
package com.brarevio.vf7myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService has registered under a cache file's name to that file, in
 * the foreground, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The foreground notification of the cache-file services, apart from the download one.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater starts the foreground with the same id and notification.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(sFileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces the file's contents rather than appending.
            try (OutputStream out = openFileOutput(sFileName, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.brarevio.vf7myapp.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", sFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
