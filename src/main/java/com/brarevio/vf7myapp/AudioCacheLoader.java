/*
 * Handles each request on the IntentService worker thread: it reads the named cache file from the
 * app's private files and keeps the parsed map only when reading succeeded and the service was not
 * destroyed meanwhile. It then sends one local broadcast whose action ends in the result. The
 * FILENAME and MERGE_AND_DELETE extras are echoed, so the receiver can tell which request
 * finished.
 */
package com.brarevio.vf7myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
        String result;
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = openFileInput(sFileName)) {
            map.readFrom(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Destruction overrides every other result, so a map read after it is never registered.
        if (cancelled) {
            result = "CANCELLED";
        } else if ("LOADED".equals(result)) {
            AudioCacheService.registerCache(sFileName, map);
        }
        Intent resultIntent = new Intent("com.brarevio.vf7myapp.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", sFileName);
        resultIntent.putExtra("com.brarevio.vf7myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brarevio.vf7myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
