/*
 * Shows a list of audio tracks and controls their playback through AudioService, which it binds in
 * onStart and unbinds in onStop, sending commands to it as intents through startService. The list
 * is built straight from the audioFiles, audioTitle, audioDescription and audioTracksType resource
 * arrays. When Playlist.isExpandable says so, it comes instead from Radio265270_PlaylistManager,
 * which loads, expands and saves a JSON file and reports back with local broadcasts. Receivers
 * registered on LocalBroadcastManager keep the title, position text, seek bar and play and pause
 * buttons in step with the service. Each row's context menu adds track info, ringtone,
 * notification and alarm sound, sharing and cache actions; the sound ones pass through a
 * write-settings and storage permission chain before SetRingtoneService starts. Track info is
 * fetched by background tasks, shown in dialog 2 while dialog 3 shows progress, and its text lives
 * in the trackInfo fields so it survives onSaveInstanceState.
 */
package com.mivorio.dev665279.app798772;

import android.Manifest;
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
import unnamed.AssetTagReaderTask;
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
import unnamed.StreamTagReaderTask;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;
import unnamed.TrackTags;

/**
 * The activity is its own click listener for the player buttons and its own track click and
 * context menu listener, so refreshAdapter passes this three times to AudioListAdapter.
 */
public class Radio265270 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnCreateContextMenuListener {

