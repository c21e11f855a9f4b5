/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService holding each track's download record. The playlist is built directly
 * from resource arrays or, when expandable, obtained from the Radio265269_PlaylistManager service,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. Player state changes
 * arrive through AudioServiceReceiver and update the buttons, time text and progress bar. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so every binding and registration belongs to one started period. Context menu rows start info
 * dialogs, cache downloads, playback commands and ringtone assignment, which carries its request
 * through pendingPermissionCode and pendingTrackIndex across permission prompts.
 */
package com.mivorio.dev665279.app798772;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.ActionProgressHelper;
import unnamed.AdHelper;
import unnamed.AppInfo;
import unnamed.AssetInfoTask;
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CacheController;
import unnamed.CacheSettings;
import unnamed.PlaybackMode;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.StreamInfo;
import unnamed.StreamInfoTask;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener. refreshPlaylistView passes this activity for all three roles when it
 * creates the AudioListAdapter.
 */
public class Radio265269 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnCreateContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the parent_classes_primary_array string array resource.
        return getResources().getStringArray(R.array.parent_classes_primary_array);
    }

    /**
     * Set in onCreate from Playlist.isExpandable or restored from the saved state. When true,
     * onStop saves the playlist file and onRestart reloads or re-expands the playlist through the
     * manager service.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it, so the automatic start happens at most once.
     */
    private boolean pendingAutoPlay;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again when the
     * Refresh item is removed. showRefreshAction defers through progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and onSaveInstanceState carries it across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item. onCreate sets it only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean configChanging;
    /**
     * infoTitle through infoScrollY hold the content of the track info dialog. showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the reopened dialog shows the same text and scroll offset.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    /**
     * Track whose info is being fetched. The context menu sets it before DIALOG_GET_INFO is shown.
     * It is saved as a Parcelable so a fetch under way restarts after recreation, and it is
     * cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * True while the info dialog is up. The dialog's OK button and its cancel listener clear it,
     * so a closed dialog is not brought back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The uri of the last stream whose lookup returned null or an empty StreamInfo. isNewStreamUri
     * compares against it so that stream is not queried again. It is saved and restored with the
     * instance state.
     */
    volatile String lastFailedStreamUri;
    /**
     * Inflated in onCreateDialog for DIALOG_SHOW_INFO. onPrepareDialog and onSaveInstanceState use
     * it to reach the dialog's fields and scroll view.
     */
    private View infoDialogView;

    /**
     * -1 until AppInfo.getAppNameResId resolves the label used as the share fallback in onCreate.
     */
    int appNameResId = -1;

    /**
     * Pending ringtone request: request code 1 to 3 and the row, both -1 when none is waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setNowPlayingText, kept even when the view is missing. It is saved with
     * the instance state, and the Stopped handling compares it with Player_Stopped to decide
     * whether to blank the text.
     */
    private String statusText;

    /**
     * Toolbar primary color from onToolbarSwatchReady, also used as the control bar background.
     */
    private int toolbarColor;

    private static MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which mode changes made through either reference
     * reach both.
     */
    private Playlist playlist;
    private CacheController.StatusListener cacheListener;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so each message replaces the text of the
     * same toast object.
     */
    private Toast toast = null;

    /**
     * Translucent white until applyThemeColor runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;

    /**
     * Set by audioConnection. onServiceDisconnected keeps it, and onDestroy clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. Together with
     * serviceBound it keeps onStart and playTrack from binding twice, and it lets onStop unbind
     * before onServiceConnected has run.
     */
    private boolean bindRequested = false;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * onStop cancels the task and drops it, so a running pass stops at its next isCancelled check
     * and onPostExecute does not touch the list.
     */
    private Radio265269.CacheSyncTask cacheSyncTask;

    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop. onStart binds only
     * while it is false.
     */
    private boolean cacheBound;

    /**
     * The ringtone, notification and alarm entries start disabled, and share starts enabled.
     * onCreateItemContextMenu adds entries by these flags, and onContextItemSelected checks them
     * again, so a disabled group is consumed without doing anything.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily from Player_Progress and set back to null in onStop, so the next sync looks
     * it up again.
     */
    private SeekBar progressBar;
    private TextView timeView;
    /**
     * The visibility to apply on the next blink. Each blinker run shows or hides the time text and
     * then flips the flag, which makes the time flash.
     */
    private boolean blinkVisible = false;
    /**
     * Started when this playlist's playback is paused. It is stopped on Preparing, Stopped and
     * Playing, where the time view is also made visible again so the time does not stay hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during field initialisation, so posted runnables run on the thread that created the
     * activity. showTrackInfo and the info error path post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set to null in playTrack and onStop so that syncPlayerUi writes the service's now-playing
     * text again on the next sync.
     */
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Used for every receiver registration in onStart and every unregistration in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * onCreate forces it to -1 unless pendingAutoPlay is true, and it returns to -1 once used.
     */
    private int autoPlayTrack = -1;

    private static boolean enabledByDefault = true;

    /**
     * Request code for the system write-settings screen. It differs from the permission codes 1 to
     * 3, so onActivityResult recognises only this request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds share text such as "Song (Album, Artist, Year) <uri>", with any missing part left out
     * together with its comma. Without a title only the uri is used, and with neither the text is
     * empty. Every other result passes through the PlayerShareMessage format.
     */
    private String formatShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With only a year it gives "Song (1999)", and with no album, artist or
                // year no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A url-bearing item appends its uri after a space, so "Song (Band)" with uri u
                // becomes "Song (Band) u".
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text is returned unchanged rather than formatted, so callers can test its
        // length and fall back to the app name.
        return text.length() > 0 ? getString(R.string.PlayerShareMessage, text) : text;
    }

    /**
     * Sets the track at trackIndex as ringtone (1), notification (2) or alarm (3) once storage
     * permission is granted. requestCode doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three apart. The pending fields are set first
     * because the dialog and permission callbacks read them. They return to -1 on every exit path.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean result;
        // result is true when the storage permission is still missing. Otherwise the chosen action
        // runs at once in the else branch.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            // When a rationale should be shown, a confirm dialog explains the reason first. Only
            // its positive button asks the system, with pendingPermissionCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.SetRingtone_RequestStorageReason),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, which is the value set on entry unless a
                                        // newer request replaced it.
                                        ActivityCompat.requestPermissions(Radio265269.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, and
                // onRequestPermissionsResult completes the request with the pending row.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
            // nothing except clear the pending fields.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Radio265269_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.action.LOAD", null, this, Radio265269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265269_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the audio service is doing. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Radio265269 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean update = false;
            // Nothing is checked until both the playlist and the cache service exist. Without them
            // the result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                boolean autoQueue = CacheSettings.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and isCurrentTrack compares each entry against that value.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistIsPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSame(currentTrack);
                            // A record flagged cached keeps the flag only while auto-cache is on
                            // and its file exists. A DOWNLOADED record without the flag gains it
                            // under the same test, and otherwise drops back to NONE. Either change
                            // marks an update.
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With queued downloads enabled, QUEUED entries that are cacheable
                                // and not streams are passed to downloadItem. A record still
                                // PLAYING or STREAMING for an entry the service is not playing is
                                // reset to STOPPED.
                                if (autoQueue
                                        && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
                                    update = true;
                                }
                            }
                            // The service's current entry then mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state,
                            // continue skips the entry without marking an update.
                            if (playlistIsPlaying && isCurrentTrack) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(trackUri, status);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cache-file checks run. The continue
                    // statements skip entries that need no change, so only real changes set
                    // update.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone. Otherwise a change redraws the whole
            // adapter, and a missing view or adapter is skipped.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. The UI is synced first, then the
            // playlists are reconciled and any pending autoplay is started.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A service paused on this playlist makes the time text blink straight away, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // A missing or empty service playlist is replaced by this one. A matching one is
            // adopted instead, replacing the activity's and the adapter's playlist so both sides
            // share one instance. A different non-empty playlist keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // The adapter can still be null if no playlist view has been built yet, so it
                    // is checked before use.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // A track index passed in with the launch intent takes precedence over the default
                // autoplay of track 0. Both flags are cleared so autoplay happens at most once. As
                // in refreshPlaylistView, it starts only if the service is stopped, or paused on a
                // different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts. If the service is playing, nothing starts, but both flags are still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops and audioService is kept. A later playTrack sees serviceBound
            // false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connecting the cache also resets the listener that onServiceDisconnected clears.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is switched to audio_cache.dat before Radio265269_cache.dat is loaded and
            // merged. Both calls run again on every connection, that is on every onStart that
            // binds.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio265269_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Called from the info task listeners, the asset error path, and directly for streams already
     * known to fail. The dialog work is posted to handler, so it runs on the activity's thread
     * whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending fields are cleared at once, so onSaveInstanceState stops saving a fetch in
        // progress.
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing DIALOG_GET_INFO dismisses the progress dialog before the info
                    // dialog opens.
                    removeDialog(DIALOG_GET_INFO);
                    String shoutcastInfo = "";

                    // Stream details exist only for a non-null StreamInfo other than
                    // StreamInfo.empty(). A non-empty stream title is appended to the item title
                    // after a blank line. infoShoutcast lists the mode (Mpga when mpeg is
                    // non-zero, else Aac), sampling rate, bit rate, channels and genre, one per
                    // line.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        infoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
                        shoutcastInfo = getString(info.mpeg != 0 ? R.string.RadioPlayerModeMpga : R.string.RadioPlayerModeAac) + lineSeparator +
                                getString(R.string.RadioPlayerSamplingRate, info.sampleRateKhz, info.sampleRateFraction) + lineSeparator +
                                getString(R.string.RadioPlayerBitRate, info.bitRate) + lineSeparator +
                                getString(R.string.RadioPlayerChannels, info.channels) + lineSeparator +
                                getString(R.string.RadioPlayerGenre, info.genre);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every item shown through here.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                    // A null or empty result records the uri. A later info request for the same
                    // stream then skips the lookup and shows the item alone.
                    if (info == null || info == StreamInfo.empty()) {
                        lastFailedStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It persists the mode under PLAYLIST_MODE, where getPlaylistMode reads it back,
     * and shows the toast when a message is given.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist otherPlaylist;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        } else {
            otherPlaylist = null;
        }
        if (otherPlaylist != null) {
            otherPlaylist.playMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's playlist is set
     * directly. REPEAT_MODE in the shared prefs is what getRepeatMode returns for later playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener handles both buttons, so each caller switches on which. The cancel
     * listener covers dismissals that press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when setState is true and the service holds this playlist.
     * Every other case shows play. The buttons are looked up lazily because they come from the
     * controls inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean setState) {
        boolean state;
        if (setState && isPlayingThisPlaylist()) {
            state = true;
        } else {
            state = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.Player_PlayButton);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.Player_PauseButton);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service knows a path for this file and the file is present on disk.
    private boolean isCachedFileValid(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the uri that last returned no stream info, so only those streams skip
     * a fresh lookup.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Used when canWriteSettings is false. After an explanation, the positive button opens the
     * system write-settings screen for this package, and onActivityResult resumes through
     * requestStoragePermission with the pending fields. Negative or cancel clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.SetRingtone_RequestWriteSettingsReason),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app798772"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. Otherwise the toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A themeColor of -1 means the theme's colorAccent. If that attribute resolves to 0,
     * accentColor keeps its earlier value. highlightColor is derived from the theme accent and
     * accentColor through getSecondaryColor, but only accentColor tints the play, pause and
     * Player_NextButton icons and the playing and time texts.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int colorAccent = ThemeUtils.resolveAttribute(this, R.attr.colorAccent);
            if (colorAccent != 0) {
                themeColor = ThemeUtils.getColor(this, colorAccent);
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        highlightColor = accentColor;
        int colorAccent = ThemeUtils.resolveAttribute(this, R.attr.colorAccent);
        if (colorAccent != 0) {
            highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getColor(this, colorAccent), accentColor);
        }
        ImageView play = findViewById(R.id.Player_PlayButton);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.Player_PauseButton);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playingText = findViewById(R.id.Player_PlayingText);
        if (playingText != null) {
            playingText.setTextColor(accentColor);
        }
        TextView timeText = findViewById(R.id.Player_Time);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView stop = findViewById(R.id.Player_NextButton);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item at the row, item not a stream,
     * and, for the ringtone type, a phone device. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist's asset folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row leaves item null, which leads to the NoMoreItems toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs isPhoneDevice.
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.SetRingtone_NotPhoneDevice, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.SetRingtone_RemoteAudio, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.PlaylistMessage_NoMoreItems, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.Player_PlaylistUnavailable, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.SetRingtone_CardNotMounted, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * timeView is looked up on first use and kept afterwards, unlike the views that onStop clears.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = findViewById(R.id.Player_Time);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then hands the whole playlist to the service and
     * starts it with the play action and TRACK_INDEX. The adapter only confirms that the row maps
     * to an item. Without an adapter item or a service nothing starts, although the index has
     * already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes syncPlayerUi write the service's now-playing text
            // for the new track.
            nowPlayingView = null;
            // If the connection dropped, the same intent is bound and onServiceConnected syncs the
            // UI. Otherwise the UI is synced now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    private void setNowPlayingText(String playingText) {
        statusText = playingText;
        if (nowPlayingView == null) {
            nowPlayingView = findViewById(R.id.Player_PlayingText);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(playingText);
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers pass only those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.Ringtone_Alarm;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.Ringtone_Notification;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.Ringtone_Ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Lowercases the activity type and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Title_Radio);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The
     * builder's playlist goes to the manager through the static setCurrentPlaylist, not the intent, so it
     * is set before startService. The result arrives as PLAYLIST_EXPANDED and is saved by the
     * manager.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265269_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio265269/radio_playlist_798772_665279_265269";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Radio265269_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILES_RES_ID", R.array.radio_files);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TITLES_RES_ID", R.array.radio_titles);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio_descriptions);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio_track_types);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265269_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or gives the
     * existing adapter the current playlist. It then restores the saved scroll row and consumes
     * any pending autoplay once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.player_item));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playlistMatches;
            // An explicit autoPlayTrack wins over pendingAutoPlay. Either starts only when the
            // service is stopped, or paused on another playlist. For example, with track 2
            // requested and the service paused on this playlist, nothing starts but the request is
            // still cleared.
            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                // Without a pending start the method returns before the reset below.
                // pendingAutoPlay is already false on this path.
                return;
            }
            // Reached after either branch. When audioService is still null this block is skipped
            // and pendingAutoPlay stays set for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the shared AudioActivity preferences. The scroll row
     * and player state go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app798772.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Repeat mode used for new and reloaded playlists: the saved one, OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * The saved PLAYLIST_MODE wins. Without it the mode comes from the current playlist, then from
     * the service, then defaults to SEQUENTIAL. For example, with no saved mode and no playlist
     * but a service in SHUFFLE, SHUFFLE is returned.
     */
    private Playlist.PlayMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode playlistMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlayMode();
            } else {
                playlistMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the listIndex saved by savePlaylistState, or to row 0 when none was saved. It
     * does nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. It runs on every onPause and before a manual
     * refresh so the list returns to the same row.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise the two playlists are
     * compared with isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Below API level M the check is skipped and true is returned. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner on the Refresh item if it exists. Otherwise progressPending records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Also clears progressPending, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Ticks about once a second while the service is playing. Each run writes the position to the
     * progress bar and time text and posts itself again; once the service stops playing the chain
     * ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (progressBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    progressBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted through the progress bar, or through timeView when
                    // the bar is missing.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Does nothing unless the service holds this playlist. With an active service it fills the
     * now-playing text only when that view was cleared, shows the position and starts the
     * progressUpdater chain while playing. An inactive service shows 0:00. The buttons then follow
     * isPlaying.
     */
    private void syncPlayerUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.isActive()) {
            if (nowPlayingView == null) {
                setNowPlayingText(audioService.getNowPlayingText());
            }
            if (progressBar == null) {
                progressBar = findViewById(R.id.Player_Progress);
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeView != null) {
                timeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * As in expandPlaylist, the playlist reaches the manager through the static
     * setCurrentPlaylist, set just before startService. The manager is asked to write it to
     * Radio265269_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.action.SAVE", null, this, Radio265269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265269_playlist.json");
        Radio265269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the playing position. A
     * service holding an unrelated playlist is left untouched. A service without a playlist simply
     * receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.defaultInstance();
                // When the service already holds the activity's own instance, the index search
                // below is skipped and only the state is copied.
                if (!otherPlaylist.isSameInstance(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or points at another item than
                    // the one playing. In that case the playing item is looked up in the new list
                    // by equality, then by uri. Example: service index 4 but the playing item sits
                    // at row 2 of the new list gives row 2.
                    int newIndex = otherPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(otherPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index as loaded.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state is copied into the new list before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both take the manager's static current
     * playlist, reapply the saved repeat and play modes, reconcile with the service and refresh
     * the list. NOT_LOADED starts an expansion, and ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous one. It is also true when the service has no playlist.
                boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio265269_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back at once. The expanded branch below skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistFile();
                    // When the service's list was empty or matched the previous playlist, the
                    // service receives the new instance and player type again.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio265269_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Runs whether or not the manager had a playlist, so the spinner ends with every
                // PLAYLIST_EXPANDED broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf turns the STATUS extra back into a PlaylistStatus. A name that is
                    // not a constant throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, which also covers a null
     * service, so another player's events leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 0);
                // Preparing resets the time and progress and shows pause. Stopped resets them and
                // shows play. Playing resyncs. Paused shows play and starts the blinking.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.Player_Progress);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.Player_Progress);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The now-playing text is blanked unless it is null or already reads
                        // Player_Stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.Player_Stopped))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing. The time text is
                // updated with or without a progress bar.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.NOW_PLAYING_TEXT");
                // Empty text becomes Player_Stopped. A non-empty text while the service is Stopped
                // is blanked when the current status is something other than Player_Stopped, and
                // shown when the status is null or Player_Stopped.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.Player_Stopped);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.Player_Stopped))) {
                        playingText = "";
                    }
                }
                setNowPlayingText(playingText);
            } else if ("com.mivorio.dev665279.app798772.broadcast.ERROR".equals(action)) {
                // A null message leaves the current now-playing text in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app798772.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ids for the managed dialog cycle: GET_INFO is the progress dialog while info loads, and
     * SHOW_INFO displays the result. onCreateDialog builds each one and onPrepareDialog fills it
     * on every show.
     */
    private static final int DIALOG_GET_INFO = 3;
    private static final int DIALOG_SHOW_INFO = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state shows the info dialog open or a fetch pending. It then
        // shortens the playlist load age to 0.
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Title_Radio);
        // The player controls are inflated into the Controls stub. With NO_ID as inflated id, the
        // inflated root keeps the id from its own layout file.
        ViewStub stub = findViewById(R.id.Controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.player_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.Player_PlayButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.Player_PauseButton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.Player_NextButton);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the Playlist view, since it is used without a null check here
        // and in later list updates.
        recyclerView = findViewById(R.id.Playlist);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is resolved once. The share actions fall back to it when no
        // track text is available.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem also counts as restoring, because onPrepareDialog will restart
            // its lookup when the progress dialog comes back.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is written back at once so the controls show it before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: a fresh launch with AutoPlayTrack 5 keeps autoPlayTrack 5 and pendingAutoPlay
        // true. A recreation, or a launch with fromNotification, clears both, so nothing starts
        // automatically.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = savedInstanceState == null && !fromNotification;
        if (!pendingAutoPlay) {
            autoPlayTrack = -1;
        }

        // When the manager is idle, an expandable playlist loads from file, falling back to
        // expansion through PLAYLIST_NOT_LOADED, and any other playlist is built at once from the
        // four resource arrays. When the manager is busy, its result still arrives by broadcast,
        // so only the flags and spinner are set here.
        if (!Radio265269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio_track_types, R.array.radio_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 24 h on a normal start. 0 is passed when restoring with
                // the info dialog open or an info fetch pending.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio265269/radio_playlist_798772_665279_265269";
                builder = builder.addTracks(this, R.array.radio_files, R.array.radio_titles, R.array.radio_descriptions, R.array.radio_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.playMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are computed only on a fresh create, because a recreation restored them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio_track_types, R.array.radio_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio265269_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.AdContainer);
        AdHelper.setupBanner(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme accent applies until onToolbarSwatchReady supplies a swatch color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.player, menu);
        MenuItem shareItem;
        // With shareActionEnabled the share item is forced into the toolbar with the white share
        // icon. Without it the item is removed.
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.ShareStatusItem);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_white_24dp);
            }
        } else {
            menu.removeItem(R.id.ShareStatusItem);
        }
        // The Refresh item is kept only with needRefreshAction, and a spinner requested earlier
        // through progressPending is shown now. Otherwise refreshMenuItem stays null, so later
        // spinner requests are deferred.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.RefreshItem);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.RefreshItem);
        }
        // The base class's three-argument onCreateOptionsMenu completes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The repeat items are consumed only with a playlist present. Shuffle and Sequential
            // leave consumed false, so super also sees them.
            case R.id.RepeatAllItem:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.RepeatOneItem:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.RepeatOffItem:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.ShuffleItem:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.SequentialItem:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            // The scroll row is saved before expansion so restoreScrollPosition can return to it
            // when the new list arrives.
            case R.id.RefreshItem:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.TimerItem:
                Toast.makeText(this, R.string.Timer_NotAvailable, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // With an active service, the text is the now-playing text in PlayerShareMessage,
            // skipped when it reads Player_Stopped, followed by the current item's uri. Otherwise
            // the playlist's current item goes through formatShareText. An empty result falls back
            // to the app name.
            case R.id.ShareStatusItem: {
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.Player_Stopped))) {
                        msg = getString(R.string.PlayerShareMessage, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatShareText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.PlayerShareMessage, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            }
            // The Player_NextButton id sends the service's stop action and is consumed even
            // without a service.
            case R.id.Player_NextButton:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the three receivers,
     * and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio265269_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is unbound as well, so a connection does not
        // arrive after stop.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        nowPlayingView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and clearing pendingItem keeps a late result from reaching a
        // destroyed activity.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.player);
    }

    /**
     * The item id carries the playlist row and the group id picks the action. An item id of -1, or
     * an unknown group, is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info: pendingItem is set before showDialog, and onPrepareDialog then
                // starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    consumed = true;
                    break;
                // Downloads a cacheable non-stream track and plays it afterwards. A PendingIntent
                // for AudioService's PLAY action carries the row, player type, playlist id,
                // manager prefix, title and a nested PendingIntent that reloads the playlist file.
                // It goes to the bound cache service, or to a DOWNLOAD intent when unbound. Each
                // PendingIntent gets its own RequestCodes.next() code.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist thisPlaylist = playlist;
                            String mediaTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app798772.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_MANAGER_PREFIX", Radio265269_PlaylistManager.getActionPrefix());
                            if (mediaTitle != null && !mediaTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TITLE", mediaTitle);
                            }
                            Intent loadIntent = Radio265269_PlaylistManager.createLoadIntent(this, "Radio265269_playlist.json");
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.Cache_ActionUnavailableError, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Plain download of a cacheable non-stream track, through the bound cache or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Cancelling a download needs the bound cache service. Without it the item is
                // consumed and nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                // Deletes the row's cached file, through the bound cache or a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                // Stop and pause act only when the row is the current track of this playlist
                // inside the service. Any other row is consumed without effect.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Resets the row's cached size to 0. If the row is playing in this playlist,
                // playback stops first. Without a cache service only that stop happens, and a row
                // that is not playing is left alone.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getTrackUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Group ids 1 to 3 double as the permission request code.
                // requestStoragePermission and onRequestPermissionsResult map them to ringtone,
                // notification and alarm.
                case 1:
                    // canWriteSettings is checked first. The write-settings path comes back
                    // through onActivityResult into requestStoragePermission with the same code
                    // and row.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    consumed = true;
                    break;
                // Shares one row through formatShareText, with the app name as fallback text. A
                // missing row or playlist shows a toast instead of the send intent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = formatShareText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.PlayerShareMessage, AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.PlaylistMessage_NoMoreItems, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.Player_PlaylistUnavailable, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    consumed = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Negative positions, such as a row the adapter could not resolve, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Only a valid row gets entries. Track info needs an existing item, and ringtone also needs a
     * phone device, matching setAsRingtone's check. Each entry uses the row as item id and its
     * action as group id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item;
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.Mnu_TrackInfo);
                } else {
                    menu.setHeaderTitle(R.string.Menu_ThisTrack);
                }
                if (ringtoneMenuEnabled) {
                    if (isPhoneDevice()) {
                        menu.add(1, position, 0, R.string.Mnu_Ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.Mnu_Notification);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.Mnu_Alarm);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.Mnu_ShareTrack);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For SHOW_INFO, each labelled row is filled from the info fields, and its tag, divider and
     * value are hidden when the field is empty. The title falls back to InfoNoTitle. For GET_INFO,
     * the lookup for pendingItem starts, so a progress dialog reshown after recreation restarts
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_INFO && showingTrackInfo && infoDialogView != null) {
            TextView titleView = infoDialogView.findViewById(R.id.Title);
            if (titleView != null) {
                titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.InfoNoTitle));
            }

            View artistTag = infoDialogView.findViewById(R.id.ArtistTag);
            View artistDivider = infoDialogView.findViewById(R.id.ArtistDivider);
            TextView artistView = infoDialogView.findViewById(R.id.Artist);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistTag != null)
                    artistTag.setVisibility(View.VISIBLE);
                if (artistDivider != null)
                    artistDivider.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(infoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTag != null)
                    artistTag.setVisibility(View.GONE);
                if (artistDivider != null)
                    artistDivider.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            View albumTag = infoDialogView.findViewById(R.id.AlbumTag);
            View albumDivider = infoDialogView.findViewById(R.id.AlbumDivider);
            TextView albumView = infoDialogView.findViewById(R.id.Album);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumTag != null)
                    albumTag.setVisibility(View.VISIBLE);
                if (albumDivider != null)
                    albumDivider.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(infoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTag != null)
                    albumTag.setVisibility(View.GONE);
                if (albumDivider != null)
                    albumDivider.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            View yearTag = infoDialogView.findViewById(R.id.YearTag);
            View yearDivider = infoDialogView.findViewById(R.id.YearDivider);
            TextView yearView = infoDialogView.findViewById(R.id.Year);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearTag != null)
                    yearTag.setVisibility(View.VISIBLE);
                if (yearDivider != null)
                    yearDivider.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(infoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTag != null)
                    yearTag.setVisibility(View.GONE);
                if (yearDivider != null)
                    yearDivider.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            View shoutcastTag = infoDialogView.findViewById(R.id.ShoutcastTag);
            View shoutcastDivider = infoDialogView.findViewById(R.id.ShoutcastDivider);
            TextView shoutcastView = infoDialogView.findViewById(R.id.Shoutcast);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastTag != null)
                    shoutcastTag.setVisibility(View.VISIBLE);
                if (shoutcastDivider != null)
                    shoutcastDivider.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(infoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTag != null)
                    shoutcastTag.setVisibility(View.GONE);
                if (shoutcastDivider != null)
                    shoutcastDivider.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            View descriptionTag = infoDialogView.findViewById(R.id.DescriptionTag);
            View descriptionDivider = infoDialogView.findViewById(R.id.DescriptionDivider);
            TextView descriptionView = infoDialogView.findViewById(R.id.Description);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionTag != null)
                    descriptionTag.setVisibility(View.VISIBLE);
                if (descriptionDivider != null)
                    descriptionDivider.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(infoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the dialog has laid out its
                    // text. It is reached only when a description is shown.
                    final ScrollView scrollView = infoDialogView.findViewById(R.id.InfoScrollView);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionTag != null)
                    descriptionTag.setVisibility(View.GONE);
                if (descriptionDivider != null)
                    descriptionDivider.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GET_INFO) {
            final AudioItem targetItem = pendingItem;
            if (targetItem != null) {
                if (targetItem.type.isStream()) {
                    // A stream whose uri matches lastFailedStreamUri is not fetched again and shows the
                    // item without stream details.
                    if (isNewStreamUri(targetItem.uri)) {
                        pendingItem = targetItem;
                        StreamInfoTask.Listener itemHandler = new StreamInfoTask.Listener() {
                            @Override
                            public final void onLoadFinished(StreamInfo info) {
                                showTrackInfo(targetItem, info);
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(itemHandler);
                        pendingLoadTask = infoTask;
                        infoTask.execute(targetItem.uri);
                    } else {
                        showTrackInfo(targetItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = targetItem;
                    StreamInfoTask.Listener itemHandler = new StreamInfoTask.Listener() {
                        @Override
                        public final void onLoadFinished(StreamInfo info) {
                            showTrackInfo(targetItem, info);
                        }
                    };
                    // Assets are opened through the AssetManager and measured by AssetInfoTask
                    // from the file descriptor. Other non-stream items use StreamInfoTask with
                    // their uri.
                    if (targetItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(itemHandler);
                        pendingLoadTask = task;
                        try {
                            String assetUri = targetItem.uri;
                            // Asset uris are relative to the playlist folder, for example folder
                            // "a" and uri "b.mp3" open "a/b.mp3"; an empty folder leaves the uri
                            // as is, as does a list that has not arrived yet after a rotation.
                            String playlistFolder = playlist != null ? playlist.assetFolder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetUri = playlistFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetUri);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // showTrackInfo is reached through handler.post here, after this
                                // prepare call returns, and shows the item without details.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(targetItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(itemHandler);
                        pendingLoadTask = infoTask;
                        infoTask.execute(targetItem.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog removes itself through a posted
                // runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(id);
                        }
                    });
                }
            }
        }
    }

    /**
     * DIALOG_SHOW_INFO gets an alert with the track_info layout, whose OK button and cancel both
     * clear showingTrackInfo. DIALOG_GET_INFO gets an indeterminate progress dialog. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.track_info, null);
                dialog = builder
                        .setTitle(R.string.InfoTrack)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.InfoGettingData));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next request
                // builds it fresh. Without a task, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change. onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only while a lookup runs. onCreate then treats its presence as
        // restoring the info flow.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise no value
        // is written and onCreate reads 0.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.InfoScrollView);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is reloaded on each start.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested is set before bindService so onStop can unbind even if the connection
        // never arrives. The START intent carries player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app798772.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no pending flag, so it repeats only while cacheBound is still false.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop clears the
        // fields, so each start registers one receiver of each kind.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio265269.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app798772.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio265269.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio265269.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this returns at once. onServiceConnected syncs again when
        // the binding arrives.
        syncPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play installs this playlist in the service and starts at its current index, or at 0
        // without a playlist.
        if (id == R.id.Player_PlayButton) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.Player_PauseButton) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.Player_NextButton) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.ClearButton) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.Player_PlaylistUnavailable, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.ClearAllButton) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.Player_PlaylistUnavailable, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.Player_PlayModeButton) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, persists the
            // choice and toasts it.
            Playlist.PlayMode mode = getPlaylistMode();
            if (mode == Playlist.PlayMode.SEQUENTIAL) {
                mode = Playlist.PlayMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.Prompt_PlaylistModeShuffle));
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.Prompt_PlaylistModeSequential));
            }
        } else if (id == R.id.Player_RepeatModeButton) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
            // repeat mode.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.Prompt_RepeatOnlyThis));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.Prompt_RepeatAllTracks));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.Prompt_RepeatOff));
                    break;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // A primary color of -1 leaves the control bar background alone. swatchColor goes to
        // applyThemeColor, where -1 again means the theme accent.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.Controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is set up again in the AdContainer once the delayed ad load is signalled.
        LinearLayout adContainer = findViewById(R.id.AdContainer);
        AdHelper.setupBanner(this, adContainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_WRITE_SETTINGS is handled, and it checks canWriteSettings rather than
        // resultCode. With the permission now granted and a request pending, it continues with the
        // storage permission for the same row. Otherwise the pending fields are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the codes passed by requestStoragePermission. The row
     * comes from pendingTrackIndex, which is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so the length check
                // treats that case as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last status decides: EXPANDED re-runs the
        // expansion, SAVED reloads with the 24-hour age, and any other status leaves the list as
        // is. The ad banner is refreshed in this branch as well.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio265269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
