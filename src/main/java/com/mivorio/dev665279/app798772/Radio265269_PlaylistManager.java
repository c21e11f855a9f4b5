/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one after another on its worker
 * thread. CANCEL is caught earlier, on the main thread, in onStartCommand. Each step writes the
 * status to SharedPreferences synchronously, so other components can read it through the static
 * helpers. Outcomes are sent as local broadcasts named PREFIX + "broadcast." + name. The static
 * currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, so a LOAD or
 * setCurrentPlaylist must come first. Loaded and expanded playlists are also handed to
 * AudioService.
 */
package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * Loads, expands and saves the playlist of Radio265269 one request at a time, as the other radio
 * screens' managers do: the status is kept in preferences and each outcome is broadcast.
 */
public class Radio265269_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.";
    /**
     * Has no screen name in it, so extra keys are spelled the same way for every manager.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app798772.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev665279.app798772.Radio265269.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Outlives the service: EXPAND and SAVE act on it, a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * An in-memory copy of the stored status. broadcast and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by CANCEL on the main thread; later requests to this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Radio265269_PlaylistManager() {
        super("Radio265269_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A LOAD that takes a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Without this extra, onHandleIntent falls back to a maximum age of
        // DateUtils.DAY_IN_MILLIS.
        return new Intent(PREFIX + "action.LOAD", null, context, Radio265269_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored value this gives UNKNOWN. Stored names come only from setStatus.
        return PlaylistStatus.valueOf(context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is stored before the broadcast that may
        // follow.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_STATUS, status.name()).commit();
    }

    private void broadcast(String name, String filename, String playlistId, boolean withStatus) {
        Intent intent = new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
        if (withStatus) {
            // Sends the in-memory status, which the caller has just set.
            intent.putExtra(EXTRA + "STATUS", status.name());
        }
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at once: the worker thread would see CANCEL only after the running request.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            // The loader's chunk loop and the expander's per-track check both see these flags
            // while a request is running.
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent still reaches the queue through super. onHandleIntent matches no
            // action for it and does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save under way is left alone; only a load that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if ((PREFIX + "action.LOAD").equals(action)) {
            // LOADING is stored first, so readers see it during a load that ends in an error.
            setStatus(PlaylistStatus.LOADING);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcast("ERROR", filename, null, true);
                return;
            }
            // load always assigns loader before returning, so the check below can use it.
            Playlist playlist = load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
            if (cancelled || loader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcast("ERROR", filename, null, true);
            } else if (playlist != null) {
                currentPlaylist = playlist;
                broadcast("PLAYLIST_LOADED", filename, playlist.id, false);
            } else {
                broadcast("PLAYLIST_NOT_LOADED", filename, null, true);
            }
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the static, so a replacement made elsewhere does not change this run.
            Playlist playlist = currentPlaylist;
            if (playlist == null || cancelled) {
                setStatus(playlist == null ? PlaylistStatus.ERROR_EXPANDING : PlaylistStatus.CANCELLED_EXPANDING);
                broadcast("ERROR", null, playlist != null ? playlist.id : null, true);
                return;
            }
            Resources res = getResources();
            // Only the metadata comes from the current playlist. The tracks are read again from
            // the resource arrays named in the extras.
            expander = new Playlist.Expander(playlist.id, playlist.name);
            expander.description = playlist.description;
            expander.author = playlist.author;
            expander.artworkUrl = playlist.artworkUrl;
            expander.category = playlist.category;
            expander.copyright = playlist.copyright;
            expander.activityClassName = playlist.activityClassName;
            Playlist result = expander.expand(res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0))).getPlaylist();
            if (expander.isCancelled() || result == null) {
                setStatus(expander.isCancelled() ? PlaylistStatus.CANCELLED_EXPANDING : PlaylistStatus.ERROR_EXPANDING);
                broadcast("ERROR", null, playlist.id, true);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before it replaces currentPlaylist and
            // before the broadcast.
            AudioService.onPlaylistExpanded(result);
            currentPlaylist = result;
            broadcast("PLAYLIST_EXPANDED", null, result.id, false);
            // A null filename passes this test; save then stores ERROR_SAVING and broadcasts
            // ERROR.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                save(result, filename);
            }
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
            save(currentPlaylist, filename);
        }
    }

    /**
     * Null for a missing, stale, unreadable or cancelled file; the status tells which.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        try {
            // Taken before reading, so time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return null;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - loader.timestamp;
            // For example, a file saved 25 hours ago with a one-day limit is STALE. A timestamp in
            // the future, with age below 0, is STALE too. A limit of 0 skips the check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path arrives without SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader, together with the SAVING status, makes onDestroy leave this write
            // alone.
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcast("PLAYLIST_SAVED", filename, null, false);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcast("ERROR", filename, null, true);
    }
}
