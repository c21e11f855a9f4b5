/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or a
 * status name. Every status change goes through setStatus, which saves it in private shared
 * preferences so the static readStatus checks can query it from any context. The loaded or
 * expanded playlist is kept in a static field, so expand and save requests work on whatever the
 * last successful load or expand left there. Cancel requests are caught in onStartCommand on the
 * main thread and set volatile flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import unnamed.PlaylistStatus;

public class Radio265271_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name; getActionPrefix hands it out so receivers can
     * match these names.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev665279.app798772." + "Radio265271.PlaylistManager.";
    public static final String ACTION_EXPAND_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Name of the private preferences file that holds the saved status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665279.app798772." + "Radio265271.PlaylistManager";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys used both on incoming request intents and on the outgoing result broadcasts.
     */
    public static final String PARAM_FILENAME = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.FILENAME";
    public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.LOAD";
    /**
     * A missing extra falls back to one day (see onHandleIntent), and 0 turns off the staleness
     * check in loadPlaylist.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Private, so only code in this class can name the save and cancel actions.
     */
    private static final String ACTION_SAVE_PLAYLIST = BROADCAST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.FILES_RES_ID";
    /**
     * Only honoured for a filename that is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app798772." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives any single service instance and is shared by the expand and
     * save requests that follow a load.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status passed to setStatus, read by broadcastError, the
     * not-loaded broadcast and onDestroy without touching preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
     * while the worker thread may be using it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent. Nothing in this class clears it, so once set, later load and
     * expand requests handled by the same instance also see it.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist accept the file however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Radio265271_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio265271_PlaylistManager() {
        super("Radio265271_PlaylistManager");
    }

    /**
     * Only sent after loader.save returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * PARAM_STATUS holds the current status name so receivers can tell which failure happened.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every status change in the service goes through here, so the field and the stored value are
     * updated together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file, or hits
     * an IO error. On cancel the status is left at LOADING; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Load the Playlist
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before the load so the file's age is measured from when the request
                // started, not from when reading finished.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // The cancelled case changes nothing here. onHandleIntent sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // Playlist load has been cancelled
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: started at 100000, file timestamp 40000, age 60000 ms, which is
                    // well under a one-day max of 86400000, so the file is fresh. A timestamp
                    // later than the start time gives a negative age, which is treated as stale
                    // whenever a max age is set.
                    long ageMilliSecs = timeBeforeLoading-loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Take the loaded Playlist from the Loader
                        playlist = loader.getPlaylist(this);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the saved status rather than the instance field, so they work from any
     * context without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename fails at once with ERROR_SAVING and an error broadcast.
        // Nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write starts. onDestroy checks it and leaves the loader
            // running so the save is not cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Wrap the Playlist in a Loader to write it out
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    // On success the status becomes SAVED and a saved broadcast follows. An
                    // IOException gives ERROR_SAVING plus an error broadcast instead.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast helper relies on this field being
        // set.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load as cancelled by setting its state directly, unless a
        // save is under way.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Each recognised action sets its in-progress status first, so
        // the status checks report it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Loading a playlist...
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Intents built by createLoadIntent carry 0. Any other load intent without the
                // extra gets the one-day limit.
                long maxAgeMilliSecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // Missing filename: the error broadcast goes out without PARAM_FILENAME, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the Playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result. A cancelled load is reported as
                    // CANCELLED_LOADING rather than as not loaded. An expander from an earlier
                    // request that is marked cancelled also matches here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading or expanding has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist has been loaded
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load. Failures
                            // leave the previous playlist in place.
                            currentPlaylist = playlist;
                            newIntent.putExtra(PARAM_FILENAME, filename);
                            newIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        // Playlist could not be loaded
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set last, for example
                        // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the reasons
                        // apart.
                        newIntent.putExtra(PARAM_STATUS, status.name());
                        newIntent.putExtra(PARAM_FILENAME, filename);
                        localBroadcaster.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding the playlist...
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist. If no load or expand has stored
                // one yet, this fails with ERROR_EXPANDING.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;

                    // Get the resource IDs for the track details to be added to the playlist
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    // Resource ids default to 0 when the extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test. With the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Saved in a local so the result check after expanding does not report the
                    // same cancellation a second time.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander...
                            expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // Retrieve the string arrays from the specified resources
                                String[] filesArr = resources.getStringArray(filesResId);
                                String[] titlesArr = resources.getStringArray(titlesResId);
                                String[] descriptionsArr =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArr =
                                        resources.getStringArray(trackTypesResId);

                                // Copy the playlist details to the expander
                                expander.description = playlistToExpand.description;
                                // Copies the playlist-level details so the expanded playlist keeps
                                // them.
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.author = playlistToExpand.author;
                                expander.copyright = playlistToExpand.copyright;
                                expander.activityClassName = playlistToExpand.activityClassName;

                                // Expand the playlist
                                playlist = expander.expand(filesArr,
                                        titlesArr, descriptionsArr, trackTypesArr).getPlaylist();
                            }
                        }
                    }

                    // A request cancelled before expanding was reported above.
                    if (!cancelledBeforeExpanding && expander != null && expander.isCancelled()) {
                        // Covers a cancel that arrived while expand was running, through
                        // onStartCommand or onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it is broadcast and
                        // stored.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // request writes the expanded version.
                            currentPlaylist = playlist;
                            newIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(newIntent);
                        }

                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saving the playlist...
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is currently stored. A null playlist or filename leads to
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can cancel work the
        // worker thread is doing right now. The cancel intent is still passed to super, queued,
        // and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also triggers onDestroy, which cancels any pending or running
            // loader or expander again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
