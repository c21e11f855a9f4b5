/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast and as a status name kept in a private preferences
 * file, which other components read through readStatus. onHandleIntent picks the work by intent
 * action. LOAD reads a file through Playlist.Loader and checks its age, EXPAND builds a new
 * playlist from four resource string arrays with Playlist.Expander, and SAVE writes the static
 * currentPlaylist. currentPlaylist is set by a successful load or expand and read by expand and
 * save. CANCEL is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks after its work returns.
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

public class Radio265270_PlaylistManager extends IntentService {
    /**
     * Prefix for every intent extra key below; it differs from the prefix of the action and
     * broadcast strings.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev665279.app798772.PlaylistManager.extra.";
    private static final String LOAD_ACTION =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.CANCEL";
    /**
     * Name of the private SharedPreferences file. updateStatus writes the status name here under
     * STATUS and readStatus reads it back, so the status outlives any single service instance.
     */
    private static final String STATUS_PREF =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Long extra in milliseconds. createLoadIntent sets it to 0, which turns off the staleness
     * check in loadPlaylist, and a LOAD intent without it gets one day.
     */
    private static final String MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST =
            "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it outlives the service instance. LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE both read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status, put into the error and not-loaded broadcasts; volatile
     * because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * loader, expander and cancelled are written on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;

    /**
     * Every action and broadcast string in this class starts with this text, so receivers can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio265270_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio265270_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can ask
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Radio265270_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio265270_PlaylistManager
                .readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio265270_PlaylistManager
                .readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio265270_PlaylistManager() {
        super("Radio265270_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is left alone. Otherwise a pending or running loader is
     * marked CANCELLED and a pending or running expander is cancelled before teardown.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * MAX_AGE 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(
                LOAD_ACTION, null, context,
                Radio265270_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * commit() writes synchronously, so the new value is stored before updateStatus returns and
     * before any broadcast sent after it.
     */
    private void putStatusPreference(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(
                Radio265270_PlaylistManager.STATUS_PREF,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference(STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that names no PlaylistStatus constant, and only name() values are written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                STATUS_PREF, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(Radio265270_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The current status name tells receivers which failure occurred, for example NOT_FOUND versus
     * ERROR_LOADING. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Radio265270_PlaylistManager.ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only on the FRESH path. Otherwise it returns null with status STALE,
     * ERROR_LOADING or NOT_FOUND, or leaves the caller's LOADING in place when the loader ended
     * cancelled without failing.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // age is the file's age in ms. With maxAgeMillis 86400000 and a timestamp
                    // 90000000 ms old, the file is STALE and null is returned. A negative age
                    // (timestamp in the future) is also STALE, and maxAgeMillis <= 0 skips both
                    // checks.
                    final long age = now - loader.timestamp;
                    if ((maxAgeMillis > 0)
                            && ((age < 0) || (age > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and publishes it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that did not fail falls through both branches and leaves
                    // the status unchanged.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. On success the method returns early, so the error path below runs only for bad
     * input or an IOException.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field; onDestroy skips cancelling it while status is
            // SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // An intent without MAX_AGE gets one day, so a file 90000000 ms old is STALE under
                // this default.
                final long maxAge = intent.getLongExtra(MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked even when a playlist came back. A late CANCEL therefore reports
                    // CANCELLED_LOADING and the playlist never becomes currentPlaylist, although
                    // loadPlaylist already set FRESH and told AudioService. The expander here is
                    // whatever an earlier EXPAND request left, so a cancelled earlier expansion
                    // also turns this load into CANCELLED_LOADING.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        Radio265270_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME, filename);
                        loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // status at this point names why no playlist came back, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion works on the static playlist, so a load or setCurrentPlaylist must
                // have supplied one; with none the request ends in ERROR_EXPANDING at the outer
                // else.
                final Playlist playlist = Radio265270_PlaylistManager.currentPlaylist;
                final String playlistId = ((playlist != null) ? playlist.id
                        : null);
                if (playlist != null) {
                    // A missing id defaults to 0, which is not a valid resource id, so
                    // getStringArray below would throw; callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(
                            FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion succeeds.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING, false);
                    // Snapshot taken before expanding, so the later check can tell a request
                    // cancelled before it started from one cancelled during expand.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources localRes = this.getResources();
                        if (localRes != null) {
                            expander = new Playlist.Expander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = localRes.getStringArray(filesResId);
                                final String[] titles = localRes.getStringArray(titlesResId);
                                final String[] descriptions = localRes.getStringArray(descriptionsResId);
                                final String[] trackTypes = localRes.getStringArray(trackTypesResId);
                                // The constructor takes only id and name; the remaining metadata
                                // is copied from the source playlist so the expanded result keeps
                                // it.
                                Playlist.Expander currentExpander = expander;
                                currentExpander.description = playlist.description;
                                currentExpander.author = playlist.author;
                                currentExpander.artworkUrl = playlist.artworkUrl;
                                currentExpander.category = playlist.category;
                                currentExpander.activityClassName = playlist.activityClassName;
                                result = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation wins over a built result, and the static playlist is then left
                    // unchanged. A request cancelled before expanding was reported above.
                    if (!cancelledBeforeExpanding && (expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            Radio265270_PlaylistManager.currentPlaylist = result;
                            expandedIntent.putExtra(PLAYLIST_ID,
                                    result.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving after expanding moves the status on through SAVING to SAVED or
                        // ERROR_SAVING, so the stored status ends as the save's outcome, not
                        // EXPANDED.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                final Playlist playlist = Radio265270_PlaylistManager.currentPlaylist;
                // Saves whatever the static playlist holds; savePlaylist turns a null playlist
                // into ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy. The CANCEL intent is still passed to super and later reaches onHandleIntent,
     * which ignores it. stopSelf then leads to onDestroy and its own cancellation of a live loader
     * or expander.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