    private static boolean playerControlsEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the key material.
     */
    private static MivorioActivity.ParentNavigationHelper parentNavigationHelper = new MivorioActivity.ParentNavigationHelper();
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onPrepareDialog applies it with a posted scrollTo, and every new result resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. The info callbacks write all six fields before calling
     * showDialog(2), and they are saved and restored with the instance state. onPrepareDialog
     * hides any row whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is set in onContextItemSelected, parcelled across
     * recreation and cleared when a result, a failure or a cancel arrives. While it is non-null
     * after a restore, onCreate loads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared once a result is handled.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URI whose lookup gave no info, saved under the key LastBad7Html. isNewStreamUri
     * uses it to show empty info at once instead of fetching that URI again.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when Radio265270_PlaylistManager owns the list rather than the resource arrays. It
     * decides whether onRestart reloads and onStop saves, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service consumes it,
     * and may start track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu honours it, and it is saved with the instance state.
     */
    private boolean progressOnRefresh;
    /**
     * Whether the options menu keeps the resync item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * List shown by this screen. After onServiceConnected it may be the very instance the service
     * holds. isPlayingOwnPlaylist compares it with the service's list to decide whether broadcasts
     * and the control buttons apply here.
     */
    private Playlist playlist;
    private CacheController.StatusListener cacheListener;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    int appNameResId = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission;
     * both are -1 when nothing waits. They outlive the trip to the system write-settings screen so
     * onActivityResult can continue the chain. Each end of the chain, grant or refusal, resets
     * them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast is kept and reused by showToast, so mode messages update a single toast with new
     * text.
     */
    private Toast toast = null;
    private int defaultTint = -536870913;
    private int selectedTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call,
     * so onStart does not bind twice while a connection is pending. onStop unbinds if either is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick so the position text
     * alternates.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes precedence over
     * autoPlayPending and is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it adopts the service, refreshes the player bar and
     * reconciles the two lists. An empty service list takes this screen's list, and an equal one
     * replaces this screen's instance so both share state. A different list is left playing.
     * Pending auto play is then settled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef; the checks below allow for a null
            // service.
            Radio265270.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio265270.this.serviceBound = true;
            Radio265270.this.updatePlayerUi();
            // A service paused on this list makes the position text blink, as a Paused broadcast
            // would.
            if (Radio265270.this.audioService != null && Radio265270.this.isPlayingOwnPlaylist()) {
                if (Radio265270.this.audioService.getState() == AudioService.State.Paused &&
                        Radio265270.this.blinker != null) {
                    Radio265270.this.blinker.start();
                }
            }
            if (Radio265270.this.playlist != null && Radio265270.this.audioService != null) {
                Playlist servicePlaylist = Radio265270.this.audioService.getPlaylist();
                // An absent or empty service list takes this screen's list without starting
                // playback. playerType 3 is the same value this screen sends as the PLAYER_TYPE
                // extra, and auto resume is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio265270.this.audioService.setPlaylist(Radio265270.this.playlist);
                    Radio265270.this.audioService.playerType = 3;
                    Radio265270.this.audioService.setAutoResume(false);
                } else if (Radio265270.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Equal lists: this screen switches to the service's instance, so index and
                    // state changes made by the service show up here, and the adapter is pointed
                    // at that instance too.
                    Radio265270.this.playlist = servicePlaylist;
                    Radio265270.this.audioService.playerType = 3;
                    Radio265270.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio265270.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named by the launching intent wins over the default first-track auto
                // play. Both requests are cleared so refreshAdapter does not fire them a second
                // time. As there, auto play starts only when the service is stopped, or paused on
                // another list.
                boolean mayAutoPlay = Radio265270.this.audioService.isStopped()
                        || (Radio265270.this.audioService.isPaused() && !Radio265270.this.playlist.isSamePlaylist(Radio265270.this.audioService.getPlaylist()));
                if (Radio265270.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio265270.this.playTrack(Radio265270.this.autoPlayTrack);
                    }
                    Radio265270.this.autoPlayTrack = -1;
                    Radio265270.this.autoPlayPending = false;
                }
                else if (Radio265270.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Radio265270.this.playTrack(0);
                    }
                    Radio265270.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            Radio265270.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect the service is switched to audio_cache.dat and
     * then asked to loadAndMerge Radio265270_cache.dat, in that order. A disconnect clears the
     * flag and the listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio265270.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio265270.this.cacheBound = true;
            Radio265270.this.audioCacheService.switchCache("audio_cache.dat");
            Radio265270.this.audioCacheService.loadAndMerge("Radio265270_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio265270.this.cacheBound = false;
            // Losing the cache service also drops the cache listener.
            Radio265270.this.cacheListener = null;
        }
    };
    /**
     * Blinker calls this runnable on its own schedule. Each run shows or hides positionText from
     * blinkVisible and then flips the flag. It is started on Paused and stopped on the other
     * states, and the text is forced visible after each stop so it never stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio265270.this.positionText != null) {
                Radio265270.this.positionText.setVisibility(Radio265270.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio265270.this.blinkVisible = !Radio265270.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop. A position of -1 shows 0:00; any other
     * value is formatted by TimeFormatter and also moves the seek bar when there is one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio265270.this.audioService != null) {
                if (Radio265270.this.seekBar != null) {
                    int timeMsec = Radio265270.this.audioService.getPosition();
                    if (timeMsec != -1) {
                        Radio265270.this.seekBar.setProgress(timeMsec);
                        Radio265270.this.setPositionText(TimeFormatter.format(timeMsec));
                    } else {
                        Radio265270.this.seekBar.setProgress(timeMsec);
                        Radio265270.this.setPositionText("0:00");
                    }
                    if (Radio265270.this.audioService.isPlaying()) {
                        Radio265270.this.seekBar.postDelayed(Radio265270.this.progressUpdater, 1000);
                    }
                } else {
                    int timeMsec = Radio265270.this.audioService.getPosition();
                    if (timeMsec != -1) {
                        Radio265270.this.setPositionText(TimeFormatter.format(timeMsec));
                    } else {
                        Radio265270.this.setPositionText("0:00");
                    }
                    if (Radio265270.this.audioService.isPlaying()) {
                        Radio265270.this.positionText.postDelayed(Radio265270.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gives radio_event: the lowercased word joined to _event.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.z_activity_radio);
    }

    /**
     * Called with colours taken from the toolbar. A primary colour of -1 leaves the control bar as
     * it is. The accent goes straight to applyThemeColor, where -1 means use the theme attribute
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = findViewById(R.id.player_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_title_radio);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.audio_parent_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a row's menu. The group id carries the action and the item id carries the track
     * index, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share. An invalid index or a null playlist gives an empty menu. A null item
     * gets a default header and no info entry. The ringtone entry also needs a phone radio, as
     * isTelephonyAvailable reports.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, getString(R.string.audio_menu_download_track_info));
                }
                else
                {
                    menu.setHeaderTitle(R.string.context_menu_title_default);
                }

                if (ringtoneEnabled && isTelephonyAvailable()) {
                    menu.add(1, trackIndex, 0, getString(R.string.ringtone_menu));
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, getString(R.string.notification_ringtone_menu));
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, getString(R.string.alarm_sound_menu));
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, getString(R.string.action_share_track));
                }
            }
        }
    }

    /**
     * Negative positions, such as -1 from a row no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request 50 is the return from the system write-settings page opened by
     * requestWriteSettingsPermission. If the grant now holds and an action is waiting, the chain
     * moves on to the storage permission step; without the grant the waiting action is dropped.
     * Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) &&
                        (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Go by the action each sends, not the id:
     * btn_forward sends the pause action, btn_pause the stop action, and btn_stop steps to the
     * previous track.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int buttonId = v.getId();

        // Play hands this list to the service and plays the list's current index, or 0 when there
        // is no list. Before the service is bound the button does nothing.
        if (buttonId == R.id.btn_play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", currentTrack);
                svc.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                startService(svc);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.btn_forward) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.btn_pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.btn_stop) {
            // Previous and next go through the service only when it holds this list. Otherwise the
            // list's own cursor moves and the adapter redraws, so the next play starts from the
            // new position. With no list a toast says it is not loaded.
            if (isPlayingOwnPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.audio_playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.btn_next) {
            if (isPlayingOwnPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.next(Playlist.ChangeReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.audio_playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.btn_shuffle) {
            // Toggles the play mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL. The choice is saved and announced in a toast.
            if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.playmode_set_to_shuffle));
            } else {
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.playmode_set_to_sequential));
            }
        } else if (buttonId == R.id.btn_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step and
            // showing a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeatmode_set_to_one_track));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeatmode_set_to_all_tracks));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeatmode_set_to_none));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Track info remembers the item and opens progress dialog 3. onPrepareDialog then
                // starts the lookup for that item.
                case 6:
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, alarm and notification sound first need the system write-settings
                // grant, then storage permission, then setAsRingtone. The action code passed on
                // (1, 3 or 2) is reused as the permission request code, which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                // Share builds the label from the row's item. An empty label falls back to
                // share_message with the app name. A missing item or playlist gives a toast and no
                // intent.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appNameResId);
                                    shareText = getString(R.string.share_message, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.audio_track_not_found, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.audio_playlist_not_loaded, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // 14 and 15 both play the row's track. 16 pauses and 17 stops, but only when the
                // service holds this list and the row is its current track; on any other row these
                // entries do nothing.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:
                {
                    if (audioService != null && playlist != null) {
                        boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOwnPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;

                case 17:
                {
                    if (audioService != null && playlist != null) {
                        boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOwnPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;

                // Resets the cache entry's size for the row to 0, stopping playback first when
                // that row is the one playing from this list. Without the cache service other rows
                // are left unchanged and the list is not redrawn.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isOwnPlaylist && playlist.isCurrentIndex(trackIndex);
                        boolean needRefresh = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy, through the bound cache service if there is one,
                // otherwise by starting it with the DELETE action and the track URI.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                startService(svc);
                            }
                        }
                    }
                }
                break;

                // Queues a download without auto play. Only cacheable items that are not streams
                // qualify; others are ignored without a message.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                }
                break;

                // Download then play. A PendingIntent that plays this track on AudioService
                // carries the list id, the manager prefix and a second PendingIntent that reloads
                // the playlist file. It is given to the cache service as the autoplay intent,
                // directly or through a DOWNLOAD intent.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // Intent matching ignores extras, so with a shared code a later
                            // download could get back an earlier PendingIntent still carrying the
                            // old track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;

                            Intent autoplayIntent = new Intent("com.mivorio.dev665279.app798772.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", trackIndex);
                            autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_ID", currentList.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_MANAGER_PREFIX", Radio265270_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.TITLE", title);
                            }
                            Intent plIntent = Radio265270_PlaylistManager.createLoadIntent(this, "Radio265270_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent svc = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    svc.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                    svc.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", true);
                                    svc.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT", pending);
                                    startService(svc);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.audio_error_message_generic, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Cancel works only through a bound cache service; this branch has no startService
                // fallback.
                case 13:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Groups not listed here go to the superclass, as does an item id of -1; each
                // handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls are inflated before the buttons are looked up, and the
        // recycler view and its layout manager exist before refreshAdapter or a playlist broadcast
        // can touch them.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.activity_title_radio);

        // Fills the player_controls stub with z_audio_player; NO_ID lets the inflated layout keep
        // whatever id its root declares.
        ViewStub playerControls = this.findViewById(R.id.player_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.z_audio_player);
            playerControls.setInflatedId(ViewStub.NO_ID);
            View controls = playerControls.inflate();
            if (controls == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up and given this listener once here; updateControlButtons looks them
        // up again if they are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.btn_play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.btn_forward);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.btn_pause);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        boolean restored = false;
        this.recyclerView = findViewById(R.id.list);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the app name resource id as not yet resolved.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores track info and refresh-action state. A parcelled pending item marks a lookup
        // that was still running, and a saved statusText is written back into the title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restored = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play is wanted only on a fresh launch that is not from a notification; otherwise
        // any AutoPlayTrack extra is dropped too. For example, a rotation brings a saved state, so
        // neither track 0 nor the extra track is played again.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // From here restored means track info was either on screen or still loading.
        restored = this.showingTrackInfo || restored;
        // When the manager is not loading or expanding, the source is decided now: expandable
        // lists are loaded from the file, and others are built at once from the resource arrays.
        // While the manager is busy the list arrives later by broadcast, and a fresh launch only
        // recomputes whether it is expandable.
        if (!Radio265270_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.audioTracksType, R.array.audioFiles);
            if (playlistExpandable) {
                // Expandable lists keep the resync menu item. On a plain launch they load
                // Radio265270_playlist.json with a max age of DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                needRefreshAction = true;
                // A max age of 0 is passed instead while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restored ? DateUtils.DAY_IN_MILLIS : 0); // Max age in milliseconds
            }
            else
            {
                // Fixed list: built from the four resource arrays with the saved play and repeat
                // modes and this class name, then shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio265270/radio_playlist_798772_665279_265270";
                builder.addTracks(this, R.array.audioFiles, R.array.audioTitle, R.array.audioDescription, R.array.audioTracksType);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.playMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();

                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                // Chained assignment: both flags take the isExpandable result.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.audioTracksType, R.array.audioFiles);
            }
            // An expansion already under way shows the refresh progress now, or parks the request
            // until the menu exists.
            if (Radio265270_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupBanner(this, findViewById(R.id.banner_layout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colour from the theme attribute; onToolbarSwatchReady
        // may call it again later with a real accent.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info in a custom view kept in trackInfoView, which onPrepareDialog
     * fills before each showing. OK and cancel both clear showingTrackInfo so the dialog is not
     * reopened after recreation. Dialog 3 is an indeterminate progress dialog. Cancelling it while
     * a lookup runs cancels the task and removes the dialog, so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;

        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.Radio_track_info_dialog, null);
                return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio265270.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio265270.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio265270.this.infoTask != null) {
                            Radio265270.this.infoTask.cancel(true);
                            Radio265270.this.infoTask = null;
                            Radio265270.this.pendingTrackItem = null;
                            Radio265270.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is pinned to the action bar when shareMenuVisible is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater supportMenuInflater = getMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_options, menu);

        MenuItem item;

        if(this.shareMenuVisible) {
            item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_action_share);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.action_share);
        }

        // The resync item stays only when needRefreshAction is set, and a parked progress request
        // is applied now that refreshMenuItem exists. Otherwise the reference is dropped, so later
        // showRefreshAction calls only set progressOnRefresh.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_resync);
            if (progressOnRefresh) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_resync);
        }
        return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
    }

    /**
     * After the superclass has handled the delayed ad load, the banner is set up again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.setupBanner(this, findViewById(R.id.banner_layout));
    }

    /**
     * Cancels any info lookup and forgets the service before the superclass tears down; unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Mode items save silently, since null toast text shows nothing. The repeat items count as
     * handled only when a playlist exists, and otherwise fall through to the superclass. Play mode
     * items always fall through too, because result stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        boolean result = false;
        if (itemId == R.id.action_play_mode_shuffle) {
            setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        } else if (itemId == R.id.action_play_mode_sequential) {
            setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        } else if (itemId == R.id.action_repeat_none) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.action_repeat_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.action_repeat_one) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.btn_pause) {
            // btn_pause as a menu id sends the stop action, the same as the button with that id.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (itemId == R.id.action_resync) {
            // Resync stores the scroll position and player state, then rebuilds the list from the
            // resource arrays through the manager.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (itemId == R.id.action_about) {
            Toast.makeText(this, R.string.about_message, Toast.LENGTH_LONG).show();

            result = true;
        } else if (itemId == R.id.action_share) {
            // Try track info first
            String extraText = "";
            // An active service shares its now-playing text unless it is empty or the buffering
            // placeholder, then the current item's URI. Example: text Hit and a remote item give
            // share_message of Hit, a space, then the URI. Without an active service the current
            // list item's label is used; failing both, the app name.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.audio_buffering))) {
                    extraText = getString(R.string.share_message, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }
                    extraText += currentItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    extraText = buildTrackLabel(currentItem);
                }
            }
            if (extraText.length() == 0) {
                String appName = AppInfo.getAppName(this, this.appNameResId);
                extraText = getString(R.string.share_message, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(sendIntent);
            result = true;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (album, artist, year)" and leaves out parts that are null or empty; remote
     * items get their URI appended after a space. Title "Song", artist "Band", year "1999", no
     * album, remote, gives "Song (Band, 1999) " followed by the URI. Without a title the URI alone
     * is used. A label is share_message formatted; with neither title nor URI the result is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackLabel = item.title;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += trackAlbum;
                        if (hasArtist) {
                            trackLabel += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackLabel += trackArtist;
                        if (hasYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackLabel += trackYear;
                    }
                    trackLabel += ")";
                }
                if (item.hasUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }
        return trackLabel.length() > 0 ? getString(R.string.share_message, trackLabel) : trackLabel;
    }

    /**
     * Each pause stores the first visible row, current track and player state in this activity's
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the trackInfo fields into the
     * view, hiding each row's icon, layout and text when its value is null or empty. For 3 it
     * starts the lookup for pendingTrackItem; with no item it posts a not-found toast and removes
     * the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is set, so a dismissed dialog's
                // old view is left untouched.
                if (this.showingTrackInfo && trackInfoView != null) {
                    View imageView;
                    View dividerView;
                    TextView textView;

                    TextView titleView = trackInfoView.findViewById(R.id.track_info_title);
                    if (titleView != null) {
                        // An empty title shows track_info_not_available rather than a blank line.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_info_not_available));
                    }

                    // Artist, will hide if missing
                    imageView = trackInfoView.findViewById(R.id.artist_icon);
                    dividerView = trackInfoView.findViewById(R.id.artist_layout);
                    textView = trackInfoView.findViewById(R.id.artist);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.GONE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album, will hide if missing
                    imageView = trackInfoView.findViewById(R.id.album_icon);
                    dividerView = trackInfoView.findViewById(R.id.album_layout);
                    textView = trackInfoView.findViewById(R.id.album);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.GONE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year, will hide if missing
                    imageView = trackInfoView.findViewById(R.id.year_icon);
                    dividerView = trackInfoView.findViewById(R.id.year_layout);
                    textView = trackInfoView.findViewById(R.id.year);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.GONE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast, will hide if missing
                    imageView = trackInfoView.findViewById(R.id.shoutcast_icon);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_layout);
                    textView = trackInfoView.findViewById(R.id.shoutcast);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.GONE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description, will hide if missing
                    imageView = trackInfoView.findViewById(R.id.description_icon);
                    dividerView = trackInfoView.findViewById(R.id.description_layout);
                    textView = trackInfoView.findViewById(R.id.description);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // post defers the scroll until the view has been laid out, so the
                            // restored offset has text to scroll over.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scroll_view);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(imageView != null)
                            imageView.setVisibility(View.GONE);
                        if(dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if(pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    if(item.type.isStream())
                    {
                        // A web URI equal to lastFailedStreamUri is not fetched again; empty info is shown
                        // at once.
                        if(isNewStreamUri(item.uri)) {
                            this.pendingTrackItem = item;
                            // Streams go through StreamInfoTask and showTrackInfo; a result equal
                            // to StreamInfo.empty() records the URI as failed there.
                            StreamInfoTask.Listener webInfoListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onLoadFinished(StreamInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask webTask = new StreamInfoTask(webInfoListener);
                            infoTask = webTask;
                            webTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Files go through tag readers: assets through AssetTagReaderTask on an
                        // asset file descriptor, anything else through StreamTagReaderTask on the
                        // URI. Both report to this one listener.
                        this.pendingTrackItem = item;
                        // Each result is posted to handler, which was created with the activity on
                        // the main thread, so fields and dialogs change there.
                        TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                            // A failed read still opens dialog 2, with the not-available title,
                            // empty rows and only the item's own description.
                            @Override
                            public void onTagsFailed() {
                                final Radio265270 audioActivity = Radio265270.this;
                                if (Radio265270.this.handler != null) {
                                    Radio265270.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            audioActivity.pendingTrackItem = null;
                                            audioActivity.trackInfoTitle = getString(R.string.track_info_not_available);
                                            audioActivity.trackInfoAlbum = "";
                                            audioActivity.trackInfoArtist = "";
                                            audioActivity.trackInfoYear = "";
                                            audioActivity.trackInfoShoutcast = "";
                                            audioActivity.trackInfoDescription = item.description;
                                            audioActivity.trackInfoScrollY = 0;
                                            audioActivity.showingTrackInfo = true;
                                            audioActivity.removeDialog(3);
                                            audioActivity.showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTagsLoaded(final TrackTags tags) {
                                final Radio265270 audioActivity = Radio265270.this;
                                if (Radio265270.this.handler != null) {
                                    Radio265270.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            audioActivity.pendingTrackItem = null;
                                            if (tags != null) {
                                                // A tag title wins; a null or empty one falls back
                                                // to the item's title. The tag comment fills the
                                                // shoutcast row.
                                                audioActivity.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                                audioActivity.trackInfoAlbum = tags.album;
                                                audioActivity.trackInfoArtist = tags.artist;
                                                audioActivity.trackInfoYear = tags.year;
                                                audioActivity.trackInfoShoutcast = tags.comment;
                                            } else {
                                                // Null tags are shown like a failed read, though the
                                                // item description below is still set.
                                                audioActivity.trackInfoTitle = getString(R.string.track_info_not_available);
                                                audioActivity.trackInfoAlbum = "";
                                                audioActivity.trackInfoArtist = "";
                                                audioActivity.trackInfoYear = "";
                                                audioActivity.trackInfoShoutcast = "";
                                            }
                                            audioActivity.trackInfoDescription = item.description;
                                            audioActivity.trackInfoScrollY = 0;
                                            audioActivity.showingTrackInfo = true;
                                            audioActivity.removeDialog(3);
                                            audioActivity.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetTagReaderTask assetId3Task = new AssetTagReaderTask(tagsListener);
                            infoTask = assetId3Task;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.assetFolder : null;
                                // Asset tracks live under the playlist's asset folder when one is
                                // set; folder "music" and uri "a.mp3" open "music/a.mp3". A list
                                // that has not arrived yet after a rotation gives no folder.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing. The lookup is then abandoned with a
                                // toast naming the track, and dialog 3 is removed.
                                assetId3Task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio265270.this, getString(R.string.error_adding_track, item.title), Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTagReaderTask httpTask = new StreamTagReaderTask(tagsListener);
                            infoTask = httpTask;
                            httpTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item: the dialog is dismissed with a not-found toast. Both are posted, so
                    // removeDialog runs after the current show call has returned.
                    if (Radio265270.this.handler != null)
                    {
                        Radio265270.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio265270.this, getString(R.string.audio_track_not_found), Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 3 and 2 are the action codes passed to requestPermissions; a grant sets the
     * pending track as ringtone, alarm or notification sound. A denial or an empty result, as from
     * an interrupted request, does nothing. The pending pair is cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back from stopped, an expandable list reruns expansion on EXPANDED and reloads the
     * file with a one-day max age on SAVED. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Radio265270_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Max age in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the dialog only while
     * it is showing; otherwise no offset is saved and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scroll_view);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressOnRefresh);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop does not repeat it; onStop undoes all of it. updatePlayerUi at the
     * end shows what is known now, before the service connection may have arrived.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 3 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent svc = new Intent("com.mivorio.dev665279.app798772.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
            this.bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app798772.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio265270_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind when connected or still connecting; bindRequested is reset so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart; a null titleText
        // also makes updatePlayerUi rewrite the title.
        this.titleText = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * Mirrors service broadcasts into the player bar, but only while the service holds this
     * screen's list; playback of any other list is ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the now-playing text, the pause button, a steady 0:00 and an
                    // empty seek bar.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && positionText != null) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.progress);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    // Stopped resets the position and buttons. The title is cleared unless it
                    // shows the buffering text or is null, in which case it is left as is.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.progress);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && positionText != null) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.audio_buffering))) {
                            setTitleText("");
                        }
                        break;
                    // Playing calls updatePlayerUi, which restarts the one-second progressUpdater
                    // chain.
                    case Playing:
                        updatePlayerUi();
                        updateControlButtons(true);
                        if (blinker != null && positionText != null) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);
                        // The position text blinks while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Each state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int timeMsec = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMsec);
                    setPositionText(TimeFormatter.format(timeMsec));
                } else {
                    int timeMsec = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    setPositionText(TimeFormatter.format(timeMsec));
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the buffering placeholder. Non-empty text arriving while
                // stopped is blanked unless the title currently shows buffering. Example: stopped
                // service, title Song, new text News gives an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.audio_buffering);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.audio_buffering))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev665279.app798772.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String error = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app798772.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the saved modes, give it to the service while keeping its position, and refresh the
     * list and player bar. LOADED also saves it back, and EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncAudio stays true when a service exists and holds either no list or this
                // screen's previous list. It is worked out before playlist is replaced, so it
                // compares against the old list.
                boolean syncAudio = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Radio265270.this.playlist)) {
                    syncAudio = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Every load takes the saved repeat mode and the play mode from
                    // getPlaylistMode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // syncServicePlaylist may have returned early for a different list; this step
                    // hands the list to the service only when syncAudio allows it.
                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingOwnPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudio = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(Radio265270.this.playlist)) {
                    syncAudio = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingOwnPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; valueOf throws for a status name it does not
                // know.
                String statusStr = intent.getStringExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Lets the audio service keep its current track position in the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is another instance of the same playlist, the new list's current
        // index is set to the service's track. The service index is used if it still points at the
        // current item; otherwise the item is searched by equality, then by URI. Example: the
        // service is on index 4 but that item sits at 6 in the new list, so indexOf gives 6. A
        // different playlist returns early, leaving the service untouched. In both calls playlist
        // already equals newPlaylist, so an identical instance skips the search.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.defaultInstance();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // State is copied whenever the service had a list, so the new list reports the
                // same player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager takes the list from the static setCurrentPlaylist slot, so it is placed there
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.SAVE", null, this, Radio265270_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265270_playlist.json");
        Radio265270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Refreshes the player bar only when the service holds this list. An active service writes the
     * title if none is cached yet, then the position, and schedules progressUpdater while playing;
     * an inactive one shows 0:00.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                if (seekBar == null) {
                    seekBar = findViewById(R.id.progress);
                }
                int timeMsec = audioService.getPosition();
                setPositionText(timeMsec != -1 ? TimeFormatter.format(timeMsec) : "0:00");
                if (audioService.isPlaying() && positionText != null) {
                    positionText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setPositionText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so it counts as given.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second link of the sound chain. Without WRITE_EXTERNAL_STORAGE it asks, first showing a
     * rationale when Android says one is due; the answer comes back in onRequestPermissionsResult
     * with the action code as request code. With the permission it calls setAsRingtone at once and
     * clears the pending pair.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        // See if we need to inform the user
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_storage_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio265270.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First link of the sound chain: explains the need, then opens the system write-settings page
     * for this package with request 50, where onActivityResult checks the grant and continues.
     * Cancel or back drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.permission_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app798772"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, says no.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the playlist file, passing the max age on as MAX_AGE_MILLISECS; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.LOAD", null, this, Radio265270_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265270_playlist.json");
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved first row. With both a list and a service it settles auto play: the AutoPlayTrack
     * index is tried first, otherwise track 0 if pending, each only when the service is stopped or
     * paused on another list. autoPlayPending is cleared either way, so it fires at most once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The activity serves as context, track click listener and context menu listener.
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.z_list_item_audio);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if(this.autoPlayPending) {
                boolean isOwnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylist)) {
                    playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, 0 when none is, and
     * with a playlist its player state name and current index. commit writes synchronously, so the
     * values are stored before it returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Expansion starts from a playlist with no tracks added, this screen's fixed id and the saved
     * modes, placed in the manager's static slot. The intent names the four resource arrays and
     * the file and asks for a save when done. Refresh progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265270_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio265270/radio_playlist_798772_665279_265270";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Radio265270_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILES_RES_ID", R.array.audioFiles);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TITLES_RES_ID", R.array.audioTitle);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioDescription);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioTracksType);
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265270_playlist.json");
        svc.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        showRefreshAction();
    }

    /**
     * Without a menu item yet, the request is parked in progressOnRefresh for onCreateOptionsMenu
     * to apply.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.showProgress(this.refreshMenuItem);
            progressOnRefresh = false;
        } else {
            progressOnRefresh = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(this.refreshMenuItem);
        }
        progressOnRefresh = false;
    }

    /**
     * Preferences shared under the AudioActivity name; they hold REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev665279.app798772.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Repeat mode used for new and reloaded playlists: the saved one, OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws if the stored text is not a RepeatMode name.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the mode comes from the current list, then from the
     * service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode playMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        // See if we can re-use the current mode
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            }
            else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            }
            else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved and later
     * compared with the buffering text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = findViewById(R.id.title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Shows play or pause, never both, and counts as playing only when the service holds this
     * list. Example: another screen playing gives false here, so play stays visible. The stop
     * button is not touched.
     */
    private void updateControlButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.btn_play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.btn_forward);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setPositionText(String text) {
        if (positionText == null) {
            positionText = findViewById(R.id.position);
        }
        if (positionText != null) {
            positionText.setText(text);
        }
    }

    /**
     * Compares with the service's list by isSamePlaylist rather than identity, so a reloaded copy
     * of the same list still counts as this screen's.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the list cursor, then, if the adapter has an item at that index and a service is
     * known, hands the list over and sends the play action with the index. titleText is cleared so
     * the title is written afresh. Without a live binding it binds again with the play intent;
     * otherwise it updates the player bar at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioListAdapter) adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", trackIndex);
            startService(svc);
            titleText = null; // Force update
            if(!serviceBound)
            {
                bindRequested = true;
                this.bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }

        }
    }

    /**
     * -1 takes the tint from the buttonBackgroundTransparentColor theme attribute, passed through
     * ThemeUtils.getControlColor; any other value is used as it is. selectedTint is derived from
     * the same attribute and the tint. Play, btn_forward and btn_pause get the tint as a SRC_IN
     * filter, and the title and position text get it as text colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.buttonBackgroundTransparentColor);
            if (attrId != 0) {
                this.defaultTint = ThemeUtils.getColor(this, attrId);
                this.defaultTint = ThemeUtils.getControlColor(this.defaultTint);
            }
        } else {
            this.defaultTint = themeColor;
        }
        this.selectedTint = this.defaultTint;
        int attrId = ThemeUtils.resolveAttribute(this, R.attr.buttonBackgroundTransparentColor);
        if (attrId != 0) {
            int color = ThemeUtils.getColor(this, attrId);
            this.selectedTint = ThemeUtils.getSecondaryColor(color, this.defaultTint);
        }

        // Set transparent button colors
        ImageView imageView = findViewById(R.id.btn_play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.btn_forward);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.title);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
        textView = findViewById(R.id.position);
        if (textView != null) {
            textView.setTextColor(this.defaultTint);
        }
        imageView = findViewById(R.id.btn_pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isNewStreamUri(String uri) {
        // A null URI is never new; only the single URI held in lastFailedStreamUri is skipped.
        return uri != null && !uri.equals(this.lastFailedStreamUri);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back press
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Called from the stream info task. It clears the task and pending item at once, then, on the
     * handler thread, removes dialog 3 and fills and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String description;
                    String lineSeparator;
                    // StreamInfo.empty() is compared by identity, so only that exact instance
                    // counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        // The stream title follows the title after a blank line: "Clip", two
                        // line separators, then the stream title.
                        title = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
                        StringBuilder descBuilder = new StringBuilder();
                        // An mpeg value of 0 picks the rr_mpeg_4 text, any other value rr_mpeg.
                        descBuilder.append(getString(info.mpeg != 0 ? R.string.rr_mpeg : R.string.rr_mpeg_4));
                        descBuilder.append(lineSeparator);
                        descBuilder.append(getString(R.string.rr_dimensions, info.sampleRateKhz, info.sampleRateFraction));
                        descBuilder.append(lineSeparator);
                        descBuilder.append(getString(R.string.rr_video_bitrate, info.bitRate));
                        descBuilder.append(lineSeparator);
                        descBuilder.append(getString(R.string.rr_audio_bitrate, info.channels));
                        descBuilder.append(lineSeparator);
                        descBuilder.append(getString(R.string.rr_frame_rate, info.genre));
                        description = descBuilder.toString();
                    } else {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // Mode, sample rate, bit rate, channels and genre fill the shoutcast row, one
                    // per line.
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Empty results mark the URI as failed so isNewStreamUri skips it next time; a
                    // success leaves the stored URI unchanged.
                    if (info == null || info == StreamInfo.empty()) {
                        lastFailedStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be the same object, then
     * saves it so getPlaylistMode prefers it from now on. Null or empty toast text stays silent.
     */
    private void setPlaylistMode(Playlist.PlayMode playMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
        }

        //*** SAVE THE NEW SETTING ***
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike play mode, repeat mode reaches the service through its setRepeatMode method rather
     * than a field on its list; it is then set on this list and saved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // SAVE THE NEW SETTING ***
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio265270.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Last link of the sound chain. It checks external storage, the playlist, the index and the
     * item, rejects streams and, for the ringtone type only, devices without a phone. Otherwise it
     * starts SetRingtoneService with the item, the asset folder and the type. Each failure shows
     * its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if(isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_track_not_suitable, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_permission_services, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        svc.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.audio_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.audio_playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.sdcard_not_mounted, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone_menu_short;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_ringtone_menu_short;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound_menu_short;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Reconciles cache records with the files on disk and with the player, in the background. Its
     * result tells whether any record changed, and onPostExecute then redraws the list unless
     * cancelled. It reads everything through activity, which is dereferenced without a check.
     */
    private final class CacheSyncTask extends AsyncTask {
        Radio265270 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                int itemCount = 0;
                AudioItem currentItem = null;
                AudioItem item = null;
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                boolean autoDownload = CacheSettings.isQueuedDownloadEnabled();

                // With a service, each row is checked in turn. Cached flags and DOWNLOADED status
                // are checked against the file, QUEUED items are downloaded when queued download
                // is on, and stale PLAYING or STREAMING marks are reset to STOPPED. Finally the
                // current item is marked STREAMING, PLAYING or PAUSED.
                if (this.activity.audioService != null) {
                    boolean isOwnPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (isOwnPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // AudioItem.empty() as the current item means that, for another screen's
                        // list, no row counts as current.
                        currentItem = AudioItem.empty();
                    }
                    itemCount = this.activity.playlist.size();
                    boolean changed = false;
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSame(currentItem);
                            if (this.activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    // Without auto cache no file is looked for, so cached records
                                    // are always unflagged and DOWNLOADED ones are reset to NONE.
                                    if (autoCache) {
                                        if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCache) {
                                        if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else {
                                    if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                            (!isOwnPlaylist || !isCurrent))
                                    {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isOwnPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    result = changed;
                }
                else
                {
                    // Without a service only the file checks run. continue skips marking a change
                    // for records whose file exists or that have neither the cached flag nor
                    // DOWNLOADED status.
                    itemCount = this.activity.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (autoCache) {
                                        if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCache) {
                                        if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }

                    result = changed;
                }
            }


            return Boolean.valueOf(result);
        }


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // result is the Boolean made at the end of doInBackground; the list is redrawn only
            // when it is true and the task was not cancelled.
            boolean updated = ((Boolean) result).booleanValue();

            if(!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
