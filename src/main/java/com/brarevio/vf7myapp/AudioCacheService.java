/*
 * Keeps one audio cache map as the current one, downloads audio into it, and saves or loads it by
 * name by starting separate downloader, saver, loader and updater services. Those services report
 * back through local broadcasts. The four inner receivers turn these into item status changes,
 * counter updates and this service's own AudioCache broadcasts. A count of active downloads and a
 * set of pending URIs decide when the download notification and foreground state end, and a
 * counted event that brings the count to zero saves the map if it changed. Only one save and one
 * load are tracked by name at a time, and a load asked for during a save waits in a one-name
 * queue. A static registry maps cache file names to maps, so a saved or loaded map can be found by
 * name across these steps.
 */
package com.brarevio.vf7myapp;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CacheApi is served by delegating to cacheMap. Every query and setter below returns an empty or
 * false result, or does nothing, once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Handles the downloader's status, progress and outcome broadcasts. An event changes the
     * current map only when it names the current cache file or the current map reports its URI as
     * ready. A finished download that names another cache file is also passed on to
     * AudioCacheUpdater, whatever the current map says.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() stamps the cache file name that was current when the request started, so
            // a download that began under "a" is not current once switchCache has made "b"
            // current. A missing cache file name extra also leaves this false.
            boolean bIsCurrent = false;
            String sCacheFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.AUDIO_CACHE_FILENAME");
            if (sCacheFileName != null && sCacheFileName.equals(currentFileName)) {
                bIsCurrent = true;
            }
            // A URI that has started downloading gets status DOWNLOADING and is marked pending. A
            // null or empty URI is ignored.
            if ("com.brarevio.vf7myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sFromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (bIsCurrent || cacheMap.isReady(sFromUri)) {
                        String sToPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.TO_PATH");
                        cacheMap.setStatus(sFromUri, CacheItem.Status.DOWNLOADING);
                        // pendingUris is a set, so a URI that download() already added stays a
                        // single entry. activeDownloads is not raised here; only
                        // startDownloadForeground raises it.
                        addPending(sFromUri);
                        broadcastDownloading(sFromUri, sToPath);
                    }
                }
            }
            if ("com.brarevio.vf7myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sFromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (bIsCurrent || cacheMap.isReady(sFromUri)) {
                        String sToPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.TO_PATH");
                        // The finished item is pinned and set to DOWNLOADED. If autoplay was
                        // requested, the PendingIntent carried in the broadcast is fired, and a
                        // cancelled PendingIntent is ignored.
                        cacheMap.setPinned(sFromUri, true);
                        cacheMap.setStatus(sFromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brarevio.vf7myapp.extra.AUTOPLAY", false)) {
                            PendingIntent play = intent.getParcelableExtra("com.brarevio.vf7myapp.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // This must be worked out before the removal below. After the removal
                        // isPending would report false, and the download would never be taken off
                        // activeDownloads.
                        boolean bCountDownloads = bIsCurrent || isPending(sFromUri);
                        // pendingUris goes back to null when its last URI is removed, which is why
                        // isPending and addPending treat null as the empty set.
                        if (pendingUris != null) {
                            pendingUris.remove(sFromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(sFromUri, sToPath);
                        // Example: two downloads started, so the count is 2. The first counted
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which saves the current map if it changed since the last
                        // successful save, and stopForeground(true) leaves the foreground and
                        // removes the notification. Clamping at 0 keeps a surplus event from
                        // making the count negative.
                        if (bCountDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!bIsCurrent) {
                        // The file belongs to another cache file: let the updater record it there
                        String sToPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.TO_PATH");
                        // The updater gets every extra of the original broadcast plus the cache
                        // file name, KEY and PATH. It is started only when all three strings are
                        // non-empty, so a broadcast without a cache file name is not forwarded. A
                        // pending URI whose event skipped the block above stays pending until the
                        // updater reports back through AudioCacheUpdaterReceiver.
                        if (sCacheFileName != null && !sCacheFileName.isEmpty() &&
                                sFromUri != null && !sFromUri.isEmpty() &&
                                sToPath != null && !sToPath.isEmpty()) {
                            Intent serviceIntent =
                                new Intent("com.brarevio.vf7myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.brarevio.vf7myapp.extra.AUDIO_CACHE_FILENAME", sCacheFileName);
                            serviceIntent.putExtra("com.brarevio.vf7myapp.extra.KEY", sFromUri);
                            serviceIntent.putExtra("com.brarevio.vf7myapp.extra.PATH", sToPath);
                            // ContextCompat starts the updater as a foreground service on API
                            // levels that require it, and with startService on older ones.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; no status or counter changes. Example:
                // TO_PATH ".../cache/track.mp3" with 40000 of 100000 bytes gives the text
                // "track.mp3" and a bar at 40000 of 100000. Missing byte extras default to 0.
                String sFromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (bIsCurrent || cacheMap.isReady(sFromUri)) {
                        long progress = intent.getLongExtra("com.brarevio.vf7myapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brarevio.vf7myapp.extra.TOTAL_BYTES", 0);
                        String sToPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.TO_PATH");
                        String sFileName = "";
                        if (sToPath != null) {
                            sFileName = getFileNameByPath(sToPath);
                        }
                        // The builder is cached and shared, so the text and progress set here stay
                        // on it for later builds until something sets them again.
                        Notification notification = getNotificationBuilder()
                                .setContentText(sFileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sFromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (bIsCurrent || cacheMap.isReady(sFromUri)) {
                        // A cancelled download gets status CANCELLED. Pending removal and the
                        // counter change happen only for a counted download, and no AudioCache
                        // broadcast is sent from this branch.
                        cacheMap.setStatus(sFromUri, CacheItem.Status.CANCELLED);
                        boolean bCountDownloads = bIsCurrent || isPending(sFromUri);
                        if (bCountDownloads) {
                            if (pendingUris != null) {
                                pendingUris.remove(sFromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String sFromUri = intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (bIsCurrent || cacheMap.isReady(sFromUri)) {
                        cacheMap.setStatus(sFromUri, CacheItem.Status.ERROR);
                        // With a message, the ERROR broadcast carries the URI under FILE and the
                        // message under ERROR_MESSAGE. Without one, broadcastError sends an empty FILE.
                        String sErrorMessage = intent.getStringExtra("com.brarevio.vf7myapp.extra.ERROR_MESSAGE");
                        if (sErrorMessage != null && sErrorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.brarevio.vf7myapp.extra.ERROR_MESSAGE", sErrorMessage);
                            errorIntent.putExtra("com.brarevio.vf7myapp.extra.FILE", sFromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Errors are counted like cancellations: only a current or pending
                        // download is removed from pendingUris and lowers activeDownloads.
                        boolean bCountDownloads = bIsCurrent || isPending(sFromUri);
                        if (bCountDownloads) {
                            if (pendingUris != null) {
                                pendingUris.remove(sFromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Reacts only to broadcasts that name savingFileName, so the result of an earlier save that a
     * later startSave replaced is ignored. Each outcome clears savingFileName and then starts any
     * load that was queued while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                if (sFileName != null && sFileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, to the time the save started, so
                    // a change made while the saver wrote the file stays unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(sFileName);
                    // This is cleared before loadCache runs, because loadCache would only queue
                    // the name again while savingFileName is non-empty.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        // loadCache clears queuedFileName itself when it starts the load. This
                        // line also clears it when loadCache skipped because that file was already
                        // loading.
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                if (sFileName != null && sFileName.equals(savingFileName)) {
                    // A cancelled or failed save leaves lastSaveTime as it was, so
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    broadcastCancelled(sFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                if (sFileName != null && sFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * For a normal load, LOADED makes the loaded map current only if its file is the current one.
     * With MERGE_AND_DELETE, the loaded file's map takes in the current map and becomes current
     * under the current file name. The loaded file is then deleted, flagged not found and dropped
     * from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                if (sFileName != null && sFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.brarevio.vf7myapp.extra.MERGE_AND_DELETE", false)) {
                        boolean bProcessed = false;
                        if (sFileName != null && sFileName.length() > 0) {
                            if (!sFileName.equals(currentFileName)) {
                                // getCache returns the map registered under the loaded file's
                                // name. When none is registered, or the name is the current one,
                                // nothing changes and no LOADED broadcast follows.
                                AudioCacheMap other = getCache(sFileName);
                                if (other != null) {
                                    // The adopted map gets this service's delete callback and
                                    // status listener, so its deletions and status changes are
                                    // reported like any current map's.
                                    other.deleteCallback = deleteCallback;
                                    other.statusListener = itemStatusListener;
                                    if (other != cacheMap && cacheMap != null) {
                                        // The current map's entries are merged into the loaded
                                        // map. The identity check skips merging a map into itself,
                                        // and a null current map is simply replaced.
                                        other.mergeFrom(cacheMap);
                                    }
                                    cacheMap = other;
                                    // Example: with current "main" and loaded "old", the merged
                                    // map is registered under "main" here. Below, "old" is deleted
                                    // from storage, flagged not found and removed from the
                                    // registry. This order keeps the merged map reachable by the
                                    // current name before the other name goes.
                                    registerCache(currentFileName, cacheMap);

                                    // The merged cache file is no longer needed
                                    File other_file = getFileStreamPath(sFileName);
                                    String other_path = other_file.getAbsolutePath();
                                    if (other_file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                            @Override
                                            public void onResult(boolean result) {

                                            }
                                        }).execute(other_path);
                                    }

                                    markNotFound(AudioCacheService.this, sFileName);

                                    if (sFileName != null && sFileName.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(sFileName);
                                        }
                                    }

                                    bProcessed = true;
                                }
                            }
                        }
                        if (bProcessed) {
                            // A merge counts as activity, so lastActivityTime is later than
                            // lastSaveTime and the merged map is unsaved until the next successful
                            // save.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(sFileName);
                        }
                    }
                    else {
                        // A LOADED event for a file other than the current one only ends its load:
                        // the loader has registered its map. loadCache alone does not change
                        // currentFileName. switchCache or the merge path sets it.
                        if (sFileName.equals(currentFileName)) {
                            // With copyAndDelete true, switchCache merges the previous current map
                            // into the map the loader registered and makes it current. If no map
                            // is registered, switchCache installs an empty registered map and
                            // calls loadCache. That call starts nothing while loadingFileName
                            // still equals this name, since it is cleared only below, and during a
                            // save it queues the name instead.
                            switchCache(sFileName, true);
                            if (sFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(sFileName);
                            loadingFileName = "";
                        } else if (sFileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                // Only the tracked load's cancellation is broadcast and ends its tracking; any
                // other name is ignored.
                if (sFileName != null && sFileName.equals(loadingFileName)) {
                    broadcastCancelled(sFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                // For a merge load, a missing file is only flagged not found, and the tracked load
                // is left alone. Otherwise only the tracked load reports an ERROR, with an empty
                // FILE.
                if (intent.getBooleanExtra("com.brarevio.vf7myapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, sFileName);
                }
                else {
                    if (sFileName != null && sFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
                // Errors of merge loads are dropped. Only an error for the tracked load is
                // broadcast and ends its tracking.
                if (!intent.getBooleanExtra("com.brarevio.vf7myapp.extra.MERGE_AND_DELETE", false)) {
                    if (sFileName != null && sFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Receives the results of recording a download into another cache file. Each outcome removes a
     * pending download and lowers activeDownloads only if its key is still pending, so a download
     * already counted when its DOWNLOADED broadcast was handled is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sKey = intent.getStringExtra("com.brarevio.vf7myapp.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    String sPath = intent.getStringExtra("com.brarevio.vf7myapp.extra.PATH");
                    // As in the downloader's DOWNLOADED handling, the autoplay PendingIntent is
                    // fired when requested, and a cancelled one is ignored.
                    if (intent.getBooleanExtra("com.brarevio.vf7myapp.extra.AUTOPLAY", false)) {
                        PendingIntent play = intent.getParcelableExtra("com.brarevio.vf7myapp.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    boolean bCountDownloads = isPending(sKey);
                    if (bCountDownloads) {
                        if (pendingUris != null) {
                            pendingUris.remove(sKey);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // DOWNLOADED is broadcast on both branches, so listeners hear about the
                        // file whether or not it was counted here.
                        broadcastDownloaded(sKey, sPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(sKey, sPath);
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sKey = intent.getStringExtra("com.brarevio.vf7myapp.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    // A cancelled update ends a still-pending download the same way as a saved
                    // one, but sends no AudioCache broadcast.
                    boolean bCountDownloads = isPending(sKey);
                    if (bCountDownloads) {
                        if (pendingUris != null) {
                            pendingUris.remove(sKey);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sKey = intent.getStringExtra("com.brarevio.vf7myapp.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    // A failed update is counted like a cancelled one: pending removal and the
                    // counter change happen only for a pending key, with no broadcast.
                    boolean bCountDownloads = isPending(sKey);
                    if (bCountDownloads) {
                        if (pendingUris != null) {
                            pendingUris.remove(sKey);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }
    /**
     * This capacity is given to every map this service creates: at field initialisation, in
     * onCreate and in switchCache.
     */
    static int defaultCapacity() {
        return 1024;
    }
    /**
     * Each broadcast helper sends through LocalBroadcastManager, so only receivers registered in
     * this process get it, and adds CATEGORY_DEFAULT to match filters that require it.
     */
    final void broadcastLoaded(String fileName) {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.LOADED");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }
    final void broadcastCancelled(String fileName) {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.CANCELLED");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }
    private void broadcastSaved(String fileName) {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.SAVED");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }
    /**
     * Tells listeners that a download was not needed because the cached file already exists at
     * toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarevio.vf7myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarevio.vf7myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String sFileName, String message) {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.ERROR");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.ERROR_MESSAGE", message);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.FILE", sFileName);
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }
    /**
     * Uses the same ERROR action as broadcastErrorMessage, but FILE is empty and there is no
     * ERROR_MESSAGE extra, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.ERROR");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeIntent.putExtra("com.brarevio.vf7myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarevio.vf7myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarevio.vf7myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarevio.vf7myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarevio.vf7myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarevio.vf7myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarevio.vf7myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Being static, the registry outlives any single service instance in the process. It is
     * created on the first registerCache and is never reset here.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Example: the name "old" stores "notfound_old" = true in the private
            // "AudioCacheService" preferences. apply writes the change to disk asynchronously.
            // Null or empty names write nothing.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Null or empty names are ignored. A null map removes the entry, which matters because
     * ConcurrentHashMap rejects null values. Registering a name again replaces its map.
     */
    public static void registerCache(String sFileName, AudioCacheMap map) {
        if (sFileName != null && sFileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(sFileName, map);
                }
                else {
                    cacheRegistry.remove(sFileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unregistered name, and before anything has
     * been registered.
     */
    public static AudioCacheMap getCache(String sFileName) {
        AudioCacheMap result = null;
        if (sFileName != null && sFileName.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(sFileName);
            }
        }
        return result;
    }
    private CacheApi.StatusListener statusListener;
    /**
     * This listener is attached to every map this service makes current. Each status change counts
     * as activity for hasUnsavedChanges, goes out as a STATUS_CHANGE broadcast with the key under
     * FILE, and is then passed to statusListener if one is set.
     */
    private CacheApi.StatusListener itemStatusListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastActivityTime = System.currentTimeMillis();

            broadcastStatusChange(key, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };
    private void broadcastStatusChange(String key, CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.brarevio.vf7myapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarevio.vf7myapp.extra.STATUS", newStatus.name());
        intent.putExtra("com.brarevio.vf7myapp.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * This is empty until switchCache sets it. While it is empty, saveIfChanged starts nothing,
     * because startSave ignores empty names.
     */
    String currentFileName = "";
    /**
     * This is a single slot: a second load asked for during the same save replaces the first.
     */
    private String queuedFileName = "";

    /**
     * An empty string means no save is in progress, and loadingFileName follows the same rule for
     * loads. Both are null until onCreate registers their receivers.
     */
    private String savingFileName;
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. Each download that download()
     * starts increments it.
     */
    private int activeDownloads;
    /**
     * Holds the URIs of downloads that count toward activeDownloads. It is null whenever it is
     * empty.
     */
    private Set<String> pendingUris;

    /**
     * Passed to every map this service uses. A map's deletion result is reported as DELETED, or as
     * an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initialisers run in textual order, so deleteCallback above is already assigned here.
     * Moving this line above it would give the map a null callback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
    /**
     * The count is raised before startForeground is called. Every call reuses the same
     * notification id, so a later download replaces the notification instead of adding one.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Saves the current map under currentFileName, but only when some activity came after the
     * start of the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }
    /**
     * Set only by the saver receiver to savingStartTime after a successful save.
     */
    private long lastSaveTime;
    /**
     * Updated on every item status change, on a merge load and on a load of the current file.
     */
    private long lastActivityTime;
    /**
     * When the save that this service last started began.
     */
    private long savingStartTime;
    /**
     * Compares wall-clock times. Activity after the start of the last successful save means the
     * map has changed. Both start at 0, so nothing is unsaved until the first activity.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }
    /**
     * The builder is created once and reused. Channel "audio_cache" is the one onCreate creates on
     * Android O and later. The notification is ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // Returns the part of the path after the last '/' (or '\\')
    private static String getFileNameByPath(String path) {
        if (path == null) {
            return "";
        }
        // Example: "music/a.mp3" gives "a.mp3", and "C:\\dir\\b.mp3" gives "b.mp3". The backslash
        // is searched only when there is no slash, and "a.mp3" is returned unchanged.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Earlier versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            notificationChannelName,
                            NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance, is hidden on the lock screen and shows no badge,
            // lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the EMPTY_CACHE instance is replaced by a fresh map before this service's
        // status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.brarevio.vf7myapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brarevio.vf7myapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brarevio.vf7myapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brarevio.vf7myapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.vf7myapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName and loadingFileName start as empty strings only when their
                // receivers are registered here.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brarevio.vf7myapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.brarevio.vf7myapp.AudioCache.action.START")) {
            // nothing to do, the service is running
        }
        else if (action.equals("com.brarevio.vf7myapp.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file name is used. If both are empty, startSave
            // ignores the request.
            String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
            if (sFileName == null || sFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    sFileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only if there was activity after the start of
            // the last successful save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.brarevio.vf7myapp.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(sFileName);
            }
        }
        else if (action.equals("com.brarevio.vf7myapp.AudioCache.action.LOAD_CACHE")) {
            // A load without a name reloads the current file. loadCache ignores the request if no
            // name results.
            String sFileName = intent.getStringExtra("com.brarevio.vf7myapp.extra.FILENAME");
            if (sFileName == null || sFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    sFileName = currentFileName;
                }
            }
            loadCache(sFileName);
        }
        else if (action.equals("com.brarevio.vf7myapp.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.brarevio.vf7myapp.AudioCache.action.DOWNLOAD")) {
            // The command's extras map directly onto download(), and a missing OVERWRITE or
            // AUTOPLAY extra counts as false.
            download(intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brarevio.vf7myapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brarevio.vf7myapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brarevio.vf7myapp.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.brarevio.vf7myapp.AudioCache.action.DELETE")) {
            // The result of deleteCached is not used here. Its outcome reaches listeners as
            // DELETED or ERROR.
            deleteCached(intent.getStringExtra("com.brarevio.vf7myapp.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    /**
     * These setters pass straight to the current map and do nothing after onDestroy.
     */
    public final void setItemPinned(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, flag);
        }
    }
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setItemStatusWithSize(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithSize(key, size, status);
        }
    }
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }
    /**
     * Saves even when nothing changed, unless the same file is already being saved.
     */
    final void saveCache(String sFileName) {
        startSave(sFileName, cacheMap);
    }
    /**
     * Starting a second load of the file already loading is skipped. Null or empty names are
     * ignored. While a save runs, the name is queued and loaded when the save ends.
     */
    final void loadCache(String sFileName) {
        if (sFileName != null && sFileName.length() > 0) {
            if (savingFileName != null && savingFileName.length() > 0) {
                queuedFileName = sFileName;
            }
            else if (!sFileName.equals(loadingFileName)) {
                Intent serviceIntent =
                        new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", sFileName);
                // loadingFileName is set before the loader starts, so a repeat request that
                // arrives meanwhile is skipped.
                loadingFileName = sFileName;
                startService(serviceIntent);

                if (sFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }
    /**
     * A request for the file already being saved is dropped. A different file while a save runs
     * replaces savingFileName and savingStartTime, so the earlier save's result broadcasts no
     * longer match and are ignored.
     */
    private void startSave(String sFileName, AudioCacheMap map) {
        if (sFileName != null && sFileName.length() > 0 && map != null) {
            if (!sFileName.equals(savingFileName)) {
                Intent serviceIntent =
                        new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so getCache
                // on that name returns this map.
                registerCache(sFileName, map);
                serviceIntent.putExtra("com.brarevio.vf7myapp.extra.FILENAME", sFileName);
                savingFileName = sFileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }
    /**
     * Makes the map registered under the name current, and merges the old current map into it when
     * copyAndDelete is set. With nothing registered, it starts from an empty registered map and
     * asks for a load. copyAndDelete only controls the merge; nothing is deleted here.
     * currentFileName changes in both cases.
     */
    final void switchCache(String sFileName, boolean copyAndDelete) {
        AudioCacheMap other = getCache(sFileName);
        if (other == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = itemStatusListener;
            registerCache(sFileName, cacheMap);
            loadCache(sFileName);
        }
        else {
            other.deleteCallback = deleteCallback;
            other.statusListener = itemStatusListener;
            if (copyAndDelete && cacheMap != null && other != cacheMap) {
                other.mergeFrom(cacheMap);
            }
            cacheMap = other;
        }
        currentFileName = sFileName;
    }
    /**
     * The query methods return "", false or CacheItem.empty() after onDestroy instead of touching
     * a null map.
     */
    public final String getItemPath(String sFileNameOrUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(sFileNameOrUri);
        }
        return result;
    }
    public final String getItemName(String sFileNameOrUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getName(sFileNameOrUri);
        }
        return result;
    }
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }
    public final boolean isCached(String sFileNameOrUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(sFileNameOrUri);
        }
        return result;
    }
    public final boolean isItemReady(String sFileNameOrUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isReady(sFileNameOrUri);
        }
        return result;
    }
    public final CacheItem getItem(String sFileNameOrUri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(sFileNameOrUri);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }
    /**
     * Returns true once the key is known and the network is available, before any file is removed.
     * It returns false with no network, for an unknown key, or for a null or empty key. The
     * deletion's outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteCached(String sFileNameOrUri) {
        boolean result = false;
        if (cacheMap != null && sFileNameOrUri != null && sFileNameOrUri.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cacheMap.contains(sFileNameOrUri)) {
                    final String fileName = sFileNameOrUri;
                    final String path = cacheMap.getPath(fileName);
                    // A known key with an empty path still returns true, but nothing is changed.
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is held here, as onDestroy clears cacheMap before the
                            // deletion may end.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        map.setPinned(fileName, false);
                                        map.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setPinned(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }
    LocalBroadcastManager localBroadcastManager;
    /**
     * Returns true when the URI is already pending, is cached with its file present, or a download
     * was started. It returns false for a null or empty URI, after onDestroy, or with no network.
     * With overwrite, the cache check is skipped and the file is fetched again to the path
     * createPath gives.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent play_intent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        }
        else {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    if (!overwrite && cacheMap.contains(fromUri)) {
                        String toPath = cacheMap.getPath(fromUri);
                        // A cached entry whose file is missing falls through to a new download.
                        if (new File(toPath).exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);

                            result = true;
                        }
                    }
                    if (!result) {
                        if (NetworkUtils.isNetworkAvailable()) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                            // This creates the cache directory if it is absent, and its result is
                            // not checked.
                            new File(cacheMap.getDirectory()).mkdirs();
                            String toPath = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, toPath);
                            Intent downloaderIntent =
                                    new Intent(this, FileDownloader.class);
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.FROM_URI", fromUri);
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.TO_PATH", cacheMap.getPath(fromUri));
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.ACCEPT_HEADER", "audio/*");
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.AUTOPLAY", play);
                            // The current file name is stamped so the downloader's broadcasts can
                            // be matched, as bIsCurrent, to the cache file that was current when
                            // the download began.
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.TIMESTAMP", System.currentTimeMillis());
                            if (play_intent != null) {
                                downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.AUTOPLAY_INTENT", play_intent);
                            }
                            // The downloader always gets OVERWRITE false, whatever overwrite was
                            // here.
                            downloaderIntent.putExtra("com.brarevio.vf7myapp.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                            unacceptableMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("com.brarevio.vf7myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            // The foreground notification starts and the counter rises before the
                            // downloader is started, so this download is counted before any of its
                            // broadcasts can lower the count.
                            startDownloadForeground(getNotificationBuilder().setContentText("").build());
                            startService(downloaderIntent);

                            // The DOWNLOADING broadcast later adds the URI again, which leaves the
                            // set unchanged.
                            addPending(fromUri);
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPending(String sKey) {
        boolean result = false;
        if (pendingUris != null) {
            if (sKey != null) {
                result = pendingUris.contains(sKey);
            }
        }
        return result;
    }

    /**
     * The support-library ArraySet is created on the first add, after pendingUris has become null.
     */
    private void addPending(String sKey) {
        if (pendingUris == null) {
            pendingUris = new android.support.v4.util.ArraySet<String>();
        }
        pendingUris.add(sKey);
    }
    /**
     * Downloads without overwrite and without autoplay.
     */
    public final boolean downloadAudio(String fromUri) {
        return download(fromUri, false, false, null);
    }
}
