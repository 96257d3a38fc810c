/*
 * Robolectric tests for AudioCacheService. Each test binds to a freshly created service, sends
 * intents through onStartCommand or calls its methods directly, then lets Host.runStartedServices
 * run the IntentServices it starts. The tests then check the recorded local broadcasts, item
 * states, cache files in private storage and the foreground notification. A local TestServer
 * serves the downloads. AsyncTask work runs inline and posted work runs only when the main looper
 * is idled, so the order of broadcasts and started services can be asserted exactly.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.brarevio.vf7myapp.AudioCache.";
    private static final String EXTRA = "com.brarevio.vf7myapp.extra.";

    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Makes AsyncTasks run on the calling thread, so work the service hands to them finishes
        // before the next test step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // The service is created but not started; the binder from onBind yields the instance the
        // tests drive, as a bound client would get it.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        // Recording begins before any test step, so every cache broadcast lands in this list;
        // Host.actions later reduces each to the part after its last dot.
        broadcasts = Host.record(CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        // Stopped with no delay, so the next setUp can start a fresh server.
        server.stop(0);
    }

    /**
     * A Boolean value is put as a boolean extra and anything else is cast to String, so a value of
     * another type would throw ClassCastException.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(CACHE + "action." + action);
        if (value instanceof Boolean) {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        } else {
            intent.putExtra(EXTRA + extra, (String) value);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Makes the cache file current; with no such file, the empty map stays current. */
    private void switchCache(String name) throws Exception {
        service.switchCache(name, false);
        Host.runStartedServices();
        broadcasts.clear();
    }

    /**
     * Builds a cache file in the form the service reads: one downloaded item whose path comes from
     * the URI's hash code, written with writeTo into private files.
     */
    private static void writeCacheFile(Context context, String name, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath(uri, "/music/" + uri.hashCode() + ".mp3");
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /**
     * Reads a saved file into a separate map, so a test checks what reached disk rather than what
     * is in memory.
     */
    private static AudioCacheMap readCacheFile(Context context, String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(4, null);
        try (InputStream in = context.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesTheFileThenFindsItInCacheAndDeletesIt() throws Exception {
        // Progress broadcasts are caught to capture the download notification while the download
        // runs, since the foreground is stopped by the end.
        switchCache("downloads");
        final List<Notification> shownWhileDownloading = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.brarevio.vf7myapp.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownWhileDownloading.add(shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progress);
        String url = TestServer.url(server, "/music/song.mp3");
        // Autoplay target; after the download the test expects a plain broadcast with action PLAY
        // to have been sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);

        // One download runs FileDownloader, then AudioCacheSaver. The item ends DOWNLOADED and
        // pinned, and the pin is saved to the cache file. The notification showed the file name,
        // with the response length as maximum progress.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), Host.runStartedServices());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), Host.actions(broadcasts));
        assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
        String path = broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).pinned);
        Notification shown = shownWhileDownloading.get(0);
        assertEquals("song.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TestServer.AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(readCacheFile(app, "downloads").getItem(url).pinned);
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asking again for a downloaded URI still returns true but starts no service and
        // broadcasts only ALREADY_IN_CACHE.
        broadcasts.clear();
        assertTrue(service.downloadAudio(url));
        assertEquals(Collections.emptyList(), Host.runStartedServices());
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting removes the file and returns the item to READY and unpinned instead of dropping
        // it from the map.
        broadcasts.clear();
        start("DELETE", "FROM_URI", url);
        Host.runStartedServices();
        assertFalse(new File(path).exists());
        assertEquals(Collections.singletonList("DELETED"), Host.actions(broadcasts));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void refusedDownloadIsAnErrorWithTheMessageAndEndsTheForeground() throws Exception {
        // This path is answered as text/html. The ERROR broadcast names the URI in the FILE extra,
        // and its message mentions the type.
        String url = TestServer.url(server, "/page.html");
        assertTrue(service.downloadAudio(url));
        Host.runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
        assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadCutOffIsAnErrorAndItsPartIsDeleted() throws Exception {
        // The partial file is deleted first, with a DELETED broadcast carrying its path, and only
        // then is ERROR sent.
        String url = TestServer.url(server, "/cut.mp3");
        service.downloadAudio(url);
        Host.runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "DELETED", "ERROR"), Host.actions(broadcasts));
        assertFalse(new File(broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH")).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
    }

    @Test
    public void emptyUriStartsNothing() throws Exception {
        // An empty URI makes download return false before any service is started or any foreground
        // notification is posted.
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void switchCacheLoadsTheSavedFileOrKeepsTheEmptyMap() throws Exception {
        // A name with no saved file gives an ERROR broadcast, yet the empty map registered under
        // that name becomes current.
        service.switchCache("absent", false);
        Host.runStartedServices();
        assertEquals(Collections.singletonList("ERROR"), Host.actions(broadcasts));
        assertSame(AudioCacheService.getCache("absent"), service.cacheMap);

        broadcasts.clear();
        writeCacheFile(app, "saved", "http://host/a.mp3");
        service.switchCache("saved", false);
        Host.runStartedServices();
        assertEquals(Collections.singletonList("LOADED"), Host.actions(broadcasts));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://host/a.mp3").status);

        // A file that is not current is loaded for a later switch, and again when it has changed.
        writeCacheFile(app, "other", "http://host/o.mp3");
        // LOAD_CACHE for a name that is not current only fills the static registry. Reloading
        // after rewriting the file shows the newer content, while currentFileName stays saved.
        start("LOAD_CACHE", "FILENAME", "other");
        Host.runStartedServices();
        writeCacheFile(app, "other", "http://host/p.mp3");
        start("LOAD_CACHE", "FILENAME", "other");
        Host.runStartedServices();
        assertTrue(AudioCacheService.getCache("other").contains("http://host/p.mp3"));
        assertEquals("saved", service.currentFileName);
    }

    @Test
    public void saveCacheWritesOnlyWhenAskedOrChangedAndLoadWaitsForIt() throws Exception {
        // An empty FILENAME means the current cache. Save and load are sent back to back, but only
        // the saver starts. The loader is started only after the saver has run and its result has
        // been delivered on the main looper.
        switchCache("saving");
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "");
        start("LOAD_CACHE", "FILENAME", "");
        Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing changed since the save, ONLY_IF_CHANGED starts no saver, so the held-back
        // loader is the only service left to run.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);

        assertEquals(Collections.singletonList("AudioCacheLoader"), Host.runStartedServices());
        assertEquals(Arrays.asList("SAVED", "LOADED"), Host.actions(broadcasts));
        assertEquals(CacheItem.Status.DOWNLOADED, readCacheFile(app, "saving").getItem("http://host/b.mp3").status);

        // A change made after the saver has written the file is still unsaved when it ends.
        start("SAVE_CACHE", "FILENAME", "");
        // The saver writes the file without being destroyed. The change comes after it, and the
        // short sleep keeps the change strictly later than the write. The ONLY_IF_CHANGED save
        // must therefore start another saver.
        saver = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        Thread.sleep(2);
        service.setItemStatus("http://host/c.mp3", CacheItem.Status.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(Collections.singletonList("AudioCacheSaver"), Host.runStartedServices());
        assertEquals(CacheItem.Status.DOWNLOADED, readCacheFile(app, "saving").getItem("http://host/c.mp3").status);
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedStillFreesTheItem() throws Exception {
        // The map reference is kept because the service is destroyed before the delete runs.
        File file = new File(app.getFilesDir(), "gone.mp3");
        assertTrue(file.createNewFile());
        String uri = "http://host/gone.mp3";
        AudioCacheMap map = service.cacheMap;
        map.setPath(uri, file.getPath());
        service.setItemPinned(uri, true);
        start("DELETE", "FROM_URI", uri);
        // Destroying the service first checks that the delete still removes the file, broadcasts
        // DELETED and unpins the item in the map that was current.
        service.onDestroy();
        Host.runStartedServices();

        assertFalse(file.exists());
        assertEquals(Collections.singletonList("DELETED"), Host.actions(broadcasts));
        assertFalse(map.getItem(uri).pinned);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        // MERGE_AND_DELETE folds another file into the current map instead of switching. The
        // current map stays registered under current, the older file is deleted, and a notfound_
        // flag for its name is set in preferences.
        switchCache("current");
        writeCacheFile(app, "older", "http://host/old.mp3");
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();

        assertEquals(Collections.singletonList("LOADED"), Host.actions(broadcasts));
        assertTrue(service.isCached("http://host/old.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getCache("current"));
        assertFalse(app.getFileStreamPath("older").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older", false));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The download starts while first is current, and the switch to second is requested before
        // it runs. AudioCacheUpdater records the finished download, pinned, in the first file, and
        // the new current map lacks it.
        switchCache("first");
        String url = TestServer.url(server, "/late.mp3");
        service.downloadAudio(url);
        service.switchCache("second", false);

        assertEquals(Arrays.asList("FileDownloader", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"),
                Host.runStartedServices());
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
        CacheItem item = readCacheFile(app, "first").getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void undecodableCacheFileIsAnErrorOnLoad() throws Exception {
        // Bytes that readFrom cannot decode make the load end in an ERROR broadcast.
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        start("LOAD_CACHE", "FILENAME", "broken");
        Host.runStartedServices();
        assertEquals(Collections.singletonList("ERROR"), Host.actions(broadcasts));
    }
}
