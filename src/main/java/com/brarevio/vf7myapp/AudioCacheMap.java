/*
 * Holds the items of one cache file in an insertion-ordered map keyed by URI, with lookups falling
 * back to matching the file name of each item's path. Setters go through obtain, which creates an
 * item on first use. Status changes go through changeStatus, which may delete the item's file and
 * then tells deleteCallback and statusListener. readFrom and writeTo move the items to and from a
 * JSON array, and mergeFrom copies items between maps. Public members lock the map itself, except
 * getDirectory, which reads no state.
 */
package com.brarevio.vf7myapp;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, by URI. Every member that takes a key takes the URI or the file
 * name of the item. A setter makes the item when the URI is new.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes the file of an item that was cancelled or failed.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Package-private and not set in this class; while null, status changes reach no listener.
     */
    CacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    /**
     * A LinkedHashMap keeps the order items were first added in, which is the order writeTo writes
     * them; replacing an item with put keeps its place.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeleteCallback deleteCallback) {
        this.items = new LinkedHashMap<>(initialCapacity);
        this.deleteCallback = deleteCallback;
    }

    /**
     * For example, /sdcard/Music/AudioCache/song.mp3 gives song.mp3; a null path gives an empty
     * name.
     */
    private static String getFileName(String path) {
        return path == null ? "" : new File(path).getName();
    }

    /**
     * Tries the string as a URI key first, then scans every item and returns the first, in
     * insertion order, whose path ends in that file name. The early return on null or empty also
     * keeps items with an empty path, whose file name is empty, from ever matching.
     */
    private CacheItem find(String sFileNameOrUri) {
        if (sFileNameOrUri == null || sFileNameOrUri.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(sFileNameOrUri);
        if (item == null) {
            for (CacheItem candidate : items.values()) {
                if (sFileNameOrUri.equals(getFileName(candidate.path))) {
                    return candidate;
                }
            }
        }
        return item;
    }

    /**
     * When nothing matches, the string itself becomes the new item's key, even if it was meant as
     * a file name, and the item starts with an empty path and status READY.
     */
    private CacheItem obtain(String sFileNameOrUri) {
        CacheItem item = find(sFileNameOrUri);
        if (item == null) {
            item = new CacheItem(sFileNameOrUri, "");
            items.put(sFileNameOrUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String sFileNameOrUri) {
        return find(sFileNameOrUri) != null;
    }

    public synchronized boolean isReady(String sFileNameOrUri) {
        CacheItem item = find(sFileNameOrUri);
        return item != null && item.status == CacheItem.Status.READY;
    }

    /**
     * Never returns null: an unknown key gives a new empty item, and changes to that item are not
     * stored in the map.
     */
    public synchronized CacheItem getItem(String sFileNameOrUri) {
        CacheItem item = find(sFileNameOrUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String sFileNameOrUri) {
        return getItem(sFileNameOrUri).path;
    }

    public synchronized String getName(String sFileNameOrUri) {
        return getFileName(getItem(sFileNameOrUri).path);
    }

    /**
     * The folder that audio is cached in, under the public music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getPath();
    }

    /**
     * A new path in the cache folder named after the last path segment of the URI, numbered when
     * a file or another item already has that name.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathTaken(file.getPath(), uri); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Only items of other URIs count, so an item's own path does not block it; an existing file
     * still does, through the exists check.
     */
    private boolean isPathTaken(String path, String uri) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.uri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String sFileNameOrUri, String path) {
        obtain(sFileNameOrUri).path = path;
    }

    public synchronized void setSize(String sFileNameOrUri, int size) {
        obtain(sFileNameOrUri).size = size;
    }

    public synchronized void setPinned(String sFileNameOrUri, boolean pinned) {
        obtain(sFileNameOrUri).pinned = pinned;
    }

    public synchronized void setStatus(String sFileNameOrUri, CacheItem.Status status) {
        changeStatus(obtain(sFileNameOrUri), status);
    }

    public synchronized void setStatusWithSize(String sFileNameOrUri, int size, CacheItem.Status status) {
        CacheItem item = obtain(sFileNameOrUri);
        item.size = size;
        changeStatus(item, status);
    }

    /**
     * A partly written file of an item that is not pinned is deleted when the item is cancelled
     * or fails.
     */
    private void changeStatus(CacheItem item, CacheItem.Status status) {
        // Setting the status an item already has does nothing: no file is deleted and no listener
        // is told.
        if (item.status == status) {
            return;
        }
        item.status = status;
        // Only CANCELLED or ERROR on an unpinned item with a path deletes the file, and the
        // callback hears only when the file existed, with the item's URI, its path and whether
        // delete succeeded.
        if ((status == CacheItem.Status.CANCELLED || status == CacheItem.Status.ERROR) && !item.pinned &&
                item.path != null && !item.path.isEmpty()) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(item.uri, item.path, deleted);
                }
            }
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(item.uri, status);
        }
    }

    private synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }

    /**
     * Copies the items of the other map in; on a shared URI the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so the two locks
        // are never held together. The same CacheItem objects are then shared by both maps, so a
        // setter on either changes both.
        List<CacheItem> others = other.getItems();
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Reads the items of a cache file: a JSON array of objects with uri, path, size, pinned and
     * status.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing or mistyped field throws JSONException and an unknown status name
                // throws IllegalArgumentException; both become IOException, but items read before
                // the bad entry stay in the map, replacing any with the same URI.
                CacheItem item = new CacheItem(object.getString("uri"), object.getString("path"));
                item.size = object.getInt("size");
                item.pinned = object.getBoolean("pinned");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                items.put(item.uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + e.getMessage(), e);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("pinned", item.pinned)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The stream is written but not closed; the caller owns it.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }
}
