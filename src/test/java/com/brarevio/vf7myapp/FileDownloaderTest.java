/*
 * Robolectric test that starts FileDownloader three times, each URI paired with a file in the
 * cache directory and with text/html listed as unacceptable. It expects three ERROR broadcasts
 * whose messages name the cause: a 404 for the missing file, the refused MIME type, and a target
 * that already exists.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.brarevio.vf7myapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brarevio.vf7myapp.extra.";

    @Test
    public void errorStatusUnacceptableTypeOrExistingFileIsAnErrorWithAMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = TestServer.start();
        List<Intent> broadcasts = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR");
        // Created beforehand so the third download finds its destination taken.
        new File(app.getCacheDir(), "exists.mp3").createNewFile();
        for (String name : new String[] {"missing.mp3", "page.html", "exists.mp3"}) {
            app.startService(new Intent(app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", TestServer.url(server, "/" + name))
                    .putExtra(EXTRA + "TO_PATH", new File(app.getCacheDir(), name).getPath())
                    .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                            new ArrayList<>(Collections.singletonList("text/html"))));
        }
        // The intents run in the order started, which lets broadcasts be matched by index; the
        // server is stopped only after all have run.
        Host.runStartedServices();
        server.stop(0);

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(broadcasts));
        assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("exists"));
    }
}
