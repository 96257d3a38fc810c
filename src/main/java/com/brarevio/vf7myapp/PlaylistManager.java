package com.brarevio.vf7myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brarevio.vf7myapp.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading (decoding a playlist file), expanding and saving (encoding and
 * writing a playlist to file) playlists.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action names share this prefix, and every broadcast action is built as this prefix plus a
     * BROADCAST_ suffix, so receivers must filter on the full concatenated string.
     */
    private static final String SERVICE_ACTION_PREFIX =
            "com.brarevio.vf7myapp.Audioplayer_1618893801_2f5a438104.PlaylistManager.";
    /**
     * Name of the preferences file holding the status; readStatus and saveStatus must both use it,
     * or readers only ever see UNKNOWN.
     */
    private static final String SHARED_PREF = "com.brarevio.vf7myapp.Audioplayer_1618893801_2f5a438104.PlaylistManager";

    /**
     * The action picks the branch in onHandleIntent; CANCEL is also matched in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = SERVICE_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = SERVICE_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "action.CANCEL";

    /**
     * These are suffixes only, never used alone; each broadcast sets its action to
     * SERVICE_ACTION_PREFIX plus one of them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "com.brarevio.vf7myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brarevio.vf7myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brarevio.vf7myapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brarevio.vf7myapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brarevio.vf7myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brarevio.vf7myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brarevio.vf7myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brarevio.vf7myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brarevio.vf7myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Key of the status in the shared preferences. */
    private static final String STATUS = "STATUS";

    /**
     * The current playlist of the manager (i.e. the last loaded or expanded one).
     */
    static private Playlist currentPlaylist;
    /**
     * A PlaylistFile used temporarily for loading or saving. This PlaylistFile is transient and used to access
     * to the status of the loading or saving.
     */
    volatile private Playlist.PlaylistFile playlistFile;
    /**
     * A PlaylistExpander used temporarily for expanding the loaded playlist with the metadata of each file in the
     * playlist. It is kept so the expanding can be cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * True if this {@link IntentService} has been told it has to stop.
     */
    private volatile boolean cancelled;

    /**
     * The local Broadcast manager used to transmit messages with in-process receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The status of the current operation. It is also kept in the shared preferences, so it can be read
     * with {@link #readStatus(ContextWrapper)}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a new Intent setup to tell the PlaylistManager to load a playlist from the given filename.
     * <p>
     * The method only creates the Intent, but it does not actually start the manager. This can be done with a call
     * to {@link android.content.Context#startService(Intent)}.
     * </p>
     *
     * @param context  The context (i.e. the calling Activity) where the intent is started.
     * @param filename Any valid filename.
     *
     * @return A new Intent with the PlaylistManager.ACTION_LOAD action, and the property EXTRA_FILENAME
     * set with the given filename.
     *
     * @see {@link android.content.Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service; the action only selects the
        // branch in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Gets the current status of the playlist managed by the PlaylistManager, as kept in the
     * shared preferences.
     *
     * @param context The calling context: could be an Activity or the Application or another service. It is used
     *                to access the shared preferences of the manager via
     *                {@link android.content.Context#getSharedPreferences(String, int)}.
     *
     * @return The stored {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences hold no status, e.g. before any operation has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // constant; nothing here catches it.
                result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns the prefix of the action names used by this manager.
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return SERVICE_ACTION_PREFIX;
    }

    /**
     * Gets a static reference to the currently active playlist.
     * @return the last playlist managed, typically after loading or expanding it.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives this service instance and is shared with
        // every caller in the process. It is null until a load or expand succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the currentPlaylist object.
     * @param playlist The current Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if the PlaylistManager is expanding a playlist.
     * @return true if the playlist manager is expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status rather than the field, so callers in other components
        // see the last value committed by setStatus.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the PlaylistManager is loading or expanding a playlist.
     * @return true if the playlist manager is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the PlaylistManager is saving or expanding a playlist.
     * @return true if the playlist manager is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    /*Lifecycle events*/

    /**
     * Default constructor that just puts a name on the thread.
     */
    public PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    /**
     * Creates a local broadcast manager to transmit playlist load/save/expand messages in this process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Perform some cleanup, cancelling any PlaylistFile or PlaylistExpander if the Playlist Manager is going down.
     */
    @Override
    public void onDestroy() {
        /*(1) Stop the loading or saving of a playlist file if it was in the middle of it*/
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            // The playlist file is not flagged cancelled while status is SAVING, so a save in
            // progress is left to finish.
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        /*(2) Stop the expanding of the metadata for the files in the playlist if it was in the middle of it*/
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)) {
            // A PENDING expander is cancelled too, not only one already EXPANDING.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Implementation of {@link IntentService#onHandleIntent(Intent)} to load, expand or save a playlist depending
     * on the action requested via the intent.
     *
     * @param intent An Intent with an action set to ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL.
     *               Other intent parameters depend on the action, e.g. the filename of the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //we attempting to load a playlist file
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches the file layer; it is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING), or leaves it at LOADING.
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand can arrive while the load is running on the
                    // worker thread, so cancellation is checked after the load and takes priority
                    // over a result that may be partial.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error carries only the filename, since no playlist id exists yet.
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        //Notify the UI that the playlist has been loaded
                        broadcastLoaded(pl, filename);
                    } else {
                        //the playlist could not be loaded (e.g. it was stale or not found)
                        Intent notLoadedIntent = new Intent();
                        // This covers a null result that was not cancelled: the status set in
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells the receiver why.
                        notLoadedIntent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //we attempting to expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Without a loaded playlist there is nothing to expand; the error then carries
                // neither filename nor id.
                if (currentPlaylist != null) {
                    Playlist pl = null;
                    // The id is captured before expanding, so error broadcasts carry the id of the
                    // playlist the request started from even after currentPlaylist is replaced.
                    final String currentPlId = currentPlaylist.id;
                    // A missing extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename is not equal to "", so shouldBeSaved can be true with no
                    // filename. savePlaylist then reports ERROR_SAVING after the expanded
                    // broadcast has gone out.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    //Do we need to save the expanded playlist?
                    final boolean shouldBeSaved = !("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    // A cancel that arrived before this intent ran stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlId);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] fileListS = resources.getStringArray(fileResId);
                                final String[] titlesS = resources.getStringArray(titlesResId);
                                final String[] descS = resources.getStringArray(descResId);
                                final String[] trackTypesS = resources.getStringArray(trackTypesResId);

                                // These are copied from the current playlist because the expander
                                // constructor takes only the id and title.
                                playlistExpander.fileName = currentPlaylist.fileName;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.trackType = currentPlaylist.trackType;
                                playlistExpander.owner = currentPlaylist.owner;

                                // expand returns the expander, and its playlist is taken from
                                // that. pl stays null when no resources were available.
                                pl = playlistExpander.expand(fileListS, titlesS, descS, trackTypesS).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked after expand and wins over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The player gets the expanded playlist; currentPlaylist is replaced by it
                        // below.
                        AudioService.onPlaylistExpanded(pl);

                        // Notify the UI that the Playlist has been expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist has to be replaced before the broadcast, so a receiver
                        // reading getCurrentPlaylist already sees the expanded playlist.
                        currentPlaylist = pl;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        if (shouldBeSaved) {
                            // Saving runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //we attempting to save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded, this is null and savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // There is no filename check here; savePlaylist reports a null or empty one as
                // ERROR_SAVING.
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Extends the normal IntentService's onStartCommand to allow cancelling: a CANCEL intent stops any loading,
     * saving or expanding in progress and stops the service.
     *
     * @param intent  The Intent used to start the IntentService.
     * @param flags   Additional data about the start request.
     * @param startId A unique integer representing the start request.
     *
     * @return The value returned by {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets a cancel reach a
        // load or expand that is blocking the worker thread, which onHandleIntent could only do
        // after that work finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // The state is set directly; onHandleIntent tests it through isCancelled once the
                // load returns.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // After stopSelf, later queued intents still run, but cancelled stays true for this
            // instance, so an expand or load sees it.
            stopSelf();
        }
        // super queues every intent, CANCEL included. onHandleIntent later reaches the CANCEL
        // branch, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the details of an attempt to load, expand or save a playlist which resulted in an error.
     * @param filename The filename related to the error, or null.
     * @param playlistId Playlist ID related to the error, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the error is sent, so every caller must call setStatus before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts the details of a playlist loaded successfully.
     *
     * @param pl       A valid {@link Playlist} instance.
     * @param filename The filename the playlist was loaded from.
     */
    private void broadcastLoaded(Playlist pl, String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist see
        // the loaded playlist.
        currentPlaylist = pl;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Broadcasts the details of a playlist saved successfully.
     *
     * @param filename The filename the playlist was saved to.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Updates the status of the playlist this manager handles.
     *
     * @param pStatus The new {@link PlaylistStatus} while it is loaded, expanded, saved etc.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        // Every change in status is committed to disk at once with commit, not apply, so
        // readStatus from another caller sees it right away; each transition costs a disk write on
        // the worker thread.
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename A valid filename of a playlist.
     * @param maxAgeMillisecs The maximum age (in milliseconds) of the playlist beyond which the playlist is
     * discarded as stale. A value of 0 or less disables the check.
     *
     * @return a valid {@link Playlist} object or null if it can't be loaded.
     * It can only be non-null if the playlist was found AND it wasn't too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        //create the record representing this playlist file being loaded
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // towards the age.
                long loadingTimestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Only a load that ends in the READY state, not cancelled, yields a playlist.
                if (!playlistFile.isCancelled() && playlistFile.state == PlaylistFile.FileState.READY) {
                    // Example: the file timestamp is 1000 and the load starts at 90000000, giving
                    // an age of 89999000. That is over 86400000, so the playlist is STALE. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // stale.
                    long ageMillisec = loadingTimestamp - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // The player is told before onHandleIntent broadcasts the loaded playlist.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // This is null when the load ended in a state other than READY without throwing. The
        // status then stays LOADING, unless the caller finds the file cancelled.
        return pl;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param pl       A valid {@link Playlist} instance.
     * @param filename should not be null or "".
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            // The status is set again because the expand path arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the file being saved, so a later cancel or onDestroy sees this
            // one.
            playlistFile = new PlaylistFile(pl);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    //notify the UI that the playlist has been saved
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null filename is left out of the error intent.
            broadcastError(filename, null);
        }
    }
}
