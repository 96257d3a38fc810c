/*
 * Unit tests for AudioCacheMap, run without the service: each builds a map with a first argument
 * of 4 and either no listener or one that records deletions. It then drives the map through
 * setPath, setStatus, setPinned and mergeFrom, and checks lookups, generated paths, file deletion
 * and listener calls.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String URI = "http://host/music/song.mp3";

    @Test
    public void keyIsTheUriOrTheFileName() {
        // An item is reachable both by the URI it was set with and by the file name of its path,
        // so both lookups return one object. A key never set gives false from contains and an
        // empty string from getPath.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath(URI, "/music/song-1.mp3");
        map.setStatus("song-1.mp3", CacheItem.Status.DOWNLOADED);

        assertSame(map.getItem(URI), map.getItem("song-1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(URI).status);
        assertEquals("song-1.mp3", map.getName(URI));
        assertFalse(map.contains("other.mp3"));
        assertEquals("", map.getPath("other.mp3"));
    }

    @Test
    public void createPathNumbersANameThatAFileOrAnotherItemHas() throws Exception {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // The directory is created first because createPath checks names on disk. With song.mp3
        // present the next name is song-1.mp3. Once another item holds song-1.mp3 the third URI
        // gets song-2.mp3, though no song-1.mp3 file exists.
        new File(map.getDirectory()).mkdirs();
        String first = map.createPath(URI);
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        new File(first).createNewFile();
        String second = map.createPath("http://other/song.mp3");
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), second);
        map.setPath("http://other/song.mp3", second);
        assertEquals(new File(map.getDirectory(), "song-2.mp3").getPath(), map.createPath("http://third/song.mp3"));
    }

    @Test
    public void onlyAnUnpinnedItemLosesItsFileWhenItFailsOrIsCancelled() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final List<String> changed = new ArrayList<>();
        // Key and result flag are joined into one string so the calls can be compared as an
        // ordered list.
        AudioCacheMap map = new AudioCacheMap(4, (key, path, result) -> deleted.add(key + " " + result));
        map.statusListener = (key, status) -> changed.add(key + " " + status);
        File part = File.createTempFile("part", ".mp3");
        File pinned = File.createTempFile("pinned", ".mp3");
        map.setPath("http://host/part.mp3", part.getPath());
        map.setPath("http://host/pinned.mp3", pinned.getPath());
        map.setPinned("http://host/pinned.mp3", true);

        // Both items get a failing status, but only the unpinned one loses its file and is
        // reported deleted. The status listener still sees both changes in call order.
        map.setStatus("http://host/part.mp3", CacheItem.Status.CANCELLED);
        map.setStatus("http://host/pinned.mp3", CacheItem.Status.ERROR);

        assertFalse(part.exists());
        assertTrue(pinned.exists());
        assertEquals(List.of("http://host/part.mp3 true"), deleted);
        assertEquals(List.of("http://host/part.mp3 CANCELLED", "http://host/pinned.mp3 ERROR"), changed);
    }

    @Test
    public void mergeFromLetsTheOtherMapWin() {
        // After merging, the key both maps hold takes the other map's QUEUED status, and the key
        // only this map holds is kept.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStatus(URI, CacheItem.Status.DOWNLOADED);
        map.setStatus("http://host/kept.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus(URI, CacheItem.Status.QUEUED);

        map.mergeFrom(other);

        assertEquals(CacheItem.Status.QUEUED, map.getItem(URI).status);
        assertTrue(map.contains("http://host/kept.mp3"));
    }
}
