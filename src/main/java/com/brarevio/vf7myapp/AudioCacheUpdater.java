/*
 * Handles only the SET_DOWNLOADED action. It takes the map AudioCacheService holds under the cache
 * file's name, or else reads that file into a new map, marks the item under KEY as downloaded at
 * PATH and pinned, and writes the whole map back over the file. When the registered map is used,
 * the change is made to it in memory as well as on disk. The broadcast copies every extra of the
 * request, so receivers get KEY, PATH and the file name back.
 */
package com.brarevio.vf7myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one, in the foreground, and
 * broadcasts SAVED, ERROR or CANCELLED with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null ||
                !"com.brarevio.vf7myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.AUDIO_CACHE_FILENAME");
        String sKey = intent.getStringExtra("com.brarevio.vf7myapp.extra.KEY");
        String sPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(sFileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    // Only a missing file is tolerated here; any other read or parse failure goes
                    // to the outer catch, gives ERROR and leaves the file unwritten.
                    try (InputStream in = openFileInput(sFileName)) {
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // no file yet: the download is its first item
                    }
                }
                map.setPath(sKey, sPath);
                // Pinning keeps changeStatus from deleting the downloaded file should the item
                // later turn CANCELLED or ERROR.
                map.setPinned(sKey, true);
                map.setStatus(sKey, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(sFileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
